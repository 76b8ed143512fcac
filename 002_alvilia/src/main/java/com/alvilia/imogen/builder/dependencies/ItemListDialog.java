package com.alvilia.imogen.builder.dependencies;

import java.util.Collection;

import org.a.a.a.aW;
import org.a.a.c.q;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class ItemListDialog extends q {
    private static final String[] buttonsWithCancel;
    private static final String[] buttonsOkOnly;
    Collection items;
    Object selection;

    public ItemListDialog(Shell parentShell, String title, String text, Collection items, int image, boolean cancel) {
        super(parentShell, title, null, text, image, cancel?buttonsWithCancel:buttonsOkOnly, 0);
        this.items = items;
    }

   @Override
   protected final Control f(Composite parent) {
      Composite composite = (Composite)super.f(parent);
      List ctlTree = new List(composite, 2824);
      aW treeViewer = new aW(ctlTree);
      treeViewer.a(new TreeLabelProvider(this));
      treeViewer.a(new TreeContentProvider(this));
      treeViewer.a(new ResultListener(this));
      GridData layoutData = new GridData();
      layoutData.heightHint = 400;
      layoutData.widthHint = 500;
      ctlTree.setLayoutData(layoutData);
      treeViewer.n(this.items);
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
