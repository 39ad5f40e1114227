/*
 * Servlet FilterChain that runs, in array order, only those WLFilter objects that apply to the
 * request; each filter receives this chain and calls doFilter to pass control on. Applicability is
 * decided once at construction from the filter class's WLFilterMappings annotation against the
 * request path info. The position counter makes an instance good for a single pass over one
 * request.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.adapters.rest.api.WLFilter;
import com.ralsalor.adapters.rest.api.WLFilterMappings;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilterChainImpl implements FilterChain {

	private WLFilter[] filters;
	/**
	 * -1 before the first call, so the first doFilter runs filter 0.
	 */
	private int currentFilter = -1;

	public FilterChainImpl(HttpServletRequest req, WLFilter[] filters) {
		ArrayList<WLFilter> filtersLst = new ArrayList<WLFilter>();
		for (WLFilter filter : filters) {
			if (isFilterApplicable(req, filter)) {
				filtersLst.add(filter);
			}
		}
		
		this.filters = filtersLst.toArray(new WLFilter[filtersLst.size()]);
	}

	private boolean isFilterApplicable(HttpServletRequest req, WLFilter filter) {
		// A filter class without the annotation applies to every request; otherwise any one
		// matching mapping is enough.
		WLFilterMappings mappings = filter.getClass().getAnnotation(WLFilterMappings.class);
		if (mappings == null) {
			return true;
		}
		for (String mapping : mappings.mappings()) {
			if (isMappingMathces(req.getPathInfo(), mapping)) {
				return true;
			}
		}

		return false;
	}

	protected boolean isMappingMathces(String path, String mapping) {
		if (path == null) {
			return mapping.equals("/");
		}

		if (mapping.startsWith("*")) {
			return path.endsWith(mapping.substring(1));
		}

		if (mapping.endsWith("/*")) {
			if (path.equals(mapping.substring(0, mapping.length() - 2))) {
				return true;
			}

			return path.startsWith(mapping.substring(0, mapping.length() - 1));
		}

		return path.equals(mapping);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if (currentFilter == this.filters.length) {
			throw new IllegalStateException("Reached the end of the chain");
		}

		currentFilter++;
		if (currentFilter < this.filters.length) {
			this.filters[currentFilter].doFilter((HttpServletRequest) request, (HttpServletResponse) response, this);
		}
	}
}
