/*
 * Data source that holds the XML string given as the first element of obj; fetchData copies it
 * into the inherited userData field, which getXmlData returns, and init only stores args and
 * returns true.
 */
package com.valmeto.common.uds;

import com.activeintra.util.uds.AIDataSource;

public class DataSet extends AIDataSource {
	
	private String strXmlData = "";
	private String[] args; 

	public DataSet(int dataSetType, String[] params, int fieldCnt, Object[] obj) {
		super(dataSetType, params, fieldCnt, obj);
		this.strXmlData = (String)obj[0];
	}

	public boolean init(String[] args) {
		this.args = args;			
		return true;
	}
	
	public boolean fetchData() {
		treatDefSet()  ; 
		return true;
	}
	
	private void treatDefSet() {
		this.userData=strXmlData;
	}	
	
	public String getXmlData(){
		return this.userData;
	}
	
}
