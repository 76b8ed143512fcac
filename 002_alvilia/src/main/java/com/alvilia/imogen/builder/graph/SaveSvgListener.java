/*
 * Asks the user for a file and renders the current graph to it as SVG with the current settings,
 * showing an error box if writing fails.
 */
package com.alvilia.imogen.builder.graph;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

final class SaveSvgListener extends SelectionAdapter {

    private GraphComposite graph;

    SaveSvgListener(GraphComposite graph) {
        this.graph = graph;
    }

    public final void widgetSelected(SelectionEvent e) {
        try {
            FileDialog dialog = new FileDialog(graph.getShell(), SWT.SAVE);
            dialog.setFilterExtensions(new String[] { "*.svg", "*.xml" });
            String filename = dialog.open();
            // A null name means the dialog was cancelled.
            if (filename == null)
                return;
            // The image map that render returns is discarded, so the on-screen map stays
            // unchanged.
            graph.builder.render(graph.settings, new File(filename), "svg");
        } catch (IOException ex) {
            // Failures are printed and also reported to the user.
            ex.printStackTrace();
            MessageBox box = new MessageBox(graph.getShell(), SWT.ICON_ERROR | SWT.OK);
            box.setText("Save SVG");
            box.setMessage("Could not save the graph: " + ex.getMessage());
            box.open();
        }
    }
}
