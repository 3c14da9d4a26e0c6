/*
 * Builds SQL text from report data sets and runs it against one SQLite connection shared by every
 * instance. Construction opens that connection once, at the pdfPath property plus "valmeto.db".
 * init turns each data-set row into a SELECT of quoted literals joined by UNION ALL, wraps the
 * rows in a template with [SELECTALL], [WHERE], [GROUPBY] and [ORDERBY] placeholders, and stores
 * it under a key. result fills the placeholders and executes the query, and list, map and find
 * copy rows into string maps and close the result set. initList stores the rows as a list of maps
 * instead of SQL.
 */
package com.report.db;

import com.activeintra.manager.AIScriptManager;
import com.activeintra.util.uds.JSONSetHandler;
import com.activeintra.util.uds.XMLSetHandler;
import com.valmeto.common.sys.CommConfig;
import com.valmeto.common.sys.CommControl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class VData extends CommControl{
	
	private Logger logger;
	/**
	 * Per-key entries: a StringBuffer of SQL from init, or a List of row maps from initList. It is
	 * created by the first init call, and a later call with the same key replaces the entry.
	 */
	private Map<String, Object> vDataMapSqlBuff = null;

	private static final String SQLITE_JDBC = "org.sqlite.JDBC";
	private static final String SQLITE_CONNECTION = "jdbc:sqlite:";
	/**
	 * Static, so the first instance to open the connection fixes the path; log() also derives its
	 * file name from it.
	 */
	private static String sqliteDbPath = "";
	/**
	 * Shared by all instances; close() sets it to null so the next constructor opens it again.
	 */
	private static Connection vDataConnection;
	
	/**
	 * ResultSet 옵션
	 * TYPE1: TYPE_FORWARD_ONLY, CONCUR_READ_ONLY
	 * TYPE2: TYPE_SCROLL_INSENSITIVE
	 * TYPE3: TYPE_SCROLL_SENSITIVE
	 */
	private static int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
	private static int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
	
	public VData(){
		this.initLogger("VData");
		logger = super.commLog;
		this.initSqliteConfig(null);
	}
	
	public VData(Object reportObject){
		this.initLogger("VData");
		logger = super.commLog;
		this.initSqliteConfig(reportObject);
	}
	
	private void initSqliteConfig(Object reportObject){
		
		//외부에서 전달되서 초기화를하기 때문에 기존의 생성된 커넥션 존재시 재사용으로 함.
		if(vDataConnection != null){
			// An existing connection is reused, so the reportObject passed later has no effect on
			// the path.
			return;
		}
		
		if(reportObject != null){
			if(reportObject instanceof PageContext){
				Properties coProp = null;
				if(super.commProperties == null){
					CommConfig cCon = new CommConfig((PageContext) reportObject);
					coProp = cCon.initProperties();
				}else{
					coProp = super.commProperties;
				}
				if(coProp != null){
					// No separator is inserted, so pdfPath must end with one: "/data/pdf/" gives
					// "/data/pdf/valmeto.db".
					sqliteDbPath = new StringBuilder(super.getB(coProp.getProperty("pdfPath"))).append("valmeto.db").toString();
				}
			}
		}else{
			if(AIScriptManager.aiProps != null){
				sqliteDbPath = new StringBuilder(super.getB(AIScriptManager.aiProps.getProperties("pdfPath"))).append("valmeto.db").toString();
			}
		}
		
		super.debugLog(logger, new StringBuilder("initSqliteConfig ===> ").append(sqliteDbPath).toString());
		
		try {
			// A driver loading failure is only logged, and the connection attempt still runs.
			Class.forName(SQLITE_JDBC);
		} catch (Exception e) {
			super.debugLog(logger, "initSqliteConfig", e);
		}
		
		try {
			// If this fails the connection stays null, so the next constructor tries again, and
			// result logs the failure and returns null.
			vDataConnection = DriverManager.getConnection(String.format("%s%s", SQLITE_CONNECTION, sqliteDbPath));
		} catch (Exception e) {
			super.debugLog(logger, "initSqliteConfig", e);
		}
	}

	public void init(String key, Object dataList){
		
		if(dataList == null){
			return;
		}
		
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append("SELECT [SELECTALL] FROM (\r\n");
		sqlBuff.append("");
		sqlBuff.append("\r\n) VIP_TABLE\r\nWHERE [WHERE]\r\n[GROUPBY]\r\n[ORDERBY]");
		
		if(vDataMapSqlBuff == null){
			vDataMapSqlBuff = new HashMap<String, Object>();
		}
		
		super.debugLog(logger, new StringBuilder("init ===> ").append(sqlBuff.toString()).toString() );
		
		//리스트를 적제한다.
		vDataMapSqlBuff.put(key, sqlBuff);
	}
	
	/**
	 * 리스트 초기화
	 * @param key
	 * @param headerList
	 * @param dataList
	 */
	public void init(String key, String headerList, Object dataList){
		
		if(dataList == null){
			return;
		}
		
		// Example: header "A,B" with rows (x,y) and (p,q) gives "SELECT "x" AS A, "y" AS B UNION
		// ALL" and then "SELECT "p" AS A, "q" AS B" inside the VIP_TABLE wrapper.
		StringBuffer sqlBuff = new StringBuffer();
		List<String> nodeArr = new ArrayList<String>();
		sqlBuff.append("SELECT [SELECTALL] FROM (\r\n");
		
		boolean isRun = false;
		
		// A PreparedStatement adds no rows, so it falls through to the empty query below.
		if(dataList instanceof PreparedStatement){
		}else{
			if(!headerList.equals("")){
				String[] hList = headerList.split(",");
				// Rewinds first so rows already read by earlier code are not skipped, and rewinds
				// again afterwards so other readers start from the first row.
				this.beforeFirst(dataList);
				while(this.next(dataList)){
					if(isRun){
						sqlBuff.append(" UNION ALL\r\n");
					}
					sqlBuff.append("\tSELECT ");
					// Columns are matched by position: header i takes field i+1, fields past the
					// header count are ignored, and trimmed names are used unquoted as aliases.
					for (int i = 0; i < hList.length; i++) {
						nodeArr.add(String.format("\"%s\" AS %s", this.escapeSqlText(this.getField(dataList, (i + 1))), hList[i].trim()));
					}
					sqlBuff.append(String.join(", ", nodeArr));
					nodeArr.clear();
					isRun = true;
				}
				
				this.beforeFirst(dataList);
			}else{
				super.debugLog(logger, "헤더가 정의 되지 않았습니다.");
			}
		}
		sqlBuff.append("\r\n) VIP_TABLE\r\nWHERE [WHERE]\r\n[GROUPBY]\r\n[ORDERBY]");
		
		// With no rows, the SQL becomes a one-column query whose WHERE removes its only row, so it
		// runs and returns nothing; it holds none of the placeholders, so result leaves it
		// unchanged.
		if(!isRun){
			sqlBuff.setLength(0);
			sqlBuff.append("SELECT * FROM (\r\n");
			sqlBuff.append("\tSELECT '' AS NONE\r\n");
			sqlBuff.append(") VIP_TABLE WHERE NONE != ''");
		}
		
		if(vDataMapSqlBuff == null){
			vDataMapSqlBuff = new HashMap<String, Object>();
		}
		
		super.debugLog(logger, new StringBuilder("init[KEY] ===> ").append(key).toString() );
		super.debugLog(logger, new StringBuilder("init[COL] ===> ").append(headerList).toString() );
		super.debugLog(logger, new StringBuilder("init[SQL] ===> ").append(sqlBuff.toString()).toString() );
		
		//리스트를 적제한다.
		vDataMapSqlBuff.put(key, sqlBuff);
	}
	
	/**
	 * 큰따옴표 문자열 리터럴에 넣을 값의 따옴표를 이스케이프한다.
	 * @param value
	 * @return
	 */
	private String escapeSqlText(String value){
		// Doubles inner quotes, so a"b becomes "a""b" in the literal; null passes through and
		// String.format then writes the text "null".
		return value == null ? null : value.replace("\"", "\"\"");
	}
	
	/**
	 * 리스트 초기화 MAP
	 * @param key
	 * @param headerList
	 * @param dataList
	 */
	public void initList(String key, String headerList, Object dataList){
		
		// Same row walk as init, but each row is kept as a map from trimmed header name to field
		// text.
		if(dataList == null){
			return;
		}
		
		List<Map<String, String>> nodeArr = new ArrayList<Map<String, String>>();
		Map<String, String> nodeMap = new HashMap<String, String>();
		if(dataList instanceof PreparedStatement){
		}else{
			if(!headerList.equals("")){
				String[] hList = headerList.split(",");
				this.beforeFirst(dataList);
				while(this.next(dataList)){
					for (int i = 0; i < hList.length; i++) {
						nodeMap.put(hList[i].trim(), this.getField(dataList, (i + 1)));
					}
					// Copied because nodeMap is reused and cleared for every row; a repeated
					// header name keeps only the later column.
					nodeArr.add(new HashMap<String, String>(nodeMap));
					nodeMap.clear();
				}
				
				this.beforeFirst(dataList);
			}else{
				super.debugLog(logger, "헤더가 정의 되지 않았습니다.");
			}
		}
		
		if(vDataMapSqlBuff == null){
			vDataMapSqlBuff = new HashMap<String, Object>();
		}
		
		super.debugLog(logger, new StringBuilder("init[KEY] ===> ").append(key).toString() );
		super.debugLog(logger, new StringBuilder("init[COL] ===> ").append(headerList).toString() );
		super.debugLog(logger, new StringBuilder("init[LIST] ===> ").append(nodeArr.toString()).toString() );
		
		//리스트를 적제한다.
		vDataMapSqlBuff.put(key, nodeArr);
	}
	
	/**
	 * 커서 헤더로 이동
	 * @param udsSetHandler
	 */
	private void beforeFirst(Object udsSetHandler){
		// Any other type is left as it is.
		if(udsSetHandler instanceof XMLSetHandler){
			((XMLSetHandler) udsSetHandler).beforeFirst();
		}else if(udsSetHandler instanceof JSONSetHandler){
			((JSONSetHandler) udsSetHandler).beforeFirst();
		}else if(udsSetHandler instanceof com.valmeto.common.uds.DataSet){
			((com.valmeto.common.uds.DataSet) udsSetHandler).beforeFirst();
		}
	}
	
	/**
	 * 커서 다음
	 * @param udsSetHandler
	 * @return
	 */
	private boolean next(Object udsSetHandler){
		// An unknown type returns false, so the row loops add nothing.
		if(udsSetHandler instanceof XMLSetHandler){
			return ((XMLSetHandler) udsSetHandler).next();
		}else if(udsSetHandler instanceof JSONSetHandler){
			return ((JSONSetHandler) udsSetHandler).next();
		}else if(udsSetHandler instanceof com.valmeto.common.uds.DataSet){
			return ((com.valmeto.common.uds.DataSet) udsSetHandler).next();
		}
		return false;
	}
	
	/**
	 * 필드 정보 가져오기
	 * @param udsSetHandler
	 * @param fieldIndex
	 * @return
	 */
	private String getField(Object udsSetHandler, int fieldIndex){
		if(udsSetHandler instanceof XMLSetHandler){
			return ((XMLSetHandler)udsSetHandler).getField(fieldIndex);
		}else if(udsSetHandler instanceof JSONSetHandler){
			return ((JSONSetHandler)udsSetHandler).getField(fieldIndex);
		}else if(udsSetHandler instanceof com.valmeto.common.uds.DataSet){
			return ((com.valmeto.common.uds.DataSet)udsSetHandler).getField(fieldIndex);
		}
		return "";
	}
	
	/**
	 * A null or blank value puts falseVal in place of the placeholder; otherwise GROUPBY and
	 * ORDERBY values get their keyword, so orderby "A DESC" becomes "ORDER BY A DESC".
	 */
	private String sqlreplace(String sqlBuff, String where, String repVal, String falseVal){
		
		if(where == null){
			return super.getCommRA(sqlBuff, repVal, falseVal);
		}
		
		if(where.trim().equals("")){
			return super.getCommRA(sqlBuff, repVal, falseVal);
		}
		
		if(repVal.indexOf("GROUPBY") != -1){
			where = new StringBuilder("GROUP BY ").append(where).toString();
		}
		if(repVal.indexOf("ORDERBY") != -1){
			where = new StringBuilder("ORDER BY ").append(where).toString();
		}
		
		return super.getCommRA(sqlBuff, repVal, where);
	}
	
	/**
	 * 테이블 옵션
	 * @param type
	 * @param concurrency
	 */
	public void resultType(String type, String concurrency){
		
		// "TYPE1" or an unknown type keeps the previous static value and does not reset it to
		// forward-only.
		if(!type.equals("")){
			if(type.equals("TYPE2")){
				resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
			}else if(type.equals("TYPE3")){
				resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
			}
		}
		
		// Any non-empty text selects CONCUR_UPDATABLE, and nothing here sets it back to read-only.
		if(concurrency != null && !concurrency.equals("")){
			resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;
		}
	}
	
	public VResult sql(String key){
		// An unknown key gives a VResult that wraps null.
		return new VResult(vDataMapSqlBuff.get(key));
	}

	/**
	 * Returns null when the key has no SQL, when the SQL is empty, or after any exception, which
	 * is only logged.
	 */
	public ResultSet result(String key, String find, String where, String groupby, String orderby) throws SQLException{
		try {
			PreparedStatement vPreparedStatement = null;

			StringBuffer sqlData = (StringBuffer) vDataMapSqlBuff.get(key);
			if(sqlData == null || sqlData.length() == 0){
				return null;
			}
			String runSqlString = sqlData.toString();
			
			// The defaults keep the SQL valid: "*" selects every column, and "1 = 1" leaves WHERE
			// with a condition that is always true.
			runSqlString = this.sqlreplace(runSqlString, find, "[SELECTALL]", "*");
			runSqlString = this.sqlreplace(runSqlString, where, "[WHERE]", "1 = 1");
			runSqlString = this.sqlreplace(runSqlString, groupby, "[GROUPBY]", "");
			runSqlString = this.sqlreplace(runSqlString, orderby, "[ORDERBY]", "");
			
			super.debugLog(logger, new StringBuilder("result[KEY] ===> ").append(key).toString());
			super.debugLog(logger, new StringBuilder("result[SQL] ===> ").append(runSqlString).toString());
			
			vPreparedStatement = vDataConnection.prepareStatement(runSqlString, resultSetType, resultSetConcurrency);
			// Closing the returned ResultSet also closes its statement, so callers only need to
			// close the ResultSet.
			vPreparedStatement.closeOnCompletion();
			return vPreparedStatement.executeQuery();
			
		} catch (Exception e) {
			super.debugLog(logger, "result", e);
		}
		return null;
	}
	
	public List<Map<String, String>> list(String key, String find, String where, String groupby, String orderby) throws SQLException{
		ResultSet rs = this.result(key, find, where, groupby, orderby);
		
		List<Map<String, String>> rsList = new ArrayList<Map<String,String>>();
		// A null ResultSet gives an empty list.
		while(rs != null && rs.next()){
			rsList.add(this.resultMap(rs));
		}
		this.close(rs);
		return rsList;
	}
	
	public Map<String, String> map(String key, String find, String where, String groupby, String orderby) throws SQLException{
		ResultSet rs = this.result(key, find, where, groupby, orderby);
		
		Map<String, String> rsMap = new HashMap<String, String>();
		
		// Only the first row is read; with no rows the result is an empty map.
		if(rs != null && rs.next()){
			rsMap = this.resultMap(rs);
		}
		this.close(rs);
		return rsMap;
	}
	
	public String find(String key, String find, String where, String groupby, String orderby) throws SQLException{
		ResultSet rs = this.result(key, find, where, groupby, orderby);
		
		String v_out = "";
		
		if(rs != null && rs.next()){
			// The find text is both the select list and the lookup key, so "A" selects column A
			// and reads the value stored under "A".
			v_out = super.getB(this.resultMap(rs).get(find));
		}
		this.close(rs);
		return v_out;
	}
	
	public Map<String, String> resultMap(ResultSet rs)throws SQLException{
		
		Map<String, String> rsMap = new HashMap<String, String>();
		if(rs != null){
			ResultSetMetaData rsMetaData = rs.getMetaData();
			// JDBC columns are 1-based; a repeated column name keeps the later value.
			for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
				String key = super.getB(rsMetaData.getColumnName(i + 1));
				String value = super.getB(rs.getString(i + 1));
				rsMap.put(key, value);
			}
			return rsMap;
		}
		return rsMap;
	}
	
	public void log(){
		// Writes this logger's buffered text next to the database, so "/data/pdf/valmeto.db" gives
		// "/data/pdf/valmeto.log"; replace changes every ".db" in the path.
		String data = super.commFileLog.get(logger.getName()).toString();
		super.getCommSave(sqliteDbPath.replace(".db", ".log"), data);
	}

	/**
	 * Closes the connection shared by every instance; if close throws, the error is ignored and
	 * the reference stays set.
	 */
	public void close(){
		if(vDataConnection != null){
			try {
				vDataConnection.close();
				vDataConnection = null;
			} catch (Exception e) {
			}
		}
	}
	
	public void close(ResultSet rs){
		if(rs != null){
			try {
				rs.close();
			} catch (Exception e) {
			}
		}
	}
}
