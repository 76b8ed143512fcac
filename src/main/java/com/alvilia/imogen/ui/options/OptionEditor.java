/*
 * Dialog for one option. createDialogArea lays out name and description labels, a "Use default"
 * checkbox and a value widget chosen by the option's type, then fills that widget through
 * applyValue from the user setting or the default. DefaultToggleListener enables or disables the
 * widget and reloads the default. okPressed reads the widget back into a string and stores or
 * resets the user setting. List-typed options use an OptionListEditor table whose input queue
 * starts with a "<New...>" row.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.ui.Images;
import com.alvilia.util.MessageQueue;
import com.alvilia.util.XmlLineList;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that edits one option entry. The value control is picked by the option's type, and the
 * result is written back to settings in okPressed.
 */
public final class OptionEditor extends Dialog {
	/**
	 * Package-private fields are read by DefaultToggleListener and OptionListEditor.
	 */
	OptionEntry entry;
	private Settings2 settings;
	Button useDefault;
	private Label valueLabel;
	private Combo combo;
	private Text text;
	/**
	 * Whichever widget the type chain created; only this widget is enabled, disabled and given
	 * layout data.
	 */
	Control valueControl;
	private Spinner spinner;
	private Table listTable;

	public OptionEditor(Shell shell, Settings2 settings, OptionEntry entry) {
		super(shell);
		this.entry = entry;
		this.settings = settings;
	}
	
	@Override
	protected final Control createDialogArea(Composite parent) {
		getShell().setText(entry.option.displayName());
		getShell().setImage(Images.getImogenIcon16());
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);

		Label option = new Label(container, SWT.NONE);
		option.setText("Option:");

		valueLabel = new Label(container, SWT.NONE);
		valueLabel.setText("--" + entry.option.getName());

		// Splits the category text after each ". " and keeps the separator, so "A. B. C" gives "A.
		// ", "B. " and "C", one label row each.
		XmlLineList list = new XmlLineList();
		String description = entry.option.getCategory();
		int pos;
		while((pos = description.indexOf(". ")) != -1) {
			list.add(description.substring(0, pos + 2));
			description = description.substring(pos + 2);
		}
		// A text ending in ". " leaves an empty remainder, which adds no row, and an empty
		// category adds no rows at all.
		if (description.length() > 0)
			list.add(description);
		for (int i = 0; i < list.size(); i++) {
			Label label = new Label(container, SWT.NONE);
			// In the two-column grid the left label reads "Description:" only on the first row and
			// stays blank below it.
			if (i == 0)
				label.setText("Description:");
			Label desc = new Label(container, SWT.NONE);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			desc.setLayoutData(gridData);
			desc.setText(list.get(i));
		}

		// Default Checkbox
		useDefault = new Button(container, SWT.CHECK);
		useDefault.setText("Use default");
		useDefault.addSelectionListener(new DefaultToggleListener(this));

		// The same chain of types appears in okPressed and applyValue and must stay in step with this
		// one, or a type falls through to BuildException there.
		Class<?> type = entry.option.getType();
		if (type == Boolean.class) {
			combo = new Combo(container, SWT.READ_ONLY);
			combo.add("true");
			combo.add("false");
			valueControl = combo;
		} else if (type == String.class) {
			text = new Text(container, SWT.BORDER);
			valueControl = text;
		} else if (type == Integer.class) {
			spinner = new Spinner(container, SWT.BORDER);
			// Keys ending in "Percent" are limited to 0 to 100; other integers may go up to 10000.
			if (entry.getKey().endsWith("Percent")) {
				spinner.setMinimum(0);
				spinner.setMaximum(100);
			} else
				spinner.setMaximum(10000);
			valueControl = spinner;
		} else if (type.isEnum()) {
			combo = new Combo(container, SWT.READ_ONLY);
			for (Object constant : type.getEnumConstants()) {
				combo.add(constant.toString());
			}
			valueControl = combo;
		} else if (type == InetAddress.class) {
			combo = new Combo(container, SWT.READ_ONLY);
			// Offers only the machine's IPv4 addresses as listed by Network.
			for (InetAddress addr : Network.listIPv4Addresses())
				combo.add(addr.getHostAddress());
			valueControl = combo;
		} else if (type == XmlLineList.class) {
			Group group = new Group(container, SWT.NONE);
			group.setLayout(new GridLayout());
			MessageQueue q = new MessageQueue();
			// The same queue is both the table's input and its choices, so column edits change the
			// rows shown.
			q.add("<New...>");
			listTable = new OptionListEditor(this, group, q, q).getTable();
			GridData gd = new GridData();
			gd.heightHint = 120;
			listTable.setLayoutData(gd);
			valueControl = listTable;
		} else
			throw new BuildException("Unhandled class: " + type);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		if (type == XmlLineList.class)
			gridData.heightHint = 120;
		gridData.widthHint = 200;
		valueControl.setLayoutData(gridData);

