package com.activeintra.manager;

/**
 * Stand-in for the report engine's header search key: the header row and the text it must hold.
 */
public class HeaderParam {

	final int row;
	final String key;

	public HeaderParam(int row, String key) {
		this.row = row;
		this.key = key;
	}
}
