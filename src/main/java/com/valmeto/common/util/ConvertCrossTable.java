/*
 * Builds and lays out a cross-tab report through the AIScriptManager and AICrossTable given to the
 * constructor. setCrossData parses a JSON config into a string map and, when a PreparedStatement
 * is held, runs it, reading every row and, on the first row, rewriting the COL, ROW and VAL config
 * entries by column position. tableView has the manager split the cross table into pieces, stacks
 * them down the page and starts a new page when a piece would pass the bottom limit, returning the
 * final positions. searchTableMap and setCrossTable turn value columns into percentages against
 * search columns found in the column header, and insertTable adds header columns counted from the
 * right.
 */
package com.valmeto.common.util;

import com.activeintra.manager.AICellObj;
import com.activeintra.manager.AICrossTable;
import com.activeintra.manager.AIScriptManager;
import com.activeintra.manager.AITable;
import com.activeintra.manager.HeaderParam;
import com.valmeto.common.sys.CommControl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class ConvertCrossTable  extends CommControl {
	private AIScriptManager manager = null;
	private AICrossTable crossTable = null;
	private PreparedStatement preparedStatement = null;
	/**
	 * Rebuilt on every setCrossData call; keys come from the JSON object and values pass through
	 * getB.
	 */
	private Map<String,String> convertCrossConfigMap;
	/**
	 * Created fresh by setCrossTable() at the start of each tableView call; holds the seven
	 * position and page entries that tableView returns.
	 */
	private Map<String,Integer> convertCrossNumMap;
	
	public ConvertCrossTable(AIScriptManager manager, AICrossTable crossTable) {
		this.manager = manager;
		this.crossTable = crossTable;
	}
	
	/**
	 * Without a statement argument this runs only the query kept from an earlier two-argument
	 * call, if any.
	 */
	public void setCrossData(String infos) throws Exception {
		JSONObject jsoninfo = jsonString(infos);

		if (setInfoData(jsoninfo)) {
			setCrossService();
		}
	}
	
	public void setCrossData(PreparedStatement preparedStatement, String infos) throws Exception {
		this.preparedStatement = preparedStatement;
		JSONObject jsoninfo = jsonString(infos);

		if (setInfoData(jsoninfo)) {
			setCrossService();
		}
	}
	
	/**
	 * An empty map results from a null object; both branches return true, so setCrossService
	 * always follows.
	 */
	private boolean setInfoData(JSONObject jsoninfo) {
		convertCrossConfigMap = new HashMap<String,String>();
		if (jsoninfo != null) { 
			for (Object key: jsoninfo.keySet()) {
				convertCrossConfigMap.put(String.valueOf(key),getB(jsoninfo.get(key)));
			}
			return true;
		}
		return true;
	}
	
	private void setCrossService() throws Exception {
		// Without a statement only the config map is updated.
		if (preparedStatement == null)  return;
		
		ResultSet resultSet = null;
		try{
			resultSet = preparedStatement.executeQuery();
			List<Object> cross = new ArrayList<Object>();

			ResultSetMetaData metadata = resultSet.getMetaData();
			
			// Stays true only while the first row is read, so the config rewrite below happens
			// once per query.
			boolean runNext = true;
			while (resultSet.next()) {
				List<Object> row = new ArrayList<Object>();
				Object keyName,keyValue;
				
				for (int i = 1; i <= metadata.getColumnCount(); i++) {
					keyName = metadata.getColumnName(i);
					// Only a column whose type name is exactly "int" is read as a long; every
					// other column is read as a string.
					if (metadata.getColumnTypeName(i).equals("int")) keyValue = resultSet.getLong(i);
					else keyValue = resultSet.getString(i);
					
					row.add(keyValue);
					
					// On the first row, replace column names in the COL/ROW/VAL config with their column indexes
					if (runNext) {
						// COL is tested first, then ROW, then VAL, so a name matched in COL is not
						// looked up in the others. For column 3 named "DEPT", getCommRA gets the
						// pattern "DEPT/|/DEPT|DEPT" and the replacement "3/|/3|3".
						if (convertCrossConfigMap.get("COL").indexOf("/"+keyName.toString()) != -1
								|| convertCrossConfigMap.get("COL").indexOf(keyName.toString()+"/") != -1
								|| convertCrossConfigMap.get("COL").indexOf(keyName.toString()) != -1) {
														
							convertCrossConfigMap.put("COL", 
									getCommRA(getB(convertCrossConfigMap.get("COL")),keyName.toString()+"/|/"+keyName.toString()+"|"+keyName.toString(),i+"/|/"+i+"|"+i)
							);
						}else if (convertCrossConfigMap.get("ROW").indexOf(keyName.toString()) != -1
								|| convertCrossConfigMap.get("ROW").indexOf(keyName.toString()+"/") != -1
								|| convertCrossConfigMap.get("ROW").indexOf(keyName.toString()) != -1) {
							
							convertCrossConfigMap.put("ROW", 
									getCommRA(getB(convertCrossConfigMap.get("ROW")),keyName.toString()+"/|/"+keyName.toString()+"|"+keyName.toString(),i+"/|/"+i+"|"+i)
							);
						}else if (convertCrossConfigMap.get("VAL").indexOf(keyName.toString()) != -1
								|| convertCrossConfigMap.get("VAL").indexOf(keyName.toString()+"/") != -1
								|| convertCrossConfigMap.get("VAL").indexOf(keyName.toString()) != -1) {
							
							convertCrossConfigMap.put("VAL", 
									getCommRA(getB(convertCrossConfigMap.get("VAL")),keyName.toString()+"/|/"+keyName.toString()+"|"+keyName.toString(),i+"/|/"+i+"|"+i)
							);
						}
					}
				}
				
				cross.add(row);
				runNext = false;
			}
		}catch(Exception e){
			// Failures are printed and passed on to the caller of setCrossData.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Resets all seven entries to zero in a new map.
	 */
	private void setCrossTable(){
		convertCrossNumMap = new HashMap<String,Integer>();
		convertCrossNumMap.put("nXStartPos", 0);
		convertCrossNumMap.put("nXCurPos"  , 0);
		convertCrossNumMap.put("nXEndPos"  , 0);
		convertCrossNumMap.put("nYStartPos", 0);
		convertCrossNumMap.put("nYCurPos"  , 0);
		convertCrossNumMap.put("nYEndPos"  , 0);
		convertCrossNumMap.put("nPageNum"  , 0);
	}

	public Map<String,Integer> tableView(int nXStartPos, int nXCurPos, int nXEndPos, int nYStartPos, int nYCurPos, int nYEndPos, int nPageNum) throws Exception{

		if (crossTable != null) {
			setCrossTable();
			// The height is measured from the current cursor, so it is the space left on this
			// page; with nYCurPos 100 and nYEndPos 800 the manager gets 700.
			List<List<AITable>> listTable = manager.completeTable((nXEndPos - nXStartPos), (nYEndPos - nYCurPos), crossTable);
			
			convertCrossNumMap.put("nXStartPos", nXStartPos);
			convertCrossNumMap.put("nXCurPos", nXCurPos);
			convertCrossNumMap.put("nXEndPos", nXEndPos);
			convertCrossNumMap.put("nYStartPos", nYStartPos);
			convertCrossNumMap.put("nYCurPos", nYCurPos);
			convertCrossNumMap.put("nYEndPos", nYEndPos);		
			convertCrossNumMap.put("nPageNum", nPageNum);
			
			for (List<AITable> rowTable:listTable){
				for (AITable sTable: rowTable) {
					// The test adds the piece's bottom before it is moved. With the cursor at 700,
					// a bottom of 150 gives 850, above 800, so pageSkip sends the cursor back to
					// nYStartPos and writes the next page number.
					if (isPageSkip(nYCurPos+sTable.getBottom(), nYEndPos)){
						pageSkip(convertCrossNumMap.get("nXStartPos"),convertCrossNumMap.get("nXCurPos"),convertCrossNumMap.get("nYStartPos"),convertCrossNumMap.get("nYCurPos"),convertCrossNumMap.get("nPageNum"));
						nYCurPos = convertCrossNumMap.get("nYCurPos");
					}
					// Every piece goes to nXStartPos; only the Y cursor advances.
					sTable.move(convertCrossNumMap.get("nXStartPos"), nYCurPos);
					manager.addTable(sTable);
					// The cursor moves below each table, and the returned map carries it.
					nYCurPos = sTable.getBottom();
					convertCrossNumMap.put("nYCurPos", nYCurPos);
				}
			}
		}

		// When crossTable is null, the field is returned unchanged, which is null before any
		// successful call.
		return convertCrossNumMap;
	}

	/**
	 * The position is counted from the right end of the chosen header: with 10 columns and
	 * colIndex 2, the column goes in at 8. Only the column header (1) gets a title, in its row 0;
	 * other headerIdx values do nothing.
	 */
	public void insertTable(int headerIdx, int colIndex, String headTitle) {		
		AICellObj aiCellObj = null;
		
		if (1 == headerIdx) {
			crossTable.insertCol(1, (crossTable.getColSize(1)-colIndex), false);
			aiCellObj = crossTable.getCell(1,0, (crossTable.getColSize(1)-colIndex), true);
			aiCellObj.setValue(headTitle);
		} else if (0 == headerIdx) {
			crossTable.insertCol(0, (crossTable.getColSize(0)-colIndex), false);			
		} else if (2 == headerIdx) {
			crossTable.insertCol(2, (crossTable.getColSize(2)-colIndex), false);			
		}
	}

	/**
	 * Searches the column header for KEY at level COL_IDX. For each match, it collects that value
	 * column, row by row, and totals the numeric cells whose row header at SKIP_IDX is not SKIP.
	 * Each result map is keyed by its column index. Any exception is printed, and the partly
	 * filled map is still returned.
	 */
	public Map<Integer, Object> searchTableMap( String infos ) {

		Map<Integer, Object> searchTableMap = new HashMap<Integer, Object> ();

		try {
			JSONObject jsoninfo = jsonString(infos);

			// headerIdx 0 : Row Header, 1 : Column Header, 2 : Category
			List<Integer> searchIndex = crossTable.searchHeader(1, new HeaderParam(
					Integer.parseInt(get0(jsoninfo.get("COL_IDX"))), getB(jsoninfo.get("KEY"))));

			if ( !searchIndex.isEmpty()) {

				String skipName = getB(jsoninfo.get("SKIP"));

				Map<String,Object> colValueMap = null;
				List<Object> colValueList = null;
				
				double crossTotalSum = 0;
				double crossTotalCnt = 0;
				int searchIdx;
				AICellObj aiCellObj = null;
				AICellObj aiCellRowHeader = null;
				int valueRowSize;

				for (int i=0; i < searchIndex.size(); i++) {
					colValueMap = new HashMap<String, Object>();
					colValueList = new ArrayList<Object>();
					crossTotalSum = 0;
					crossTotalCnt = 0;

					searchIdx = searchIndex.get(i);

					valueRowSize = crossTable.getRowSize(3);

					for (int rowIndex=0; rowIndex < valueRowSize; rowIndex++) {

						aiCellObj = crossTable.getCell(3, rowIndex, searchIdx, false);
						aiCellRowHeader = crossTable.getCell(0, rowIndex, Integer.parseInt(get0(jsoninfo.get("SKIP_IDX"))), false);
						
						// Missing and non-numeric cells both record 0.0, so the list always has
						// one entry per value row.
						if (aiCellObj == null) {
							colValueList.add(0.0);
						} else {
							
							Object value = aiCellObj.getValue();
							
							if (value instanceof Number) {
								
								colValueList.add( value );
								
								if (aiCellRowHeader != null ) {

									if ( ! skipName.equals( aiCellRowHeader.getValue()) ) {
										crossTotalSum += Double.parseDouble(get0(value));
										crossTotalCnt++;
									}
								}								
							} else {
								colValueList.add(0.0);
							}

						}
					}

					colValueMap.put("SKIP", jsoninfo.get("SKIP"));
					colValueMap.put("SKIP_IDX", jsoninfo.get("SKIP_IDX"));
					colValueMap.put("TOTAL_AMT", crossTotalSum );
					colValueMap.put("TOTAL_CNT", crossTotalCnt );
					// With no counted cells this is 0.0/0.0, which gives NaN.
					colValueMap.put("TOTAL_AVG", (crossTotalSum/crossTotalCnt) );
					colValueMap.put("SEARCH_IDX", searchIdx);
					colValueMap.put("SEARCH_VAL", colValueList);
					colValueMap.put("TABLE_ROW", valueRowSize);
					searchTableMap.put(searchIdx, colValueMap);
				}

				// This loop covers the width of the COL_IDX header level.
				int valueColSize = crossTable.getColSize(Integer.parseInt(get0(jsoninfo.get("COL_IDX"))));
				
				int searchIdx2=0;				
				Map<String,Object> colValueMap2 = new HashMap<String, Object>();
				aiCellObj = null;
				
				colValueList = new ArrayList<Object>();
				
				for (int i=0; i < valueColSize; i++) {
					
					valueRowSize = crossTable.getRowSize(3);
					
					// Columns to the left of the current search column are divided by it row by
					// row. For example, 30 against 120 becomes "25.00". When i reaches the search
					// column, that column is skipped and the next search column is used. Columns
					// after the last search column keep their values.
					if ( searchIdx2 < searchIndex.size() && searchIndex.get(searchIdx2) > i ) {
						
						// The raw values saved for the current search column serve as the divisors
						// for this column.
						colValueMap2 = (HashMap<String, Object>)searchTableMap.get(searchIndex.get(searchIdx2));
						colValueList = (ArrayList<Object>)colValueMap2.get("SEARCH_VAL");
						
						for (int rowIndex=0; rowIndex < valueRowSize; rowIndex++) {
							
							System.out.println("i = " + i + " / rowIdx = " + rowIndex);
							
							AICellObj valueCell = crossTable.getCell(3, rowIndex, i, false);
							
							if (valueCell != null) {
								
								double inData = Double.parseDouble(get0(valueCell.getValue()));
								double outData = Double.parseDouble(get0(colValueList.get(rowIndex)));
								
								// Zero or negative values on either side leave the cell unchanged.
								if (inData > 0 && outData > 0) {
									valueCell.setValue(String.format("%.2f",(inData/outData)*100));
								}
							}	
						}
					} else {
						searchIdx2++;
					}
				}
				
				//Remove Table Col
				for (int i=searchIndex.size()-1; i>=0; i--) {
					// Walking the list from its end means that, if indexes are ascending, earlier
					// removals do not shift the ones still to remove.
					crossTable.removeCol(Integer.parseInt(get0(jsoninfo.get("COL_IDX"))), searchIndex.get(i));
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return searchTableMap;
	}

	/**
	 * Reads the TABLE_ROW, SEARCH_VAL and TOTAL_AMT keys, as held in each per-column map that
	 * searchTableMap builds. The target column is counted from the right of the column header. A
	 * row value of 30 against a total of 120 becomes "25.00%".
	 */
	public void setCrossTable( int colIndex ,  Map<Integer, Object> searchTableMap) {
		int searchIdx = crossTable.getColSize(1) - colIndex;
		
		int valueRowSize = (int)searchTableMap.get("TABLE_ROW");
		List<Object> searchVal = (List<Object>)searchTableMap.get("SEARCH_VAL");

		for (int rowIndex=0; rowIndex < valueRowSize; rowIndex++) {
			AICellObj valueCell = crossTable.getCell(3, rowIndex, searchIdx, false);
			if (valueCell != null) {
				valueCell.setValue( String.format("%.2f", ( (Double.parseDouble(get0(searchVal.get(rowIndex))) / (double)searchTableMap.get("TOTAL_AMT"))*100) ) + "%" );
			}
		}
	}
	
	/**
	 * Only the start positions and page number are used: the cursor returns to the top-left start,
	 * and the page count rises by one before the page script is written.
	 */
	private void pageSkip(int nXStartPos, int nXCurPos, int nYStartPos, int nYCurPos, int nPageNum) throws Exception{
		convertCrossNumMap.put("nXCurPos", nXStartPos);
		convertCrossNumMap.put("nYCurPos", nYStartPos);
		convertCrossNumMap.put("nPageNum", nPageNum + 1 );
		pageWrite(nPageNum + 1 );
	}
	
	/**
	 * A position exactly equal to the end still fits.
	 */
	private boolean isPageSkip(int nTestPos , int nYEndPos){
		if(nTestPos > nYEndPos)
			return true;
		else
			return false;
	}
	
	/**
	 * Sends a Page/number script command to the manager with the new page number as text.
	 */
	private void pageWrite(int pageNum) throws Exception{
		manager.scriptWrite("Page", "number", Integer.toString( pageNum ), true);
	}
	 
	/**
	 * Returns the same table object held since construction, including any inserted or removed
	 * columns.
	 */
	public AICrossTable setFieldData() throws Exception {
		return crossTable;
	}
}
