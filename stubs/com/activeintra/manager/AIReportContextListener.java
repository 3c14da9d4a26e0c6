/*
 * Without the file, aiProps is still set, but empty; load errors are logged.
 */
package com.activeintra.manager;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Stand-in for the report engine's start: loads the web app's /WEB-INF/AIReport.properties into
 * AIScriptManager.aiProps.
 */
public class AIReportContextListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		Properties properties = new Properties();
		try {
			InputStream inputStream = event.getServletContext().getResourceAsStream("/WEB-INF/AIReport.properties");
			if (inputStream != null) {
				properties.load(inputStream);
				inputStream.close();
			}
		} catch (Exception e) {
			event.getServletContext().log("AIReport.properties", e);
		}
		AIScriptManager.aiProps = new AIProperties(properties);
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
