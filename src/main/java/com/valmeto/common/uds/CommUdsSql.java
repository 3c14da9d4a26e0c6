/*
 * Builds a stored-procedure call from a spec of the form "name=params", binds each "type:key"
 * token from the constructor's parameter map, and runs the call as a query returning one result
 * set. It follows the same steps as the Oracle variant but has no OUT parameters; a caught
 * NullPointerException is logged, and the array passed in is returned.
 */
package com.valmeto.common.uds;

import com.valmeto.common.sys.CommControl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommUdsSql extends CommControl {

	private  String udsSqlProcInfos;
	private  Map<String,Object> commUdsParamMap;
	private  Logger logger;
	
	protected CommUdsSql(){}
	
	protected CommUdsSql(String udsSqlProcInfos,Map<String,Object> udsSqlParamMap,Logger logger)
	{
		this.udsSqlProcInfos = udsSqlProcInfos;
		this.commUdsParamMap = udsSqlParamMap;
		this.logger = logger;
	}
	
	protected ResultSet[] sqlDataBase(Connection connection,ResultSet[] resultset,CallableStatement callablestatement) throws SQLException{
		
		String[] proValue = null;
		String[] setValue,procInfos;
		
		String openProc;
		String value,castType;
		
		List<String> valueList;
		
		try{
	
			if(!udsSqlProcInfos.equals("")){
				
				procInfos = udsSqlProcInfos.split("=");
				valueList = new ArrayList<String>();

				// Same delimiter priority as the Oracle variant. A list with no delimiter is that one
				// parameter.
				if(procInfos[1].indexOf("|")!=-1){				// Parameter Delimiter Type(|)
					proValue = procInfos[1].split("\\|");
				}else{											// Parameter Delimiter Type(/)
					if(procInfos[1].indexOf("/")!=-1){
						proValue = procInfos[1].split("/");
						
					}else{
						if(procInfos[1].indexOf(",")!=-1){		// Parameter Delimiter Type(,)
							proValue = procInfos[1].split(",");
						}else{											// One parameter
							proValue = new String[]{procInfos[1]};
						}
						
					}
				}
								
				// One placeholder per token; for example, "P=s:id,i:n" splits at "," into two
				// tokens and two placeholders.
				for(int i=0;i<proValue.length;i++) valueList.add("?");
				
				openProc = getCommRA("{call @NAME@DMY}", 
						             "@NAME|@DMY",		  
									 procInfos[0]+"|"+getCommRA(valueList.toString(),"[|]","(|)"));	
				
				callablestatement = connection.prepareCall(openProc,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				// Token i-1 binds to JDBC index i; a type other than string, int, double or float,
				// or their one-letter forms, leaves that index unbound.
				for(int i=1;i<=proValue.length;i++){
					
					setValue = proValue[i-1].split(":");

					castType =  setValue[0].trim().toLowerCase();
					value    =  getB(commUdsParamMap.get(setValue[1].trim()));  
					
					if(castType.equals("string")||castType.equals("s")){

						callablestatement.setString(i,value);

					}else if(castType.equals("int")||castType.equals("i")){
						
						callablestatement.setInt(i,Integer.parseInt(get0(value)));
						
					}else if(castType.equals("double")||castType.equals("d")){
						
						callablestatement.setDouble(i,Double.parseDouble(get0(value)));
						
					}else if(castType.equals("float")||castType.equals("f")){
						
						callablestatement.setFloat(i,Float.parseFloat(get0(value)));
						
					}
					
				}				
			}
			
			// With an empty spec no statement is prepared, so a statement passed in by the caller
			// is run instead; with neither, the array passed in is returned.
			if(callablestatement!=null){
				resultset   = new ResultSet[1];
				resultset[0] = callablestatement.executeQuery();
			}	

		}catch(NullPointerException e){
			debugLog(logger, "#sqlDataBase ===> "+e);
		}
		return resultset;
	}
	
}
