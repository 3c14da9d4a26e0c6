package com.activeintra.manager;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the report engine's request parameter decoder: the request's own parameters.
 */
public class HttpParameterDecoder {

	private final HttpServletRequest request;

	public HttpParameterDecoder(HttpServletRequest request) {
		this.request = request;
	}

	public Enumeration<String> getParameterNamesEnum() {
		return request.getParameterNames();
	}

	public String getParameterB(String name) {
		return request.getParameter(name);
	}
}