		// A stored user value counts as an override: the box is cleared and the widget shows that
		// value. Otherwise the box is ticked and the disabled widget shows the default.
		if (settings.getValue(entry.getKey()) != null) {
			useDefault.setSelection(false);
			valueControl.setEnabled(true);
			applyValue(settings.getValue(entry.getKey()));
		} else {
			useDefault.setSelection(true);
			valueControl.setEnabled(false);
			applyValue(entry.value);
		}

		return container;
	}

	@Override
	protected final void okPressed() {
		// Only an override is stored. An empty value, or one equal to the default, is not written:
		// like a ticked "Use default", it resets the user value to the default.
		if (!useDefault.getSelection()) {
			String value = null;
			Class<?> type = entry.option.getType();
			if (type == Boolean.class)
				value = combo.getText();
			else if (type == String.class)
				value = text.getText();
			else if (type == Integer.class)
				value = Integer.toString(spinner.getSelection());
			else if (type.isEnum())
				value = combo.getText();
			else if (type == InetAddress.class)
				value = combo.getText();
			else if (type == XmlLineList.class) {
				// Joins the non-empty rows with commas, the format applyValue splits, so rows "a",
				// "" and "b" give "a,b".
				XmlLineList lines = new XmlLineList();
				for (TableItem item : listTable.getItems())
					if (item.getText().length() > 0) // skips the blanked "<New...>" row
						lines.add(item.getText());
				value = lines.join(",");
			} else
				throw new BuildException("Unhandled type " + type);

			if (value != null && value.length() > 0 && !value.equals(entry.value))
				settings.putValue(entry.getKey(), value);
			else
				settings.resetValue(entry.getKey(), entry.value);
		} else
			settings.resetValue(entry.getKey(), entry.value);

		super.okPressed();
	}

	/**
	 * Any text Integer.parseInt rejects, null included, gives 0, so an unset or malformed integer
	 * shows as 0.
	 */
	private static int parseIntOrZero(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Turns a host name or address into its numeric form; a null or unresolvable value falls back
	 * to the local address.
	 */
	private static String resolveAddress(String address) {
		try {
			if (address != null)
				return InetAddress.getByName(address).getHostAddress();
		} catch (UnknownHostException e) {
			// ignore errors
		}

		return Network.getLocalAddress().getHostAddress();
	}

	/**
	 * Puts a string value into the type's widget, using the same type chain as createDialogArea;
	 * called there and from DefaultToggleListener with the default.
	 */
	void applyValue(String value) {
		if (entry.option.getType() == Boolean.class) {
			// Null shows "false" for Booleans and an empty field for strings.
			combo.setText(value == null ? "false" : value);
		} else if (entry.option.getType() == String.class) {
			text.setText(value == null ? "" : value);
		} else if (entry.option.getType() == Integer.class) {
			spinner.setSelection(parseIntOrZero(value));
		} else if (entry.option.getType().isEnum()) {
			combo.setText(value);
		} else if (entry.option.getType() == InetAddress.class) {
			combo.setText(resolveAddress(value));
		} else if (entry.option.getType() == XmlLineList.class) {
			// Each comma-separated piece becomes one row.
			// Keeps the first row, the "<New...>" row items are added through; drops earlier rows.
			listTable.clearAll();
			listTable.remove(1, listTable.getItemCount() - 1);
			// Example: "a,b" adds rows "a" and "b" after the kept row.
			String[] split = value.split(",");
			for (String item : split) {
				TableItem ti = new TableItem(listTable, 0);
				ti.setText(item);
			}
		} else
			throw new BuildException("Unhandled type " + entry.option.getType());
	}
}
