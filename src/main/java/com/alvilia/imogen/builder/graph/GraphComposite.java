/*
 * Panel that shows a rendered graph, with a hover text line above it and a row of controls below.
 * The listeners share its package fields: the toggles and zoom combo edit settings, the hover
 * listener writes selectedNode for the double-click adapter to read, and Update re-renders through
 * the builder. showGraph installs the first builder, image and map, and until it is called Update
 * does nothing.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.ui.widgets.GraphCanvas;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class GraphComposite extends Composite {

    GraphSettings settings;
    DotGraphBuilder builder;
    GraphCanvas canvas;
    Button directedButton;
    Button clusterButton;
    Combo zoomCombo;
    ImageMap imageMap;
    GraphNode selectedNode;

    public GraphComposite(Composite parent, Builder context) {
        super(parent, SWT.NONE);

        setLayout(new GridLayout());

        Composite hoverPanel = new Composite(this, SWT.NONE);
        hoverPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        hoverPanel.setLayout(new FillLayout());
        // The label starts empty, and the hover listener fills it in.
        final Label hoverLabel = new Label(hoverPanel, SWT.CENTER);

        canvas = new GraphCanvas(this);
        canvas.setLayoutData(new GridData(GridData.FILL_BOTH));

        canvas.addMouseMoveListener(new NodeHoverListener(this, hoverLabel));
        canvas.addMouseListener(new NodeDoubleClickAdapter(this, context));

        // Settings must exist before the check boxes are made, because they take their initial
        // state from it.
        settings = new GraphSettings();

        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(new FillLayout());

        directedButton = new Button(buttons, SWT.CHECK | SWT.LEFT);
        directedButton.setText("Directed");
        directedButton.setSelection(settings.directed);
        directedButton.addSelectionListener(new DirectedToggleListener(this));

        clusterButton = new Button(buttons, SWT.CHECK | SWT.LEFT);
        clusterButton.setText("Cluster");
        clusterButton.setSelection(settings.cluster);
        clusterButton.addSelectionListener(new ClusterToggleListener(this));

        zoomCombo = new Combo(buttons, SWT.READ_ONLY);
        String zoomValues[] = new String[] { "Zoom: 1x", "Zoom: 2x",
                                             "Zoom: 4x", "Zoom: 8x",
                                             "Zoom: 16x" };
        zoomCombo.setItems(zoomValues);
        // The first entry matches the default scale of 1, and the listener maps index i to 2 to
        // the power i.
        zoomCombo.setText(zoomValues[0]);
        zoomCombo.addSelectionListener(new ZoomComboListener(this));

        Button updateButton = new Button(buttons, SWT.NONE);
        updateButton.setText("Update");
        updateButton.addSelectionListener(new UpdateButtonListener(this));

        Button saveSvg = new Button(buttons, SWT.NONE);
        saveSvg.setText("Save as SVG");
        saveSvg.addSelectionListener(new SaveSvgListener(this));
    }

    public final void showGraph(DotGraphBuilder builder, Image image,
                                ImageMap map) {
        this.builder = builder;
        this.imageMap = map;

        // The map must come from the same render as the image, or hover hits will not line up.
        canvas.setImage(image);
        canvas.redraw();
    }

    public final void updateGraph() {
        if (builder != null) {
            try {
                // Each update renders a GIF to a new temp file with the current settings, then
                // replaces both the image and the map.
                File temp = File.createTempFile("imogen_", ".gif");
                imageMap = builder.render(settings, temp, "gif");
                Image image = new Image(getDisplay(), temp.toString());
                canvas.setImage(image);
                // The temp file is only marked for deletion at exit.
                temp.deleteOnExit();
            } catch (IOException ex) {
                // Render failures are only printed, and the previous image and map stay in place.
                ex.printStackTrace();
            }
        }
    }
}
