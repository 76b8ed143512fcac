/*
 * Builds a host-list panel on an SWT composite. It lays out a four-column grid with a start
 * button, a status area, a logo, a two-column host table and a footer row holding an arrow button
 * and a label. Subclasses supply the window title through getTitle, which the constructor calls
 * while setting up the enclosing shell. After packing the shell, the constructor hands window
 * sizing to a ShellBoundsSaver and applies its saved or centred bounds. It then splits the table
 * width between the columns with fitColumns and registers the saver on the parent for move, resize
 * and dispose events. As a menu listener, it refreshes each item from the SlaveAction stored in
 * that item's data each time a menu is shown.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.actions2.SlaveAction;
import com.alvilia.imogen.ui.Images;

import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class AbstractHostPanel extends Composite implements MenuListener {

    /**
     * Chosen at construction; when true, the host table gets a checkbox in every row.
     */
    private boolean useExtendedStyle = false;
    protected Label statusLabel = null;
    protected Button startButton = null;
    protected Table hostTable = null;
    protected Button actionButton = null;
    /**
     * JFace viewer created over hostTable once the table and its style exist.
     */
    protected org.eclipse.jface.viewers.TableViewer tableHelper = null;
    private Label logoLabel = null;
    private Label reticulatingLabel = null;
    protected ProgressBar reticulatingBar = null;
    private Composite statePanel = null;
    private Composite buttonPanel = null;
    private Label footerLabel = null;

    static {
        org.apache.log4j.Logger.getLogger(AbstractHostPanel.class);
    }

    /**
     * Built after the shell is packed; it supplies the bounds applied at startup and then tracks
     * them through listener events.
     */
    private final ShellBoundsSaver boundsSaver;

    /**
     * GridLayout fills cells in child creation order. The first row holds the start button, the
     * state panel and the logo. The table and the button panel each span all four columns, so each
     * one takes a row of its own.
     */
    public AbstractHostPanel(final Composite parent, final int style, final boolean useExtendedStyle) {
        super(parent, style);
        this.useExtendedStyle = useExtendedStyle;

        GridLayout lay;
        GridData logoLabelData;
        GridData startButtonFormData;
        GridData gridData51;
        GridData gridData6;
        GridLayout gridLayout11;
        GridData gridData11;
        GridData gridData211;

        new LinkedList<Object>();

        logoLabelData = new GridData();
        logoLabelData.horizontalAlignment = GridData.END;
        logoLabelData.grabExcessHorizontalSpace = true;
        logoLabelData.horizontalIndent = 0;
        logoLabelData.widthHint = 37;
        logoLabelData.verticalAlignment = GridData.CENTER;

        startButtonFormData = new GridData();
        startButtonFormData.horizontalAlignment = GridData.BEGINNING;
        startButtonFormData.grabExcessHorizontalSpace = true;
        // A width hint of -1 equals SWT.DEFAULT, so the button keeps its preferred width.
        startButtonFormData.widthHint = -1;
        startButtonFormData.horizontalIndent = 5;
        startButtonFormData.verticalAlignment = GridData.CENTER;

        // Layout for the host table: it spans all four columns and grabs all spare width and
        // height, so it is the part that grows with the window.
        gridData51 = new GridData();
        gridData51.horizontalSpan = 4;
        gridData51.horizontalAlignment = GridData.FILL;
        gridData51.verticalAlignment = GridData.FILL;
        gridData51.grabExcessVerticalSpace = true;
        gridData51.grabExcessHorizontalSpace = true;
        gridData6 = new GridData();
        gridData6.horizontalSpan = 4;
        gridData6.grabExcessHorizontalSpace = false;
        gridData6.horizontalAlignment = GridData.FILL;
        gridData6.verticalAlignment = GridData.CENTER;
        // Four-column layout with no margins and no horizontal spacing. It is set on this panel
        // only after the first children exist, which works because SWT lays children out later,
        // not at creation.
        gridLayout11 = new GridLayout();
        gridLayout11.numColumns = 4;
        gridLayout11.marginHeight = 0;
        gridLayout11.horizontalSpacing = 0;
        gridLayout11.verticalSpacing = 2;
        gridLayout11.marginWidth = 0;
        gridData11 = new GridData();
        gridData11.horizontalAlignment = GridData.FILL;
        gridData11.grabExcessHorizontalSpace = true;
        gridData11.grabExcessVerticalSpace = false;
        gridData11.heightHint = -1;
        gridData11.verticalAlignment = GridData.CENTER;
        gridData211 = new GridData();
        gridData211.horizontalAlignment = GridData.CENTER;
        gridData211.grabExcessHorizontalSpace = true;
        gridData211.verticalAlignment = GridData.CENTER;

        // Created disabled; the field is protected, so code outside this constructor can enable
        // it.
        this.startButton = new Button(this, SWT.PUSH | SWT.RIGHT);
        this.startButton.setText("Start");
        this.startButton.setEnabled(false);
        this.startButton.setLayoutData(startButtonFormData);
        this.startButton.setVisible(true);

        {
            GridData gridData21;
            GridData gridData1;
            GridData gridData2;
            GridData gridData31;
            GridLayout gridLayout1;

            gridData21 = new GridData();
            gridData21.horizontalAlignment = GridData.FILL;
            gridData21.grabExcessHorizontalSpace = true;
            gridData21.verticalAlignment = GridData.CENTER;
            gridData1 = new GridData();
            gridData1.horizontalAlignment = GridData.FILL;
            gridData1.grabExcessHorizontalSpace = true;
            gridData1.verticalAlignment = GridData.CENTER;
            gridData2 = new GridData();
            gridData2.horizontalAlignment = GridData.CENTER;
            gridData2.grabExcessHorizontalSpace = false;
            gridData2.grabExcessVerticalSpace = false;
            gridData2.verticalAlignment = GridData.CENTER;
            gridLayout1 = new GridLayout();
            gridLayout1.horizontalSpacing = 0;
            gridLayout1.marginWidth = 5;
            gridLayout1.marginHeight = 2;
            gridLayout1.makeColumnsEqualWidth = false;
            gridLayout1.verticalSpacing = 0;
            gridData31 = new GridData();
            gridData31.horizontalAlignment = GridData.FILL;
            gridData31.grabExcessHorizontalSpace = true;
            gridData31.grabExcessVerticalSpace = false;
            gridData31.verticalAlignment = GridData.CENTER;

            // gridLayout1 keeps GridLayout's default single column, so the status label, the
            // progress bar and the second label stack vertically.
            this.statePanel = new Composite(this, SWT.NONE);
            this.statePanel.setSize(new Point(221, 51));
            this.statePanel.setLayoutData(gridData31);
            this.statePanel.setLayout(gridLayout1);
            this.statusLabel = new Label(this.statePanel, SWT.CENTER);
            this.statusLabel.setText("");
            this.statusLabel.setLayoutData(gridData21);
            this.reticulatingBar = new ProgressBar(this.statePanel, SWT.NORMAL);
            this.reticulatingBar.setLayoutData(gridData2);
            this.reticulatingLabel = new Label(this.statePanel, SWT.NONE);
            this.reticulatingLabel.setText("");
            this.reticulatingLabel.setLayoutData(gridData1);
        }

        // Replaces the gridData2 set above, so the bar is centred and grabs spare horizontal space
        // inside the state panel.
        this.reticulatingBar.setLayoutData(gridData211);

        this.logoLabel = new Label(this, SWT.NONE);
        this.logoLabel.setText("");
        this.logoLabel.setLayoutData(logoLabelData);
        this.logoLabel.setImage(Images.loadImage("logo32.png"));

        // Both variants allow multi-row, full-row selection with a border; the extended style adds
        // SWT.CHECK.
        if (this.useExtendedStyle) {
            this.hostTable = new Table(this, SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        } else {
            this.hostTable = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        }

        this.hostTable.setHeaderVisible(true);
        this.hostTable.setLayoutData(gridData51);
        this.hostTable.setLinesVisible(true);
        this.tableHelper = new org.eclipse.jface.viewers.TableViewer(this.hostTable);
        {
            // fitColumns reads columns 0 and 1, so these two columns must exist before it first
            // runs.
            TableColumn hostColumn;
            hostColumn = new TableColumn(this.hostTable, SWT.NONE);
            hostColumn.setWidth(160);
            hostColumn.setText("Host");
        }
        {
            TableColumn resultColumn;
            resultColumn = new TableColumn(this.hostTable, SWT.NONE);
            resultColumn.setWidth(295);
            resultColumn.setText("Result");
        }
        this.setLayout(gridLayout11);
        this.buttonPanel = new Composite(this, SWT.NONE);
        this.buttonPanel.setLayoutData(gridData6);
        {
            // Two columns: the arrow button on the left, and the footer label filling the rest
            // through gridData11.
            lay = new GridLayout();
            lay.numColumns = 2;
            lay.verticalSpacing = 1;
            lay.marginWidth = 0;
            lay.marginHeight = 0;
            lay.horizontalSpacing = 5;
        }
        this.buttonPanel.setLayout(lay);
        this.actionButton = new Button(this.buttonPanel, SWT.ARROW | SWT.UP);
        this.footerLabel = new Label(this.buttonPanel, SWT.NONE);
        this.footerLabel.setText("");
        this.footerLabel.setLayoutData(gridData11);

        // These calls work on the enclosing shell. pack sizes the shell to its preferred size
        // first, and the bounds set further down then replace that size.
        this.getShell().setImages(Images.getSlaveIdleIcons());
        this.getShell().setText(this.getTitle());
        this.getShell().pack();

        // setBounds comes after pack so that the saved or centred bounds win over the packed size.
        this.boundsSaver = new ShellBoundsSaver(this);
        this.getShell().setBounds(this.boundsSaver.getBounds());
        // Columns are fitted once here; after that, the saver's controlResized calls fitColumns on
        // each resize of the parent.
        fitColumns(parent);
        // The listeners go on parent, so the bounds the saver records and later writes to its file
        // are the parent's bounds.
        parent.addControlListener(this.boundsSaver);
        parent.addDisposeListener(this.boundsSaver);
    }

    /**
     * Called from the constructor, before any subclass field initialisers have run, so an override
     * must not depend on them.
     */
    protected abstract String getTitle();

    /**
     * Nothing is needed when a menu closes, because item state is recomputed on each show.
     */
    public void menuHidden(final MenuEvent e) {

    }

    /**
     * Every item must carry a SlaveAction as its data, or the cast throws ClassCastException; null
     * data fails at isEnabled. Enabled state and text are re-read on each show, so they follow the
     * action's current state, and any item image is cleared.
     */
    public void menuShown(final MenuEvent e) {

        final Menu menu;

        menu = (Menu)e.getSource();
        for (final MenuItem item : menu.getItems()) {
            final SlaveAction slaveAction;
            slaveAction = (SlaveAction)item.getData();
            item.setEnabled(slaveAction.isEnabled());
            item.setText(slaveAction.getText());
            item.setImage(null);
        }
    }

    /**
     * Sizes the table to parent's client area and splits the usable width w: one third to Host,
     * the rest to Result. w is the client width minus the border on both sides, and minus the
     * scrollbar width when the preferred height exceeds the client height plus the header height.
     * Example: client width 480, border 1, no scrollbar gives w = 478, Host = 478 / 3 = 159 and
     * Result = 319, so integer division puts the remainder into Result.
     */
    protected final void fitColumns(final Composite parent) {
        final Rectangle r;
        int w;
        final Point preferredSize;

        r = parent.getClientArea();

        preferredSize = this.hostTable.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        w = r.width - 2 * this.hostTable.getBorderWidth();
        if (preferredSize.y > r.height + this.hostTable.getHeaderHeight()) {
            w -= this.hostTable.getVerticalBar().getSize().x;
        }

        final Point oldSize;

        oldSize = this.hostTable.getSize();

        final TableColumn c0;
        final TableColumn c1;

        c0 = this.hostTable.getColumn(0);
        c1 = this.hostTable.getColumn(1);

        // shrink the columns before the table when it gets narrower, and after it when it gets wider
        if (oldSize.x > r.width) {
            c0.setWidth(w / 3);
            c1.setWidth(w - c0.getWidth());
            this.hostTable.setSize(r.width, r.height);
        } else {
            this.hostTable.setSize(r.width, r.height);
            c0.setWidth(w / 3);
            c1.setWidth(w - c0.getWidth());
        }

    }
}
