/*
 * Filter contract taking HTTP request and response types directly; WLFilterPriorityComparator
 * orders implementations by their WLFilterMappings annotation.
 */
package com.ralsalor.adapters.rest.api;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WLFilter {
    
    void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException;
    
}
