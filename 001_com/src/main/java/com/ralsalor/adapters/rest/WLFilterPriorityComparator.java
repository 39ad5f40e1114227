/*
 * Orders WLFilter instances by the priority in their class's WLFilterMappings annotation,
 * ascending, so lower numbers sort first. A class without the annotation counts as
 * Integer.MAX_VALUE, the same as the annotation's default.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.adapters.rest.api.WLFilter;
import com.ralsalor.adapters.rest.api.WLFilterMappings;

import java.util.Comparator;

public class WLFilterPriorityComparator implements Comparator<WLFilter>{

	@Override
	public int compare(WLFilter filter1, WLFilter filter2) {
		WLFilterMappings mapping1 = filter1.getClass().getAnnotation(WLFilterMappings.class);
		WLFilterMappings mapping2 = filter2.getClass().getAnnotation(WLFilterMappings.class);
		
		Integer priority1 = (mapping1 == null) ? Integer.MAX_VALUE : mapping1.priority();
		Integer priority2 = (mapping2 == null) ? Integer.MAX_VALUE : mapping2.priority();
		
		return priority1.compareTo(priority2);
	}

}
