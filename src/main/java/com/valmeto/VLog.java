package com.valmeto;

import com.valmeto.common.sys.CommControl;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class VLog extends CommControl {
	
	private String vLogName = "valmeto.VLog";
	
	protected VLog () {
		
	}
	
	public VLog(PageContext pageContext) {
		commPageContext = pageContext;
	}
	
	public VLog(PageContext pageContext, String logName) {
		commPageContext = pageContext;
		vLogName = logName;
	}
	
	public VLog(PageContext pageContext, String logName, String logPath) {
		commPageContext = pageContext;
		vLogName = logName;
		commOutLog = logPath;
	}
	
	
	public Logger getLogger()
	{
		// initLogger runs on every call with the name chosen at construction, which is
		// "valmeto.VLog" unless a name was passed.
		initLogger(this.vLogName);
		
		return this.commLog;
	}

}
