/*
 * Gathers report data from stored procedures, prepared queries, JSON parameters or HTTP responses,
 * and turns it into XML or JSON text. The commService* methods fill shared state: database and
 * parameter sources build dataSet, a map of row lists keyed with suffixes such as "_procedure",
 * "_query" and "_param", while the HTTP and buffer paths fill httpDataSet and httpDataList. The
 * getComm* methods then read that state, and fetched text takes precedence over dataSet; non-empty
 * output can also be written to a file under the pdfPath property. The fields infoData, mapParam,
 * queryData and the HTTP options are read by the service methods, so they must be set before the
 * matching call.
 */
package com.alnolio.common.uds;

import com.activeintra.manager.AIScriptManager;
import com.alnolio.common.AISetConn;
import com.valmeto.common.uds.CommUdsParser;
import com.valmeto.common.sys.CommControl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspWriter;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Relies on CommControl for the logging helpers, getB, getCommRA, getCommClose, getCommSave,
 * getControlCookie and the request, page context and properties fields used throughout.
 */
public class CommUserSet extends CommControl {
	
	/**
	 * When null, commServiceProcedure uses mapParam's "connNm" entry instead, and with neither it
	 * uses AISetConn's default connection.
	 */
	protected String connNm = null; //데이타베이스 커넥션명
	/**
	 * Null or empty sends URL-encoded key=value pairs built by commHttpParamDef; a value of "MAP"
	 * sends the XML map built by commHttpParamMap.
	 */
	protected String paramType = null; //파라메터 타입 : MAP or Default
	/**
	 * Null or empty is turned into "GET" by defaultmap; only "POST" writes the parameters into the
	 * request body.
	 */
	protected String methodType = null; //GET(Default) or POST
	protected String charsetType = null; //UTF-8(Default)
	protected String httpurl = null; //httpPath
	
	/**
	 * Only the "save" and "name" entries are read, by createServerSave.
	 */
	protected Map<String, String> udsParams = null;
	/**
	 * Passed whole to UdsOracle and UdsDbsql; its "connNm" entry also selects the database
	 * connection.
	 */
	protected Map<String, String> mapParam = null; //아웃 파라메타 매핑
	/**
	 * Source of procedure names, JSON parameters, HTTP parameters and options; the keys "XML",
	 * "JSON" and "tableInfo" carry options and are left out of HTTP parameters.
	 */
	protected Map<String, String> infoData = null; //UDS속성정보
	/**
	 * Values are either lists of row maps or plain strings; initXmlSet and initJsonSet serialize
	 * it.
	 */
	protected Map<String, Object> dataSet = null; //데이타셋
	/**
	 * Each key found in output text is passed to getCommRA together with its mapped value, in the
	 * map's iteration order.
	 */
	protected Map<String, String> dataFilter = null; //RowData Replace 필터
	
	/**
	 * Executed one by one by commServiceQuery; each key names its result list.
	 */
	protected Map<String, PreparedStatement> queryData = null; //프리프래어스테이먼트
	private Logger logger = null;
	
	private CommUdsParser udsParser = null; //XML 파서
	private CommUdsBuffParser udsBuffParser = null; //버퍼 파서
	
	/**
	 * Stays null until a buffer or customize parse produces a list; getCommXmlList returns it as
	 * soon as it is non-null.
	 */
	private List<String> httpDataList = null;
	/**
	 * The empty string means nothing was fetched; the getters compare it with "", so it has to
	 * stay non-null.
	 */
	private String httpDataSet = ""; //스트링데이타셋
	/**
	 * Decides whether initXmlSet writes the XML declaration; jsonToXml sets it to false when
	 * printing to a JspWriter and it stays false for later calls.
	 */
	private boolean xmlflag = true;
	/**
	 * Fields stay null until a subclass or caller assigns them.
	 */
	protected CommUserSet() {
		
	}

	/**
	 * Runs each procedure named in infoData on one connection and stores every returned result set
	 * in dataSet as a list of column-name-to-string row maps. Failures are logged rather than
	 * thrown, and the connection is closed in the finally block.
	 */
	protected void commServiceProcedure() throws SQLException  {
		initLogger("commServiceProcedure");
		
		AISetConn setConn = null;
		Connection connection = null;
		CallableStatement callablestatement = null;
		ResultSetMetaData resultSetMetaData = null;

		try {
			logger = commLog;
			setConn = new AISetConn();
			// The explicit connNm field wins, then mapParam's "connNm", then the default; mapParam
			// must be non-null when connNm is null, or the outer catch ends the call.
			if(connNm == null) {
				if(mapParam.get("connNm") == null) {
					connection = setConn.getConn();
				} else {
					connection = setConn.getConn(getB(mapParam.get("connNm")));
				}
			} else {
				connection = setConn.getConn(connNm);
			}
			if(connection != null) {
				if(infoData != null) {
				
					// dataSet is replaced only when a connection and infoData exist; otherwise the
					// previous dataSet is kept.
					Set<String> mapSet = infoData.keySet();
					dataSet = new HashMap<String, Object>();
					
					for(String proinfo : mapSet) {
						ResultSet[] resultset = null; //결과셋
						
						// The driver name chooses the Oracle helper for any driver whose name
						// contains "Oracle" and UdsDbsql for every other driver.
						if(connection.getMetaData().getDriverName().indexOf("Oracle") != -1) {

							try {
								debugLog(logger, "#call oracle");
								UdsOracle oracle = new UdsOracle(mapParam, infoData.get(proinfo), logger);
								resultset = oracle.sqlDataBase(connection, resultset, callablestatement);
								oracle = null;
							} catch(NullPointerException e) {
								// resultset stays null after this, so nothing is stored for this
								// procedure key.
								debugLog(logger, "#commServiceProcedure ===> "+ e);
							}

						} else {

							try {
								debugLog(logger, "#call dbsql");
								UdsDbsql dbsql = new UdsDbsql(mapParam, infoData.get(proinfo), logger);
								resultset = dbsql.sqlDataBase(connection, resultset, callablestatement);
								dbsql = null;
							} catch(NullPointerException e) {
								debugLog(logger, "#commServiceProcedure ===> "+ e);
							}

						}

						Map<String, String> column = null;
						List<Map<String, String>> rowdata = null;

						if(resultset != null) {
							rowdata = new ArrayList<Map<String, String>>();

							// Key naming example: procedure key "emp" returning three result sets
							// stores "emp_procedure", "emp1_procedure" and "emp2_procedure".
							for(int set=0; set<resultset.length; set++) {
								try {
									resultSetMetaData = resultset[set].getMetaData();
									while(resultset[set].next()) {
										column = new HashMap<String, String>();

										for(int col=0; col<resultSetMetaData.getColumnCount(); col++) {
											// Columns sharing a name collide in the HashMap, so
											// the later column's value replaces the earlier one.
											String key = getB(resultSetMetaData.getColumnName(col + 1));
											String value = getB(resultset[set].getString(col + 1));
											column.put(key, value);
										}
										
										// A copy is added because the same column map is cleared
										// and reused for the next row.
										rowdata.add(new HashMap<String, String>(column));
										column.clear();
									}
									
									if(set > 0) {
										// Copying before rowdata.clear() keeps the stored list
										// intact while the working list is reused for the next
										// result set.
										dataSet.put(proinfo+set+"_procedure", new ArrayList<Map<String, String>>(rowdata));
									} else {
										dataSet.put(proinfo+"_procedure", new ArrayList<Map<String, String>>(rowdata));
									}
									rowdata.clear();
								} finally {
									// Each result set is closed even if reading its rows throws,
									// before the next index is processed.
									getCommClose(null, resultset[set], callablestatement, null, null);
								}
							}
						}
						rowdata = null;
						column = null;
						resultset = null;
					}
				}
			}
		} catch (Exception e) {
			debugLog(logger, "#commServiceProcedure ===> "+ e);
		} finally {
			getCommClose(connection, null, callablestatement, null, null);
			resultSetMetaData = null;
		}
	}

