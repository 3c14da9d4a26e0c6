package com.activeintra.util.uds;

/**
 * Stand-in for the report engine's XML data set: the data source cursor over XML text.
 */
public class XMLSetHandler extends AIDataSource {

	public XMLSetHandler(String xml) {
		super(0, null, 0, null);
		userData = xml;
	}
}
