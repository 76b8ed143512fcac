/*
 * A single object acts as the viewer, content provider, label provider and sort comparator for the
 * window's host table. A refresh calls getElements, which copies the hosts that pass the current
 * filter out of the window's shared hosts map. It then sorts that copy with compare, which reads
 * the window's sort column index and direction. Each cell's text comes from
 * SlaveHost.getColumnValue and is formatted according to the runtime class of that value.
 */
package com.alvilia.imogen.slave.monitor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

import com.alvilia.util.Formats;
import com.alvilia.imogen.error.BuildException;

/**
 * Table viewer for the slave table.
 */
public final class SlaveTableViewer extends TableViewer
															implements Comparator, IStructuredContentProvider,
															ITableLabelProvider
{

	// ====================================================================
	// Fields
	// ====================================================================

	/** The window. */
	private final SlaveMonitorWindow window;

	/** The filter. */
	private SlaveFilter filter;


	/**
	 * Instantiates a new slave table viewer.
	 * 
	 * @param window The window
	 * @param table The table
	 */
	public SlaveTableViewer(SlaveMonitorWindow window, Table table)
	{
		super(table);

		this.window = window;
		setContentProvider(this);
		setLabelProvider(this);
		setUseHashlookup(true);

		// The hosts map is passed as the input, but getElements ignores its argument and reads
		// window.hosts directly.
		setInput(window.hosts);

		// The default filter accepts every host.
		this.filter = new AcceptAllFilter(this);
	}

	
	/**
	 * Sets the filter for the table.
	 * 
	 * @param filter The new filter
	 */
	public final void setFilter(SlaveFilter filter)
	{
		// Assigning a filter does not refresh the table; the new filter applies from the next
		// refresh.
		this.filter = filter;
	}


	// ====================================================================
	// Methods
	// ====================================================================


	public final Object[] getElements(Object inputElement)
	{
		// sort data before returning
		final Object[] sortedData;
		// This locks the same map monitor that getOrCreateHost uses, so the discovery and resolver
		// threads cannot add a host while it is being iterated. Sorting runs on the copied array
		// after the lock is released.
		synchronized (window.hosts)
		{
			final List matchedData = new LinkedList();
			for (final Iterator it = window.hosts.values().iterator(); it.hasNext();)
			{
				final SlaveHost host = (SlaveHost)it.next();
				if (this.filter.accepts(host))
				{
					matchedData.add(host);
				}
			}
			sortedData = matchedData.toArray();
		}
		Arrays.sort(sortedData, this);
		return sortedData;
	}


	public final String getColumnText(Object element, int columnIndex)
	{
		final Object value = ((SlaveHost)element).getColumnValue(columnIndex);
		if (value != null)
		{
			// The checks are exact class matches against what getColumnValue returns. Example: a
			// CPU count of 4 arrives as an Integer and shows "4"; a cache Long goes through
			// formatBytes; uptime and latency arrive as Date and go through formatDateTime.
			if (value.getClass() == String.class)
			{
				return (String)value;
			}
			else if (value.getClass() == Integer.class)
			{
				return value.toString();
			}
			else if (value.getClass() == Long.class)
			{
				return Formats.formatBytes(((Long)value).longValue());
			}
			else if (value.getClass() == Date.class)
			{
				return Formats.formatDateTime(((Date)value).getTime());
			}
		}
		// A null value shows "-". This covers a host with no info yet, an unknown column index, or
		// any other value class.
		return "-";
	}


	public final void dispose()
	{
		// TODO Auto-generated method stub
	}


	public final void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object element)
	{
		// TODO Auto-generated method stub
	}


	public final void addListener(ILabelProviderListener listener)
	{
		// TODO Auto-generated method stub
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public final void removeListener(ILabelProviderListener listener)
	{
		// TODO Auto-generated method stub
	}


	public final Image getColumnImage(Object element, int columnIndex)
	{
		// No column has an icon.
		return null;
	}


	/**
	 * Compares two objects.
	 * 
	 * @param first The first object
	 * @param second The second object
	 * 
	 * @return the int
	 */
	public final int compare(Object first, Object second)
	{
		boolean ascending;
		Object value1 = ((SlaveHost)first).getColumnValue(this.window.sortColumnIndex);
		Object value2 = ((SlaveHost)second).getColumnValue(this.window.sortColumnIndex);
		ascending = this.window.sortAscending;
		// A null first value is swapped to second place and the direction is inverted. Example,
		// ascending: null vs "a" becomes "a" vs null, rc is -1, and the inverted sign returns 1,
		// so nulls sort last when ascending and first when descending.
		if (value1 == null)
		{
			value1 = value2;
			value2 = null;
			ascending = !ascending;
		}
		final int rc;
		if (value1 == null)
		{
			// Two nulls compare as equal.
			rc = 0;
		}
		else if (value2 == null)
		{
			rc = -1;
		}
		else
		{
			// Both values must have exactly the same class. Values in one column normally share a
			// class because getColumnValue returns one type per index.
			if (value1.getClass() != value2.getClass())
			{
				throw new BuildException("Classes for column not comparable");
			}
			if (value1 instanceof String)
			{
				rc = ((String)value1).compareTo((String)value2);
			}
			else if (value1 instanceof Date)
			{
				rc = ((Date)value1).compareTo((Date)value2);
			}
			else if (value1 instanceof Integer)
			{
				rc = ((Integer)value1).compareTo((Integer)value2);
			}
			else if (value1 instanceof Long)
			{
				rc = ((Long)value1).compareTo((Long)value2);
			}
			else
			{
				throw new BuildException("Unknown class in comparator: "
					+ value1.getClass());
			}
		}
		// Negating the result reverses the whole ordering for descending sorts.
		return ascending ? rc : -rc;
	}
}