	/**
	 * Executes every prepared statement in queryData and stores each result as "<name>_query", a
	 * list of column-name-to-string row maps.
	 */
	protected void commServiceQuery() throws SQLException {
		initLogger("commServiceQuery");
		
		String queryNm = null;
		// dataSet is reset even when queryData is null, leaving an empty map.
		dataSet = new HashMap<String, Object>();
		ResultSet resultSet = null;
		
		if(queryData != null) {

			try {
				logger = commLog;
				ResultSetMetaData resultSetMetaData = null;
				Map<String, String> column = null;
				List<Map<String, String>> rowdata = null;
				Iterator<String> iterator = queryData.keySet().iterator();
				
				while(iterator.hasNext()) {
					queryNm = iterator.next();

					try {
						// A new list for each query means rows read before a failure are dropped
						// with that query rather than carried into the next.
						rowdata = new ArrayList<Map<String, String>>();
						resultSet = queryData.get(queryNm).executeQuery();
						if(resultSet != null) {
							resultSetMetaData = resultSet.getMetaData();
							while(resultSet.next()) {
								column = new HashMap<String, String>();
								
								for(int col=0; col<resultSetMetaData.getColumnCount(); col++) {
									String key = getB(resultSetMetaData.getColumnName(col + 1));
									String value = getB(resultSet.getString(col + 1));
									column.put(key, value);
								}

								rowdata.add(new HashMap<String, String>(column));
								column.clear();
							}
							dataSet.put(queryNm+"_query", new ArrayList<Map<String, String>>(rowdata));
							rowdata.clear();
						}

					} catch (Exception e) {
						//실패한 쿼리는 건너뜀
						continue;
					} finally {
						getCommClose(null, resultSet, null, null, null);
					}
				}
				
				rowdata = null;
				column = null;
				resultSetMetaData = null;
				
			} catch (Exception e) {
				debugLog(logger, "#commServiceQuery ===> "+ e);
				if(queryData != null) {
					// Only an error outside the per-query handling reaches here, and then every
					// prepared statement is dropped from queryData.
					queryData.clear();
				}
			}
		}
	}

	/**
	 * Turns each infoData value that holds a JSON object into one row list under "<key>_param",
	 * and gathers the rest into a single row under "ststic". Example:
	 * {"emp":"{\"list\":[{\"id\":1},{\"id\":2}]}","mode":"A"} gives emp_param = [{id=1},{id=2}]
	 * and ststic = [{mode=A}].
	 */
	protected void commServiceParameter() {
		initLogger("commServiceParameter");
		dataSet = new HashMap<String, Object>();
		
		if(infoData != null) {
			Map<String, String> ststicMap = new HashMap<String, String>();
			try {
				logger = commLog;
				JSONParser jsonParser = new JSONParser();
				Iterator<String> outJsonKey = infoData.keySet().iterator();
				
				while(outJsonKey.hasNext()) {
					List<Object> mainList = new ArrayList<Object>(); //최종 데이타셋 리스트
					
					String mainKey = outJsonKey.next();
					String mainValue = getB(infoData.get(mainKey));
					try {
						
						// A value that is not a JSON object, or whose members are not objects or
						// arrays, throws here or at a cast below and is routed to ststicMap.
						JSONObject jsonObject = (JSONObject) jsonParser.parse(mainValue);
						Iterator<?> jsonKeys = jsonObject.keySet().iterator();
						
						while(jsonKeys.hasNext()) {
							Map<String, String> multiMap = new HashMap<String, String>(); //다중 데이타셋
							Object jsonnodename = jsonKeys.next();
							
							// An array member adds one row per element; an object member adds a
							// single row; rows from all members of one key go into the same list.
							if(jsonObject.get(jsonnodename.toString()) instanceof JSONArray) {
								
								JSONArray rowInfoArray = (JSONArray) jsonObject.get(jsonnodename.toString());
								for(int i=0; i<rowInfoArray.size(); i++) {
									JSONObject rowObject = (JSONObject) rowInfoArray.get(i);
									Iterator<?> jsonList = rowObject.keySet().iterator();
									
									while(jsonList.hasNext()) {
										Object jsonNode = jsonList.next();
										multiMap.put(jsonNode.toString(), getB(rowObject.get(jsonNode.toString())));
									}
									mainList.add(new HashMap<String, String>(multiMap));
									multiMap.clear();
								}
								
							} else {
								
								JSONObject rowObject = (JSONObject) jsonObject.get(jsonnodename.toString());
								Iterator<?> jsonList = rowObject.keySet().iterator();
								
								while(jsonList.hasNext()) {
									Object jsonNode = jsonList.next();
									multiMap.put(jsonNode.toString(), getB(rowObject.get(jsonNode.toString())));
								}
								mainList.add(new HashMap<String, String>(multiMap));
								multiMap.clear();
							}
						}
						// Because the put happens after the loop, a key that fails part-way stores
						// nothing in "_param" and only appears in "ststic".
						dataSet.put(mainKey+"_param", new ArrayList<Object>(mainList));
						mainList.clear();
						
					} catch (Exception e) {
						ststicMap.put(mainKey, mainValue);
					}
				}
				
				if(ststicMap.size() > 0 ) {
					List<Object> staticList = new ArrayList<Object>(); 
					staticList.add(new HashMap<String, String>(ststicMap));
					ststicMap.clear();
					// All non-JSON values share one row, so "ststic" always holds a one-element
					// list when present.
					dataSet.put("ststic", new ArrayList<Object>(staticList));
					staticList.clear();
					staticList = null;
				}
				jsonParser = null;

			} catch (Exception e) {
				debugLog(logger, "#commServiceParameter ===> "+ e);
			}

		}
	}

