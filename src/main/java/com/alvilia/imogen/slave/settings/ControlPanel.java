package com.alvilia.imogen.slave.settings;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.commands.Build;
import com.alvilia.imogen.commands.StartSlave;
import com.alvilia.imogen.slave.Options;
import com.alvilia.imogen.ui.Images;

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

/**
 * Settings window with one tab per section (global, builder, slave) and OK and Cancel buttons.
 * Dialogs change the user options in memory; only apply saves them.
 */
public class ControlPanel {
  private final Label status;
  private final Image toolIcon;
  private final Image lockIcon;
  private final Shell shell;
  protected boolean dirty;
  private final Color grayColor;
  private final Settings2 globalOptions;
  private final Settings2 configuration;

  /**
   * Constructor.
   *
   * @param display Display to open the control panel on.
   * @param settings User settings map.
   * @param configuration Configuration map containing mandatory settings.
   */
  public ControlPanel(Display display, Settings2 settings,
      Settings2 configuration) {
    // settings holds the user's values. configuration may be null, and it is null-checked wherever
    // it is read.
    globalOptions = settings;
    this.configuration = configuration;
    toolIcon = Images.loadImage("bullet_wrench.png");
    lockIcon = Images.loadImage("lock.png");
    /*
     * jface UI classes need a "shell", this is essentially a seperate (independent/free-flying)
     * window.
     */
    shell = new Shell(display);

    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    shell.setLayout(gridLayout);

    Image[] images = Images.getImogenIcons();
    shell.setImages(images);
    shell.setText("Imogen Control Panel");
    shell.setSize(600, 440);

    // SWT colors hold system resources, so this one is disposed by ShellDisposeListener when the
    // shell goes away.
    grayColor = new Color(shell.getDisplay(), 128, 128, 128);
    TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
    tabFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

    new OptionGroupTab(this, Images.getImogenIcon16(), tabFolder, "Global Options",
        "global", GlobalOptions.getOptions(), GlobalOptions.getInstance());

    new OptionGroupTab(this, Images.getBuilderIcon16(), tabFolder, "Builder Options",
        "builder", Build.getOptionDefinitions(), new BuilderOptions());

    new OptionGroupTab(this, Images.getSlaveIdleIcon16(), tabFolder, "Slave Options",
        "slave", StartSlave.getSwitches(), new Options());

    // Three-column bottom bar: the status label fills the width, then come OK and Cancel.
    Composite composite = new Composite(shell, SWT.BORDER);
    GridLayout gridLayout2 = new GridLayout();
    gridLayout2.numColumns = 3;
    composite.setLayout(gridLayout2);
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    status = new Label(composite, SWT.NONE);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    status.setLayoutData(gridData);

    Button okButton = new Button(composite, SWT.PUSH);
    okButton.setText("OK");
    okButton.addSelectionListener(new OkListener(this));
    styleButton(okButton);

    Button cancelButton = new Button(composite, SWT.PUSH);
    cancelButton.setText("Cancel");
    cancelButton.addSelectionListener(new CancelListener(this));
    styleButton(cancelButton);

    shell.addDisposeListener(new ShellDisposeListener(this));
  }

  /**
   * Close the control panel without saving.
   */
  protected void close() {
    shell.dispose();
  }

  /**
   * @return the control panel's shell.
   */
  public final Shell getShell() {
    return shell;
  }

  /**
   * @return <code>true</code> if the control panel's shell has been disposed.
   */
  public final boolean isDisposed() {
    return shell.isDisposed();
  }

  /**
   * Apply changes made by the user in the control panel.
   */
  protected void apply() {
    // Save runs before the shell is disposed, and the reload runs only after the save has
    // finished.
    globalOptions.save();
    shell.dispose();
    GlobalOptions.reinitialize();
  }

  /**
   * Show the control panel JFace window.
   */
  public final void show() {
    shell.open();
  }

  /**
   * Fixed 80-pixel width so OK and Cancel match in size.
   */
  private static void styleButton(Button newButton) {
    GridData gridData = new GridData();
    gridData.widthHint = 80;
    newButton.setLayoutData(gridData);
  }

  /**
   * Mark the panel as changed.
   */
  public final void markDirty() {
    dirty = true;
  }

  /**
   * @return the toolIcon
   */
  public final Image getToolIcon() {
    return toolIcon;
  }

  /**
   * @return the lockIcon
   */
  public final Image getLockIcon() {
    return lockIcon;
  }

  /**
   * @return the status
   */
  public final Label getStatusLabel() {
    return status;
  }

  /**
   * @return the grayColor
   */
  public final Color getGrayColor() {
    return grayColor;
  }

  /**
   * @return the configuration
   */
  public final Settings2 getConfiguration() {
    return configuration;
  }

  /**
   * @return the globalOptions
   */
  public final Settings2 getOptions() {
    return globalOptions;
  }
}
