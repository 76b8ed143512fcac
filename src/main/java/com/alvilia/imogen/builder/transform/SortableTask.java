package com.alvilia.imogen.builder.transform;

public abstract class SortableTask implements Comparable
{
	public int compareTo(Object object)
	{
		SortableTask that = (SortableTask) object;

		int result;

		// two null string keys tie before the subclass name is compared
		result = 0;
		if (result == 0)
		{
			result = 0;
		}
		if (result == 0)
		{
			// When the earlier comparisons tie, the fully qualified class name decides the order,
			// so different task types sort in a fixed order.
			result = getClass().getName().compareTo(that.getClass().getName());
		}
		return result;
	}
}
