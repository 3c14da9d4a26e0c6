/*
 * Builds a stored-procedure call from a spec of the form "name=params", binds each typed parameter
 * from the map given to the constructor, runs the call, and returns the cursors bound to its OUT
 * parameters. The params list is split into tokens of the form "type:key", and an "o:N" token
 * stands for N cursor OUT parameters. sqlDataBase returns the array it was given when the spec is
 * empty or when a NullPointerException is caught and logged.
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

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

public class CommUdsOracle extends CommControl {
	
	private  String udsSqlProcInfos;
	private  Map<String,Object> commUdsParamMap;
	private  Logger logger;
	
	protected CommUdsOracle(){}
	
	protected CommUdsOracle(String udsSqlProcInfos,Map<String,Object> udsSqlParamMap,Logger logger)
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
		
		int cursor;
		OracleCallableStatement oraclestatment;
		
		List<String> proValues;
		List<String> valueList;
		List<Integer> outCursor = null;
		
		try{
			if(!udsSqlProcInfos.equals("")){
				
				procInfos = udsSqlProcInfos.split("=");
				valueList = new ArrayList<String>();  
				
				// The delimiter is "|" first, then "/", then ",". A list with none of them is that
				// one parameter.
				if(procInfos[1].indexOf("|")!=-1){					// Parameter Delimiter Type(|)
					proValue = procInfos[1].split("\\|");
				}else{												// Parameter Delimiter Type(/)
					if(procInfos[1].indexOf("/")!=-1){
						proValue = procInfos[1].split("/");
					}else{
						if(procInfos[1].indexOf(",")!=-1){			// Parameter Delimiter Type(,)
							proValue = procInfos[1].split(",");
						}else{											// One parameter
							proValue = new String[]{procInfos[1]};
						}
					}
				}
				proValues = new ArrayList<String>();
								
				for(int i=0;i<proValue.length;i++){
					
					// Example: "P=s:id|o:2" expands to ["s:id", "O:1", "O:1"], so the call gets
					// three placeholders and two cursor outputs.
					if(proValue[i].toLowerCase().indexOf("o:")!=-1){
						
						cursor = Integer.parseInt(get0(proValue[i].split(":")[1]));
						for(int j=0;j<cursor;j++) proValues.add("O:1");
					}else{
						proValues.add(proValue[i]);
					}
					
				}
				
				for(int i=0;i<proValues.size();i++) valueList.add("?");
				
				// List.toString lists the placeholders as "[?, ?, ?]" before getCommRA receives
				// them together with the template and the procedure name.
				openProc = getCommRA("{call @NAME@DMY}", 
						             "@NAME|@DMY",		  
									 procInfos[0]+"|"+getCommRA(valueList.toString(),"[|]","(|)"));
				
				callablestatement = connection.prepareCall(openProc,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				
				outCursor = new ArrayList<Integer>();
				
				// JDBC parameter indexes start at 1, so token i-1 binds to index i; a token whose
				// type matches none of the branches is left unbound.
				for(int i=1;i<=proValues.size();i++){
					
					setValue = proValues.get(i-1).split(":");

					castType =  setValue[0].trim().toLowerCase();
					// The key after ":" is looked up in the map for every token, including the
					// expanded "O:1" outputs, whose looked-up value is not used.
					value    =  getB(commUdsParamMap.get(setValue[1].trim()));

					if(castType.equals("string")||castType.equals("s")){

						callablestatement.setString(i,value);

					}else if(castType.equals("int")||castType.equals("i")){

						callablestatement.setInt(i,Integer.parseInt(get0(value)));

					}else if(castType.equals("double")||castType.equals("d")){

						callablestatement.setDouble(i,Double.parseDouble(get0(value)));

					}else if(castType.equals("float")||castType.equals("f")){

						callablestatement.setFloat(i,Float.parseFloat(get0(value)));

					}else if(castType.equals("out")||castType.equals("o")){

						callablestatement.registerOutParameter(i,OracleTypes.CURSOR);
						// The index is recorded so that the cursor can be read back after
						// execution.
						outCursor.add(i);
						
					}

				}	
				
				callablestatement.execute();
				
				oraclestatment = (OracleCallableStatement)callablestatement;
				// Cursors are returned in the order of their OUT positions, with one array slot
				// per cursor.
				resultset = new ResultSet[outCursor.size()];
				
				for(int n=0;n<outCursor.size();n++)
					resultset[n] = oraclestatment.getCursor(outCursor.get(n));

			}
			

		}catch(NullPointerException e){
			debugLog(logger, "#sqlDataBase ===> "+e);
		}
		
		return resultset;
		
	}
}
