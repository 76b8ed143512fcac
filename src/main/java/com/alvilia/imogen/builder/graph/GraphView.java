/*
 * Composite that shows a rendered graph image in a scrolling canvas, with a status label above and
 * a row of option controls below. The checkbox and zoom listeners only write into the shared
 * GraphSettings. Update calls renderImage, which renders the current DotGraph with those settings
 * to a temporary GIF and reloads both the image and its ImageMap. The hover listener uses the
 * ImageMap to set selectedNode, which the double-click listener then opens.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.progress.ScrollableImageCanvas;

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

public final class GraphView extends Composite
{
	/**
	 * Package-visible so the listeners can change the settings and read these widgets directly.
	 */
	GraphSettings settings;
	DotGraph grapher;
	ScrollableImageCanvas canvas;
	Button directedButton;
	Button clusterButton;
	Combo zoomCombo;
	
	ImageMap imageMap;
	/**
	 * The last node under the pointer, written by NodeHoverListener; null when the pointer is over
	 * no node.
	 */
	GraphNode selectedNode;
	
	public GraphView(Composite parent, BuildRunner builder)
	{
		super(parent, SWT.NONE);
		
		setLayout(new GridLayout());
		
		Composite top = new Composite(this, SWT.NONE);
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		top.setLayout(new FillLayout());
		
		// Status line that the hover listener rewrites; it starts empty.
		Label label = new Label(top, SWT.CENTER);
		
		// The hover and double-click listeners both read imageMap and selectedNode, which stay null
		// until setData or renderImage supplies them.
		canvas = new ScrollableImageCanvas(this);
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		NodeHoverListener hover = new NodeHoverListener(this, label);
		canvas.addMouseMoveListener(hover);
		canvas.addMouseListener(new NodeDoubleClickAdapter(this, builder));
		
		settings = new GraphSettings();
		
		Composite bottom = new Composite(this, SWT.NONE);
		bottom.setLayout(new FillLayout());
		
		directedButton = new Button(bottom, SWT.CHECK | SWT.LEFT);
		directedButton.setText("Directed");
		directedButton.setSelection(settings.directed);
		directedButton.addSelectionListener(new DirectedSelectionListener(this));
		
		clusterButton = new Button(bottom, SWT.CHECK | SWT.LEFT);
		clusterButton.setText("Cluster");
		clusterButton.setSelection(settings.cluster);
		clusterButton.addSelectionListener(new ClusterSelectionListener(this));
		
		zoomCombo = new Combo(bottom, SWT.READ_ONLY);
		// ZoomSelectionListener turns each item's position into a zoom factor of 2 to that power,
		// so this order must match the labels.
		String[] items = new String[] { "Zoom: 1x", "Zoom: 2x", "Zoom: 4x", "Zoom: 8x", "Zoom: 16x" };
		zoomCombo.setItems(items);
		zoomCombo.setText(items[0]);
		zoomCombo.addSelectionListener(new ZoomSelectionListener(this));
		
		Button button = new Button(bottom, SWT.NONE);
		button.setText("Update");
		button.addSelectionListener(new UpdateSelectionListener(this));
		
		button = new Button(bottom, SWT.NONE);
		button.setText("Save as SVG");
		button.addSelectionListener(new SaveSvgListener(this));
	}
	
	/**
	 * Installs an already-rendered graph without rendering again; the grapher kept here is the one
	 * that later Update and Save as SVG calls use.
	 */
	public final void setData(DotGraph grapher, Image image, ImageMap imageMap)
	{
		this.grapher = grapher;
		this.imageMap = imageMap;
		canvas.setImage(image);
		canvas.redraw();
	}

	public final void renderImage()
	{
		// Until setData has supplied a grapher, Update does nothing.
		if (grapher != null)
		{
			try
			{
				File file = File.createTempFile("imogen_", ".gif");
				// The returned ImageMap replaces the old one so that hovering matches the new
				// layout, for example after a zoom change.
				imageMap = grapher.render(settings, file, "gif");
				Image image = new Image(getDisplay(), file.toString());
				canvas.setImage(image);
				// The temp file outlives the loaded Image and is removed only when the JVM exits.
				file.deleteOnExit();
			}
			catch (IOException e)
			{
				// If the temp file or the render fails, the old image and map stay in place and
				// the error is only printed.
				e.printStackTrace();
			}
		}
	}
}
