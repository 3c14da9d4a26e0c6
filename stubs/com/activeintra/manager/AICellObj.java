package com.activeintra.manager;

/**
 * Stand-in for a cell of the report engine's cross table.
 */
public class AICellObj {

	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
