/*
 * Carries the servlet request, response, JSP page context and logger given to the constructor, so
 * they can be passed around as one argument. It also flattens the request parameters into a map.
 * Nothing is checked on construction, and each getter returns the reference the constructor
 * received.
 */
package com.valmeto.common.sys;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class CommBox {

	private HttpServletRequest request;
	private HttpServletResponse response;
	private PageContext pageContext; 		
	private Logger logger;
	
	public CommBox(HttpServletRequest request, HttpServletResponse response, PageContext pageContext, Logger logger) {
		this.request = request;
		this.response = response;
		this.pageContext = pageContext;
		this.logger = logger;
	}
	
	/**
	 * Builds a new map on each call holding each request parameter by name. A null request or an
	 * exception gives the parameters read so far.
	 */
	public Map<String, Object> getParameter() { 
		Map<String, Object> reqParameter = new HashMap<String, Object>();
		
		try {		
			if(request != null) {
				for(Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
					String name = names.nextElement();
					// getParameter returns only the first value of a multi-valued parameter, so
					// ids=1&ids=2 maps ids to "1".
					reqParameter.put(name, request.getParameter(name));
				}
			}
		} catch (Exception e) {
		}
		
		
		return reqParameter; 
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public HttpServletResponse getResponse() {
		return response;
	}
	
	public PageContext getPageContext() {
		return pageContext;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
}