	/**
	 * Parses an XML text with CommUdsParser in its Websquare mode and replaces dataSet with the
	 * parser's map. The text comes from infoData's "xmlSet" or, when that is empty, from a fetch
	 * of httpurl.
	 */
	protected void commServiceWebsquare() {
		initLogger("commServiceWebsquare");
		
		logger = commLog;
		if(infoData != null) {
			
			String xmlSet = getB(infoData.get("xmlSet"));
			if(xmlSet.equals("")) {
				// The presence of "XML" or "JSON" only picks the content type of the fetch; with
				// neither key and no xmlSet, the method returns without touching dataSet.
				if(infoData.get("XML") != null) {
					xmlSet = commServiceHttp("xml");
				} else if(infoData.get("JSON") != null) {
					xmlSet = commServiceHttp("json");
				}				
			}
			
			try {
				if(xmlSet.equals("")) {
					return;
				} else {

					JSONParser jsonParser = new JSONParser();
					JSONObject jsonObject = (JSONObject) jsonParser.parse(getB(infoData.get("tableInfo")));
					Map<String, String> jsonMap = new HashMap<String, String>();
					
					String attrType = getB(jsonObject.get("attrType"));
					String valueNode = getB(jsonObject.get("valueNode"));
					// baseNode may list several node names separated by "/": "rows/row" yields the
					// map {rows=rows, row=row}.
					String[] baseNodes = getB(jsonObject.get("baseNode")).split("/"); //여러개 Node정보 입력시
					for(int i=0; i<baseNodes.length; i++) {
						jsonMap.put(baseNodes[i], baseNodes[i]);
					}
					
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// Turns off external general and parameter entities, so the parser does not
					// load them.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					
					if(jsonMap != null && jsonMap.size() != 0) {
						
						try {

							udsParser = new CommUdsParser();
							udsParser.setWebsquare(jsonMap, attrType, valueNode);
							SAXParser saxParser = factory.newSAXParser();
							// The text is re-encoded as UTF-8 bytes whatever charsetType was used
							// to read it.
							saxParser.parse(new ByteArrayInputStream(xmlSet.getBytes("UTF-8")), udsParser);
							// If parsing throws, dataSet keeps its earlier value and the error is
							// only logged.
							dataSet = udsParser.getMapData();
							
						} catch (Exception e) {
							debugLog(logger, "#CommUdsParser ===> "+ e);
						}
					}
				}

			} catch (Exception e) {
				debugLog(logger, "#commServiceWebsquare ===> "+ e);
			}
		}
		
	}
	
	/**
	 * Fetches the URL held in infoData's "XML" entry, or else its "JSON" entry, into httpDataSet;
	 * infoData must be non-null because this call has no try block.
	 */
	protected void commServieceCustomize() {
		initLogger("commServieceCustomize");
		
		logger = commLog;
		if(infoData.get("XML") != null) {
			commServiceHttp(getB(infoData.get("XML")), "xml");
		} else if(infoData.get("JSON") != null) {
			commServiceHttp(getB(infoData.get("JSON")), "json");
		}

	}

	/**
	 * Fetches httpurl with an XML content type and stores the body in httpDataSet.
	 */
	protected void commServiceHttp() {
		initLogger("commServiceHttp");
		
		commServiceHttp(httpurl, "xml");
	}
	
