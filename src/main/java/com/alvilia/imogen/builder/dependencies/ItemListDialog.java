/*
 * A message dialog that also shows a scrollable list of the given items and keeps the one the user
 * picks. createDialogArea adds a list viewer and sets the item collection as its input. The
 * viewer's label provider, content provider and selection listener are all built with the dialog
 * itself. getSelection returns whatever has been stored in the selection field, and getLabel
 * supplies each item's text, which subclasses can override.
 */
package com.alvilia.imogen.builder.dependencies;

import java.util.Collection;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class ItemListDialog extends MessageDialog {
    private static final String[] buttonsWithCancel;
    private static final String[] buttonsOkOnly;
    Collection items;
    /**
     * Stays null unless something sets it, so callers of getSelection must allow for null; it is
     * package-visible so helpers built with this dialog, such as ResultListener, can reach it.
     */
    Object selection;

    public ItemListDialog(Shell parentShell, String title, String text, Collection items, int image, boolean cancel) {
        // The cancel flag picks one of the two fixed button sets; the last argument makes the
        // first button, OK, the default.
        super(parentShell, title, null, text, image, cancel?buttonsWithCancel:buttonsOkOnly, 0);
        this.items = items;
    }

   @Override
   protected final Control createDialogArea(Composite parent) {
      Composite composite = (Composite)super.createDialogArea(parent);
      List listControl = new List(composite, 2824);
      ListViewer listViewer = new ListViewer(listControl);
      listViewer.setLabelProvider(new TreeLabelProvider(this));
      listViewer.setContentProvider(new TreeContentProvider(this));
      listViewer.addSelectionChangedListener(new ResultListener(this));
      GridData layoutData = new GridData();
      // Fixed hints of 500 by 400 give the list the same starting size whatever the item count.
      layoutData.heightHint = 400;
      layoutData.widthHint = 500;
      listControl.setLayoutData(layoutData);
      listViewer.setInput(this.items);
      return composite;
   }

    public final Object getSelection() {
        return this.selection;
    }

    public String getLabel(Object obj) {
        return obj.toString();
    }

    static {
        buttonsWithCancel = new String[]{"OK", "Cancel", "Retry"};
        buttonsOkOnly = new String[]{"OK"};
    }
}
