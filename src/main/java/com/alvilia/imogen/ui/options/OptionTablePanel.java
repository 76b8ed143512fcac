/*
 * Shows one option group as a three-column table and also serves as that table's content and label
 * provider. getElements supplies the group's entries, and the columns show the display name, the
 * effective setting and the default. A configuration value outranks a user value: it fills column
 * 1 and brings the lock icon and a grey foreground, while a user value alone brings the wrench
 * icon. Double-clicks go to EditOptionListener and selection changes go to DescriptionUpdater.
 */
package com.alvilia.imogen.ui.options;

import java.util.List;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public final class OptionTablePanel extends ColumnLabelProvider implements IStructuredContentProvider, ITableLabelProvider {
	private final ControlPanel panel;

	public OptionTablePanel(ControlPanel panel, TabFolder tabFolder, String group, OptionGroup options) {
		this.panel = panel;

		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(group);

		Composite composite = new Composite(tabFolder, SWT.BORDER);
		GridLayout layout = new GridLayout();
		layout.numColumns = 5;
		layout.makeColumnsEqualWidth = true;
		composite.setLayout(layout);

		// The viewer is handed to EditOptionListener so a double-click can refresh the edited row.
		TableViewer viewer = new TableViewer(tabFolder, SWT.FULL_SELECTION | SWT.BORDER);
		viewer.setContentProvider((IContentProvider)this);
		viewer.setLabelProvider((IBaseLabelProvider)this);
		viewer.addDoubleClickListener((new EditOptionListener(this, panel, viewer)));
		viewer.addSelectionChangedListener(new DescriptionUpdater(this, panel));
		// Column indices 0, 1 and 2 here match the cases in getColumnText and the index checked in
		// getColumnImage.
		Table table = (Table)viewer.getControl();
		table.setHeaderVisible(true);
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText("Option");
		column.setWidth(200);
		column.setResizable(true);
		column = new TableColumn(table, SWT.NONE);
		column.setText("User Setting");
		column.setWidth(200);
		column.setResizable(true);
		column = new TableColumn(table, SWT.NONE);
		column.setText("Default");
		column.setWidth(140);
		column.setResizable(true);
		
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The OptionGroup becomes the viewer input, which getElements receives.
		viewer.setInput(options);

		item.setControl(table);
	}

	/**
	 * Column 1 shows a lock when the configuration sets a value, otherwise a wrench when the
	 * user sets it. A configuration value takes the lock even if the user also sets it.
	 */
	public final Image getColumnImage(Object element, int columnIndex) {
		OptionEntry entry = (OptionEntry)element;
		if(columnIndex == 1 && panel.getConfiguration() != null && panel.getConfiguration().getValue(entry.getKey()) != null)
			return panel.getLockIcon();
		else if(columnIndex == 1 && panel.getUserSettings().getValue(entry.getKey()) != null)
			return panel.getWrenchIcon();
		return null;
	}

	public final String getColumnText(Object element, int columnIndex) {
		OptionEntry entry = (OptionEntry)element;
		switch(columnIndex) {
			case 0:
				return entry.option.displayName();
			case 1:
				// The configuration value comes first, then the user value, otherwise an empty
				// cell; the default has its own column.
				if(panel.getConfiguration() != null && panel.getConfiguration().getValue(entry.getKey()) != null) {
					return panel.getConfiguration().getValue(entry.getKey());
				} else if(panel.getUserSettings().getValue(entry.getKey()) != null) {
					return panel.getUserSettings().getValue(entry.getKey());
				} else
					return "";
			case 2:
				// A null default, from a property the settings accessor lacked, shows as an empty
				// cell.
				if(entry.value != null)
					return entry.value;
				else 
					return "";
			default:
				// Any index past the three columns shows "?".
				return "?";
		}
	}

	@Override
	public final Color getForeground(Object element) {
		OptionEntry entry = (OptionEntry)element;
		// Uses the same check as the lock icon, so locked rows are also greyed; other rows keep
		// the inherited colour.
		if(panel.getConfiguration() != null && panel.getConfiguration().getValue(entry.getKey()) != null) {
			return panel.getGreyColor();
		}
		return super.getForeground(element);
	}

	public final Object[] getElements(Object inputElement) {
		OptionGroup optionGroup = (OptionGroup)inputElement;
		List entries = optionGroup.getEntries();
		// Returns a new array of the group's entries, in the order OptionGroup added them.
		return entries.toArray();
	}
	/**
	 * Elements are read from the input each time getElements runs, so there is no cached state to
	 * update.
	 */
	public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Do nothing	
	}
}
