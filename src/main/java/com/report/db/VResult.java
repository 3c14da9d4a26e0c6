/*
 * Wraps one stored VData entry; service returns true when that entry is null.
 */
package com.report.db;

public class VResult {
	
	private Object sqlObj = null;
	
	public VResult(Object object){
		this.sqlObj = object;
	}
	
	public boolean service(){
		if(sqlObj == null){
			return true;
		}
		return false;
	}
}