	/**
	 * Fetches the "XML" URL and, when a body arrives, reshapes it with CommUdsBuffParser: the
	 * result replaces httpDataSet or fills httpDataList depending on rootNode.
	 */
	protected void commServiceWebbuffer()  {
		initLogger("commServiceWebbuffer");
		logger = commLog;
		
		if(infoData.get("XML") != null) {
			
			commServiceHttp(getB(infoData.get("XML")), "xml");
			if(!httpDataSet.equals("")) {

				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					
					//내부에 정의한 주요 Node정보
					String jsonOption = getB(infoData.get("tableInfo"));
					Map<String, String> nodeInfo = new HashMap<String, String>();
					// Defaults used when tableInfo is empty or lacks a member; only members
					// present in tableInfo override them.
					nodeInfo.put("rootNode", "none");
					nodeInfo.put("listNode", "none");
					nodeInfo.put("topNode", "Y|Y");
					//defalut 값 적용 
					
					if(!jsonOption.equals("")) {
						
						JSONParser jsonParser = new JSONParser();
						JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonOption);
						
						if(jsonObject.get("rootNode") != null) {
							nodeInfo.put("rootNode", getB(jsonObject.get("rootNode")));
						}
						if(jsonObject.get("listNode") != null) {
							nodeInfo.put("listNode", getB(jsonObject.get("listNode")));
						}
						if(jsonObject.get("topNode") != null) {
							nodeInfo.put("topNode", getB(jsonObject.get("topNode")));
						}
					}
					
					udsBuffParser = new CommUdsBuffParser();
					udsBuffParser.setWebbuffer(nodeInfo);
					
					SAXParser saxParser = factory.newSAXParser();
					saxParser.parse(new ByteArrayInputStream(httpDataSet.getBytes("UTF-8")), udsBuffParser);
					
					// With rootNode "none" the parser's single string replaces httpDataSet;
					// otherwise httpDataList gets the list and httpDataSet keeps the raw body.
					if(nodeInfo.get("rootNode").equals("none")) {
						httpDataSet = udsBuffParser.udsBuffStr();
					} else {
						httpDataList = udsBuffParser.udsBuffArray();
					}
					
				} catch (Exception e) {
					debugLog(logger, "#CommUdsParser ===> "+ e);
				}
			}
			
		}
		
	}
	
	/**
	 * Uses infoData's entry under key directly as httpDataSet instead of fetching it, then applies
	 * every dataFilter replacement to it.
	 */
	protected void commServieceCustomize(String key) {
		initLogger("commServieceCustomize");
		
		try {
			logger = commLog;
			
			httpDataSet = getB(infoData.get(key));
			//html매핑정보
			infoData.put("tableInfo", "{\"baseNode\":\"\",\"attrType\":\"\",\"valueNode\":\"\"}");

			System.out.println("========================================================");
			System.out.println("httpDataSet : "+ httpDataSet);
			//dataFilter 필터링 부분
			if(dataFilter != null) {
				Iterator<String> fileterKey = dataFilter.keySet().iterator();
				while(fileterKey.hasNext()) {
					String filterNode = fileterKey.next();
					// Replacements apply in sequence, each to the result of the previous one.
					httpDataSet = getCommRA(httpDataSet, filterNode, getB(dataFilter.get(filterNode)));
				}
			}
			System.out.println("========================================================");
			System.out.println("httpDataSet : "+ httpDataSet);

			errorLog(logger, httpDataSet);			
		} catch (Exception e) {
			debugLog(logger, "#commServieceCustomize ===> "+ e);
		}
	}
	
	/**
	 * Performs one HTTP request for httpUrl and stores the body in httpDataSet; on any failure the
	 * error is logged and httpDataSet keeps its previous value.
	 */
	private void commServiceHttp(String httpUrl, String httpType) {
		StringBuffer xmlRead = null;
		HttpURLConnection httpUrlConn = null;
		InputStreamReader inputReader = null;
		BufferedReader buffReader = null;

		try {
			// Must run first: methodType and charsetType are dereferenced below and would be null
			// without their defaults.
			defaultmap();
			
			String serverUrl = commHttpdefUrl(httpUrl);
			debugLog(logger, "#serverUrl ===> "+ serverUrl);
			
			String parameter = "";
			// Any paramType other than empty or exactly "MAP" leaves the parameter string empty.
			if(paramType == null || paramType.equals("")) {
				parameter = this.commHttpParamDef();
			} else {
				if(paramType.equals("MAP")) {
					parameter = this.commHttpParamMap();
				}
			}
			
			// For GET, parameters are appended only when the URL has no query yet: "/svc" becomes
			// "/svc?a=1&", while "/svc?x=1" is sent unchanged without them.
			if(methodType.equals("GET") && serverUrl.indexOf("?") == -1) {
				serverUrl = serverUrl + "?" + parameter;
			}
			
			httpUrlConn = (HttpURLConnection) new URL(serverUrl).openConnection();
			httpUrlConn.setRequestMethod(methodType);			
			// With httpType "xml" and the default charset the header reads "application/xml;
			// charset=UTF-8".
			httpUrlConn.setRequestProperty("Content-Type", "application/"+ httpType +"; charset="+charsetType);
			
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setDoInput(true);
			
			// The cookie text built from the incoming request is forwarded so the target sees the
			// same session; a blank result sends no Cookie header.
			String sessionStr = getControlCookie(commHttpRequest);
			if (!sessionStr.trim().equals("")) {
				httpUrlConn.setRequestProperty("Cookie", sessionStr);
			}
			
			debugLog(logger, "#parameter ===> "+ parameter);
			if(methodType.equals("POST")) {
				PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(httpUrlConn.getOutputStream(), charsetType));
				printWriter.write(parameter);
				printWriter.flush();
			}

			xmlRead = new StringBuffer("");
			// Any status other than 200 is logged and turned into an IOException so the body is
			// never read.
			int resultCode = httpUrlConn.getResponseCode();
			if(resultCode == HttpURLConnection.HTTP_OK) {
				inputReader = new InputStreamReader(httpUrlConn.getInputStream(), charsetType);
				buffReader = new BufferedReader(inputReader);
			} else {
				debugLog(logger, getControlResultCode(resultCode));
				throw new IOException();
			}

			String strDmy = "";
			// Blank lines are dropped and the rest are joined without separators, so "a", "", "b"
			// becomes "ab".
			while( (strDmy = buffReader.readLine()) != null) {
				if(!strDmy.equals("")) {
					xmlRead.append(strDmy);
				}
			}
			// Reached only on success, so a failed request never overwrites httpDataSet with
			// partial text.
			httpDataSet = xmlRead.toString();
		} catch (Exception e) {
			debugLog(logger, "#commServiceHttp ===> "+ e);
		} finally {
			// Each close is wrapped separately so one failure does not stop the reader or the
			// connection from being released.
			try {
				if (buffReader != null) {
					buffReader.close();
				}
			} catch (IOException ex) {
			}

			try {
				if (inputReader != null) {
					inputReader.close();
				}
			} catch (IOException ie) {
			}

			try {
				if (httpUrlConn != null) {
					httpUrlConn.disconnect();
				}
			} catch (Exception ex3) {
			}
		}

	}

	/**
	 * Same request flow as the two-argument version but always targets httpurl and returns the
	 * body instead of storing it.
	 */
	private String commServiceHttp(String httpType) {
		StringBuffer xmlRead = new StringBuffer("");
		HttpURLConnection httpUrlConn = null;
		InputStreamReader inputReader = null;
		BufferedReader buffReader = null;
		
		try {
			
			defaultmap();
			
			String serverUrl = commHttpdefUrl(httpurl);
			debugLog(logger, "#serverUrl ===> "+ serverUrl);
			
			String parameter = "";
			if(paramType == null || paramType.equals("")) {
				parameter = this.commHttpParamDef();
			} else {
				// Unlike the other overload this matches any paramType containing "MAP", for
				// example "XMLMAP".
				if(paramType.indexOf("MAP") != -1) {
					parameter = this.commHttpParamMap();
				}
			}
			
			if(methodType.equals("GET") && serverUrl.indexOf("?") == -1) {
				serverUrl = serverUrl + "?" + parameter;
			}

			httpUrlConn = (HttpURLConnection) new URL(serverUrl).openConnection();
			httpUrlConn.setRequestMethod(methodType);
			httpUrlConn.setRequestProperty("Content-Type", "application/"+ httpType +"; charset="+charsetType);
			
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setDoInput(true);
			
			String sessionStr = getControlCookie(commHttpRequest);
			if (!sessionStr.trim().equals("")) {
				httpUrlConn.setRequestProperty("Cookie", sessionStr);
			}
			debugLog(logger, "#parameter ===> "+ parameter);
			
			if(methodType.equals("POST")) {
				PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(httpUrlConn.getOutputStream(), charsetType));
				printWriter.write(parameter);
				printWriter.flush();
			}
			
			int resultCode = httpUrlConn.getResponseCode();
			if(resultCode == HttpURLConnection.HTTP_OK) {
				inputReader = new InputStreamReader(httpUrlConn.getInputStream(), charsetType);
				buffReader = new BufferedReader(inputReader);
			} else {
				debugLog(logger, getControlResultCode(resultCode));
				throw new IOException();
			}

			String strDmy = "";
			while( (strDmy = buffReader.readLine()) != null) {
				if(!strDmy.equals("")) {
					xmlRead.append(strDmy);
				}
			}
		} catch (Exception e) {
			debugLog(logger, "#commServiceHttp ===> "+ e);			
		} finally {
			try {
				if (buffReader != null) {
					buffReader.close();
				}
			} catch (IOException ex) {
			}

			try {
				if (inputReader != null) {
					inputReader.close();
				}
			} catch (IOException ie) {
			}

			try {
				if (httpUrlConn != null) {
					httpUrlConn.disconnect();
				}
			} catch (Exception ex3) {
			}
		}

		// The buffer is created before the try, so a failed request returns "" rather than null.
		return xmlRead.toString();
	}

	private String commHttpdefUrl(String httpUrl) {
		if (httpUrl.indexOf("http://") != -1 || httpUrl.indexOf("https://") != -1) {
			return httpUrl;
		} else {
			StringBuffer serverUrl = new StringBuffer();
			String protocol = commHttpRequest.getRequestURL().toString();
			
			serverUrl.append((protocol.indexOf("http://")) != -1 ? "http://" : "https://");

			ServletContext context = commPageContext.getServletContext();
			
			// For localhost requests the server name and port from the request are used; otherwise
			// the local interface name and port that received the request.
			if(commHttpRequest.getServerName().indexOf("localhost") != -1) {
				serverUrl
				.append(commHttpRequest.getServerName())
				.append(":")
				.append(commHttpRequest.getServerPort());
			} else {
				serverUrl
				.append(commHttpRequest.getLocalName())
				.append(":")
				.append(commHttpRequest.getLocalPort());
			}
			serverUrl.append(context.getContextPath());
			serverUrl.append(httpUrl);
			context = null;
			
			return serverUrl.toString();
		}
	}
	
	/**
	 * Builds "key=value&" for each infoData entry except the option keys, URL-encoding both sides
	 * in charsetType. Example: {a="1 2", XML="u"} gives "a=1+2&", keeping the trailing ampersand;
	 * null infoData gives "".
	 */
	private String commHttpParamDef() throws UnsupportedEncodingException {
		StringBuffer parameter = new StringBuffer();
		if(infoData != null) {
			String paramValue = "@KEY=@VALUE&";
			
			Set<String> infoParam = infoData.keySet();
			for(String param : infoParam) {
				if(!param.equals("XML") && !param.equals("JSON") && !param.equals("tableInfo")) {
					parameter.append(getCommRA(paramValue, "@KEY|@VALUE", URLEncoder.encode(param, charsetType) +"|"+ URLEncoder.encode(getB(infoData.get(param)), charsetType)));
				}
			}
		} else {
			parameter.append("");
		}
		
		return parameter.toString();
	}

	/**
	 * Builds an XML map with one element per non-option entry, escaping &, < and > in values but
	 * not in keys. Example: {a="x<y"} gives "<map><a>x&lt;y</a></map>".
	 */
	private String commHttpParamMap() {
		StringBuffer parameter = new StringBuffer();
		if(infoData != null) {
			String paramValue = "<@KEY>@VALUE</@KEY>";
			
			Set<String> infoParam = infoData.keySet();
			parameter.append("<map>");
			for(String param : infoParam) {
				if(!param.equals("XML") && !param.equals("JSON") && !param.equals("tableInfo")) {
					parameter.append(getCommRA(paramValue, "@KEY|@VALUE", param +"|"+ getCommRA(getB(infoData.get(param)), "&|<|>", "&amp;|&lt;|&gt;")));
				}
			}
			parameter.append("</map>");
		} else {
			parameter.append("");
		}
		return parameter.toString();
	}

	/**
	 * Serializes dataSet into a <root> document with one element per key. Example:
	 * {emp_query=[{id=7}]} gives <root>, <emp_query>, <row>, <id><![CDATA[7]]></id>, </row>,
	 * </emp_query>, </root> on tab-indented lines ending in CRLF.
	 */
	private String initXmlSet() throws Exception {
		
		StringBuffer xmlStream = new StringBuffer();
		String[] setNode = {"\t<@NODE>" +"\r\n"
							,"\t</@NODE>" +"\r\n"}; //메인 노드
		String mainNode = "\t<@NODE><![CDATA[@DATA]]></@NODE>" +"\r\n";
		String subNode = "\t\t<row><![CDATA[@DATA]]></row>" +"\r\n";
		
		if(xmlflag) {
			xmlStream.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +"\r\n");
		}
		xmlStream.append("<root>" +"\r\n");
		
		if(dataSet != null) {
			try {
				for(Map.Entry<String, Object> dataMap : dataSet.entrySet()) {
					
					if(dataMap.getValue() instanceof List) {
						xmlStream.append(getCommRA(setNode[0], "@NODE", getB(dataMap.getKey())));

						for(Object dataList : (List<?>) dataMap.getValue()) {
							// Map entries become nested <row> blocks; any other element is written
							// as a CDATA row from its toString without the data filter.
							if(dataList instanceof Map) {
								xmlStream.append("\t\t<row>" +"\r\n");
								xmlStream.append(subXmlRows(dataList, ""));
								xmlStream.append("\t\t</row>" +"\r\n");
							} else {
								xmlStream.append(getCommRA(subNode, "@DATA", dataList.toString()));
							}
						}
						xmlStream.append(getCommRA(setNode[1], "@NODE", getB(dataMap.getKey())));
						
					} else {
						// Plain string values, such as those from jsonToXml, become a single CDATA
						// element after filtering.
						String dataValue = getDataFilter(getB(dataMap.getValue()));
						xmlStream.append(getCommRA(mainNode, "@NODE|@DATA", getB(dataMap.getKey()) +"|"+ dataValue));
					}
				}
			} catch (Exception e) {
				// A failure part-way keeps what was already written, and the document is still
				// closed with </root>.
				debugLog(logger, "#initXmlSet ===> "+ e);
			}
		}
		
		xmlStream.append("</root>");
		return xmlStream.toString();
	}
	
	/**
	 * Writes one row map as tab-indented CDATA elements; list values open an element holding one
	 * <row> per item, recursing with two more tabs of depth for each level.
	 */
	private String subXmlRows(Object rowmap, String depth) {
		String[] subNode = {depth +"\t\t\t<@NODE>" +"\r\n"
							, depth +"\t\t\t</@NODE>" +"\r\n"};
		String[] xmlNode = {depth +"\t\t\t<@NODE><![CDATA[@DATA]]></@NODE>" +"\r\n"
							, depth +"\t\t\t\t\t<@NODE><![CDATA[@DATA]]></@NODE>" +"\r\n"};
		
		StringBuffer xmlStream = new StringBuffer();
		for(Map.Entry<String, Object> dataMap : ((Map<String, Object>) rowmap).entrySet()) {
			
			if(dataMap.getValue() instanceof List) {
				
				xmlStream.append(getCommRA(subNode[0], "@NODE", getB(dataMap.getKey())));
				for(Object dataList : (List<?>) dataMap.getValue()) {
					xmlStream.append(depth).append("\t\t\t\t<row>" +"\r\n");
					// Each item of a nested list must be a Map, or the cast throws and
					// initXmlSet's catch stops the serialization.
					xmlStream.append(subXmlRows(dataList, depth+"\t\t"));
					xmlStream.append(depth).append("\t\t\t\t</row>" +"\r\n");
				}
				xmlStream.append(getCommRA(subNode[1], "@NODE", getB(dataMap.getKey())));
				
			} else {
				String dataValue = getDataFilter(getB(dataMap.getValue()));
				xmlStream.append(getCommRA(xmlNode[0], "@NODE|@DATA", getB(dataMap.getKey()) +"|"+ dataValue));
			}
		}
		
		return xmlStream.toString();
	}
	
	/**
	 * Serializes dataSet as a JSON object of arrays. Every value must be a list of row maps; a
	 * plain string value throws, and the object built up to that point is returned.
	 */
	private String initJsonSet() throws Exception {
		
		//변수설정부
		JSONObject jsonStream = new JSONObject();
		
		if(dataSet != null) {
			try {
				for(Map.Entry<String, Object> mpEntry : dataSet.entrySet()) {
					//데이타 리스트
					JSONArray jsonList = new JSONArray();
					//데이타부분
					for(Object dataList : (List<?>) mpEntry.getValue()) {
						jsonList.add(subJsonRows(dataList));
					} //Json Field
					
					jsonStream.put(getB(mpEntry.getKey()), jsonList);
				}
			} catch (Exception e) {
				debugLog(logger, "#initJsonSet ===> "+ e);
			}
		}
		
		return jsonStream.toJSONString();
	}
	
	/**
	 * Converts a row map to a JSONObject, recursing into list values; leaf values are stored as
	 * the filtered String from getB, so the output carries them as JSON strings.
	 */
	private Object subJsonRows(Object rowmap) {
		JSONObject jsonObject = new JSONObject();
		
		for(Map.Entry<String, Object> dataMapEntry : ((Map<String, Object>) rowmap).entrySet()) {

			if(dataMapEntry.getValue() instanceof List) {
				
				JSONArray jsonList = new JSONArray();
				for(Object dataList : (List<?>) dataMapEntry.getValue()) {
					jsonList.add(subJsonRows(dataList));
				}
				jsonObject.put(getB(dataMapEntry.getKey()), jsonList);
				
			} else {
				String dataValue = getDataFilter(getB(dataMapEntry.getValue()));
				jsonObject.put(getB(dataMapEntry.getKey()), dataValue);
			}
		}
		
		return jsonObject;
	}
	
	/**
	 * Rebuilds dataSet from the JSON text held under "JSON_framework" and serializes it as XML,
	 * printing to out when given and returning the text otherwise.
	 */
	private Object jsonToXml(JspWriter out) throws Exception {
		initLogger("jsonToXml");
		String makeXml = "";
		try {
			
			logger = commLog;
			if(dataSet != null) {
	
				String jsonData = getB(dataSet.get("JSON_framework"));
				debugLog(logger, "#jsonData ===> "+ jsonData);			

				if(!jsonData.equals("")) {
					
					// The old entries, including "JSON_framework" itself, are removed only once
					// the text is known to be non-empty; a parse failure after this leaves dataSet
					// empty.
					dataSet.clear();
					JSONParser parser = new JSONParser();
					JSONObject jsonobject = (JSONObject) parser.parse(jsonData);

					Iterator<?> iterator = jsonobject.keySet().iterator();
					while(iterator.hasNext()) {
						
						Object key = iterator.next();
						Object jsongroup  = jsonobject.get(key);
						List<Object> jsonList = new ArrayList<Object>();
						
						Map<String, Object> jsonMap = new HashMap<String, Object>();
						
						// A top-level object becomes a one-row list, matching the list shape
						// initXmlSet expects.
						if(jsongroup instanceof JSONObject) { //DataList형태
							
							jsonMap = this.subJsonObject(key, (JSONObject)jsongroup);
							jsonList.add(new HashMap<String, Object>(jsonMap));
							dataSet.put(key.toString(), new ArrayList<Object>(jsonList));
							
							jsonMap.clear();
							jsonList.clear();
							
						} else if(jsongroup instanceof ArrayList) {

							dataSet.put(key.toString(), new ArrayList<Object>(this.subJsonArray(key, (JSONArray)jsongroup)));
							
						} else {
							dataSet.put(key.toString(), jsongroup.toString());
						}
					}
				}
			}

			// Output for a JspWriter omits the XML declaration; the field keeps that setting
			// afterwards.
			xmlflag = out == null ? xmlflag : false;
			makeXml = initXmlSet();
			
		} catch (Exception e) {
			debugLog(logger, "#jsonToXml ===> "+ e);

		} finally {

			// Printing happens in finally, so after a failure out still receives whatever text was
			// produced, possibly empty; the return value is then "".
			if(out != null) {
				out.print(makeXml);
				makeXml = "";
			}
		}
		
		return makeXml;
	}
	
	/**
	 * Copies one JSON object into a map: array members are converted recursively into lists of
	 * maps, every other member is stored as the string from getB, nested objects included.
	 */
	private Map<String, Object> subJsonObject(Object key, JSONObject jsonobject) {

		//선언부
		List<Object> jsonList = new ArrayList<Object>();
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		
		//Json부분
		Iterator<?> jsonIterator = jsonobject.keySet().iterator();
		while(jsonIterator.hasNext()) {
			
			Object nodename = jsonIterator.next();
			if(jsonobject.get(nodename) instanceof ArrayList) {
				
				jsonList = this.subJsonArray(nodename, (JSONArray)jsonobject.get(nodename));
				jsonMap.put(nodename.toString(), new ArrayList<Object>(jsonList));
				jsonList.clear();
				
			} else {
				jsonMap.put(nodename.toString(), getB(jsonobject.get(nodename)));
			}
			
		}
		
		return jsonMap;
	}

	/**
	 * Each element must be a JSONObject; every element becomes one map in the returned list.
	 */
	private List<Object> subJsonArray(Object key, JSONArray jsonarray) {

		List<Object> jsonList = new ArrayList<Object>();
		Map<String, Object> jsonMap = new HashMap<String, Object>();

		for(Object list : jsonarray) {
			jsonMap = this.subJsonObject(key, (JSONObject)list);
			jsonList.add(new HashMap<String, Object>(jsonMap));
			jsonMap.clear();
		}

		return jsonList;
	}
	
	/**
	 * Reshapes httpDataSet with CommUdsParser in customize mode using tableInfo's rootNode,
	 * listNode and attrType. It returns true when there is nothing to do or parsing succeeds, and
	 * false when parsing throws.
	 */
	private boolean initHttpXmlSet() throws Exception {
		if(!httpDataSet.equals("")) {

			// Without tableInfo the fetched text is used as is.
			if(getB(infoData.get("tableInfo")).equals("")) {
				return true;
			} else {
			
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonObject = (JSONObject) jsonParser.parse(getB(infoData.get("tableInfo")));
				Map<String, String> jsonMap = new HashMap<String, String>();
				
				String rootNode = getB(jsonObject.get("rootNode"));
				String listNode = getB(jsonObject.get("listNode")); 
				String attrType = getB(jsonObject.get("attrType")); 
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
				
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

					// "inType" set to "BUFF" is passed in the node map given to the parser.
					jsonMap.put("inType", "BUFF"); //버퍼파서
					udsParser = new CommUdsParser(); //XML 파서
					udsParser.setCustomize(jsonMap, attrType, rootNode, listNode);
					SAXParser saxParser = factory.newSAXParser();
					saxParser.parse(new ByteArrayInputStream(httpDataSet.getBytes("UTF-8")), udsParser);
					
					// Both results replace the previous fetched text and list.
					httpDataSet = udsParser.getBuffData();
					httpDataList = udsParser.getBuffDataList();
					if(httpDataList.size() > 0) {
						//데이타 기록
						String addXml = getB(udsParser.getBuffSave());
						List<String> dataList = new ArrayList<String>();
						
						if(!addXml.equals("")) {
							
							// The saved fragment has its listNode tags given empty replacements,
							// and the result is inserted right after the opening listNode tag of
							// every list entry.
							addXml = getCommRA(addXml, "<"+ listNode +">|</"+ listNode +">", "|");
							for(String defXml : httpDataList) {
								dataList.add(getCommRA(defXml, "<"+ listNode +">", "<"+ listNode +">"+ addXml));
							}
							
							httpDataList.clear();
							httpDataList = dataList;
							
						}
					}	

				} catch (Exception e) {
					debugLog(logger, "#initHttpXmlSet ===> "+ e);
					// false makes getCommXmlCheck return "" and getCommXmlList return null.
					return false;
				}
				
				return true;
			}
		}
		return true;
	}
	
	private boolean initHttpJsonSet() throws Exception {
		
		if(!httpDataSet.equals("")) {
		}
		return true;
	}
	
	/**
	 * Writes output to pdfPath plus udsParams "name" (or "xmlTemp") plus the type extension, but
	 * only when udsParams "save" is "true". Example: pdfPath "/data/pdf/", name "rep" and type
	 * "xml" give "/data/pdf/rep.xml".
	 */
	private void createServerSave(String type, String xmlData) {
		if(udsParams != null) {
			if(getB(udsParams.get("save")).equals("true")) {
				StringBuffer saveInfo = new StringBuffer();
				// commProperties is used when present; otherwise the pdfPath comes from
				// AIScriptManager's properties.
				if(commProperties != null) {
					saveInfo.append(getB(commProperties.getProperty("pdfPath")));
				} else {
					saveInfo.append(getB(AIScriptManager.aiProps.getProperties("pdfPath")));
				}
				String basePath = saveInfo.toString();
				if(!getB(udsParams.get("name")).equals("")) {
					saveInfo.append(getB(udsParams.get("name")));
				} else {
					saveInfo.append("xmlTemp");
				}
				saveInfo.append(".").append(type);
				// A name such as "../x" makes the path resolve outside the base folder, so nothing
				// is written.
				if(!isInsideFolder(basePath, saveInfo.toString())) {
					debugLog(logger, "#createServerSave ===> invalid file name");
					return;
				}
				getCommSave(saveInfo.toString(), xmlData);
			}
		}
	}
	
	/**
	 * Checks that filePath's canonical form lies under the folder implied by basePath. Example:
	 * base "/data/pdf/" and file "/data/pdf/../x.xml" resolve to "/data/x.xml", which lacks the
	 * prefix "/data/pdf/", so the result is false; any exception also gives false.
	 */
	private boolean isInsideFolder(String basePath, String filePath) {
		try {
			File base;
			if(basePath.equals("") || basePath.endsWith("/") || basePath.endsWith("\\")) {
				base = new File(basePath.equals("") ? "." : basePath);
			} else {
				// A base without a trailing separator names a file prefix, so its parent folder is
				// the limit: "/data/pdf" allows anything under "/data".
				base = new File(basePath).getAbsoluteFile().getParentFile();
			}
			String baseCanon = base.getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/pdfX" from passing the prefix
			// test for "/data/pdf".
			if(!baseCanon.endsWith(File.separator)) {
				baseCanon = baseCanon + File.separator;
			}
			return new File(filePath).getCanonicalPath().startsWith(baseCanon);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Fills in GET and UTF-8 only when unset; the fields keep these values for later requests.
	 */
	private void defaultmap() {
		if(methodType == null || methodType.equals("")) {
			methodType = "GET";
		}
		if(charsetType == null || charsetType.equals("")) {
			charsetType = "UTF-8";
		}
	}
	
	/**
	 * Applies every dataFilter pair in iteration order, each to the previous result; with no
	 * filter the text comes back unchanged.
	 */
	private String getDataFilter(String data) {
		if(dataFilter != null) {
			Iterator<String> iterator = dataFilter.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				data = getCommRA(data, key, getB(dataFilter.get(key)));
			}
		} 
		return data;
	}
	
	/**
	 * Returns the XML output and saves it only when it is non-empty.
	 */
	protected String getCommXml() throws Exception {
		String xmlData = this.getCommXmlCheck();
		if(!xmlData.equals("")) {
			createServerSave("xml", xmlData);
		}
		
		return xmlData;
	}
	
	/**
	 * Fetched text wins over dataSet; with neither, the result is "".
	 */
	private String getCommXmlCheck() throws Exception {
		if(!httpDataSet.equals("")) {
			return httpDataSet;
		} 

		if(dataSet != null && httpDataSet.equals("")) {
			return initXmlSet();
		} else {
			if(this.initHttpXmlSet()) {
				return httpDataSet;
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Returns the JSON output and saves it only when it is non-empty.
	 */
	protected String getCommJson() throws Exception {
		String xmlData = this.getCommJsonCheck();
		if(!xmlData.equals("")) {
			createServerSave("json", xmlData);
		}
		
		return xmlData;
	}
	/**
	 * dataSet is serialized only when nothing was fetched; otherwise the fetched text is returned
	 * unchanged.
	 */
	private String getCommJsonCheck() throws Exception {
		if(dataSet != null && httpDataSet.equals("")) {
			return initJsonSet();
		} else {
			if(initHttpJsonSet()) {
				return httpDataSet;
			} else {
				return "";
			}
		}
	}
	
	/**
	 * An existing list is returned without reparsing; otherwise the result is null when the parse
	 * fails, and also when there is no fetched text or no tableInfo, since then no list is built.
	 */
	protected List<String> getCommXmlList() throws Exception {
		if(httpDataList != null) {
			return httpDataList;
		} 
		
		if(this.initHttpXmlSet()) {
			return httpDataList;
		} else {
			return null;
		}
	}
	
	/**
	 * Whatever text the last fetch, filter or parse left, possibly "".
	 */
	protected String getCommXmlStream() throws Exception {
		return httpDataSet;
	}

	/**
	 * Exposes jsonToXml to callers outside this class.
	 */
	protected Object getJsonToXml(JspWriter out) throws Exception {
		return jsonToXml(out);
	}
	
}
