/*
 * Runnable queued by OutputTextUpdater. It works from the panel's coordinator source and label
 * map, which it reaches through the updater's owner field.
 */
package com.alvilia.imogen.builder.panel;

import java.util.Iterator;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Copies new recruiter messages into the text box and sets each coordinator label to Connected or
 * Disconnected.
 */
final class TextUpdater implements Runnable {
  private OutputTextUpdater owner;
  private final Text text;

  TextUpdater(OutputTextUpdater owner, Text text) {
    this.owner = owner;
    this.text = text;
  }

  public final void run() {
    if (!this.text.isDisposed()) {
      // The text's current line count serves as the index of the first message not yet shown. With
      // 3 lines and 5 messages, messages 3 and 4 are appended.
      int lineCount = this.text.getLineCount();
      while (lineCount < this.owner.owner.coordinatorSource.getMessages().size()) {
        this.text.append((String)this.owner.owner.coordinatorSource.getMessages().get(lineCount));
        this.text.append("\n");
        ++lineCount;
      }

    }

    // Every coordinator in the settings list needs a label in coordinatorLabels, otherwise the
    // lookup returns null.
    Iterator i = this.owner.owner.coordinatorSource.getSettings().getCoordinatorList().iterator();
    while (i.hasNext()) {
      String name = (String)i.next();
      Label coordLabel = (Label)this.owner.owner.coordinatorLabels.get(name);
      if (this.owner.owner.coordinatorSource.isConnected(name))
        coordLabel.setText("Connected");
      else
        coordLabel.setText("Disconnected");
    }
  }
}
