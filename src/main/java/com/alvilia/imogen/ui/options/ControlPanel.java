/*
 * Builds the options window: a shell with one tab per option scope (global, builder, slave) above
 * a status bar with OK and Cancel. Each OptionTab receives this panel, so the nested tables,
 * editors and listeners share its icons, grey colour, status label, user settings, optional
 * configuration and the changedOptions set. OK runs accept, which saves user settings, disposes
 * the shell and then reinitializes global options. Cancel runs close, which only disposes the
 * shell. A dispose listener releases the grey colour when the shell goes away.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.StartSlave;
import com.alvilia.imogen.slave.Options;
import com.alvilia.imogen.ui.Images;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class ControlPanel {
	/**
	 * Scopes ("global", "builder", "slave") whose entries were edited; a TreeSet, so each scope is
	 * held once, in sorted order.
	 */
	public  Set       changedOptions;

	private final Label     status;
	private final Image     wrenchIcon;
	private final Image     lockIcon;
	private final Shell     shell;
	private final Color     greyColor;
	private final Settings2 userSettings;
	/**
	 * May be null, and readers check for that; any key it sets is shown locked and refused for
	 * editing.
	 */
	private final Settings2 configuration;

	public ControlPanel(Display display, Settings2 userSettings, Settings2 configuration) {
		this.userSettings = userSettings;
		this.configuration = configuration;

		changedOptions = new TreeSet();
		wrenchIcon = Images.loadImage("bullet_wrench.png");
		lockIcon = Images.loadImage("lock.png");
		shell = new Shell(display);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);
		shell.setImages(Images.getImogenIcons());
		shell.setText("Imogen Control Panel");
		shell.setSize(600, 440);

		// Grey used as the foreground of rows whose value comes from the configuration; released
		// by ColorDisposeListener.
		greyColor = new Color(shell.getDisplay(), 128, 128, 128);

		TabFolder folder = new TabFolder(shell, SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The scope string prefixes every entry key; the last argument supplies each row's
		// default, and builder and slave read theirs from fresh option objects.
		new OptionTab(this, Images.getImogenIcon16(),  folder, "Global Options",  "global",  GlobalOptions.getOptions(),   GlobalOptions.getInstance());
		new OptionTab(this, Images.getBuilderIcon16(), folder, "Builder Options", "builder", Build.getOptionDefinitions(), new BuilderOptions());
		new OptionTab(this, Images.getSlaveIdleIcon16(), folder, "Slave Options",   "slave",   StartSlave.getSwitches(),     new Options());

		Composite composite = new Composite(shell, SWT.BORDER);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The status label is the first of three columns and fills the spare width, so both
		// buttons sit at the right; DescriptionUpdater writes option help here.
		status = new Label(composite, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		status.setLayoutData(gridData);
		Button b =new Button(composite, SWT.PUSH);
		b.setText("OK");
		b.addSelectionListener(new OkListener(this));
		sizeButton(b);
		b = new Button(composite, SWT.PUSH);
		b.setText("Cancel");
		b.addSelectionListener(new CancelListener(this));
		sizeButton(b);

		shell.addDisposeListener(new ColorDisposeListener(this));
	}

	protected void close() {
		shell.dispose();
	}

	public final Shell getShell() {
		return shell;
	}

	public final boolean isDisposed() {
		return shell.isDisposed();
	}

	protected void accept() {
		userSettings.save();
		shell.dispose();
		GlobalOptions.reinitialize();
	}

	public final void open() {
		shell.open();
	}

	private static void sizeButton(Button b) {
		GridData d = new GridData();
		d.widthHint = 80;
		b.setLayoutData(d);
	}

	public final Image getWrenchIcon() {
		return wrenchIcon;
	}

	public final Image getLockIcon() {
		return lockIcon;
	}

	public final Label getStatus() {
		return status;
	}

	public final Color getGreyColor() {
		return greyColor;
	}

	public final Settings2 getConfiguration() {
		return configuration;
	}

	public final Settings2 getUserSettings() {
		return userSettings;
	}
}
