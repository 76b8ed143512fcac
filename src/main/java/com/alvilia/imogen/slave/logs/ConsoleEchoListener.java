/*
 * Prints the whole current text of the Text widget that raised a modify event to standard output,
 * once per change. The viewer argument is not kept.
 */
package com.alvilia.imogen.slave.logs;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

final class ConsoleEchoListener
  implements ModifyListener
{
  ConsoleEchoListener(LogViewer viewer)
  {
  }

  public final void modifyText(ModifyEvent event)
  {
    Text source = (Text)event.getSource();
    System.out.println(source.getText());
  }
}
