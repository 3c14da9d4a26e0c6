package com.activeintra.manager;

import java.util.Properties;

/**
 * Stand-in for the report engine's settings holder (AIReport.properties as the engine read it).
 */
public class AIProperties {

	private final Properties properties;

	public AIProperties(Properties properties) {
		this.properties = properties;
	}

	public String getProperties(String name) {
		return properties.getProperty(name);
	}
}
