/*
 * Serves as a base for manager web pages: it holds the request, session and page context, and
 * offers helpers that subclasses call. Settings come from a properties file through
 * propertiesReader, which fills static fields shared by every instance. initLogger builds a log4j
 * logger from those settings or from AIScriptManager.aiProps. initSession checks the manager login
 * kept in the session. initDatabaseManager and initWartermarkManager turn encoded setting strings
 * into the commDatabase and commWartermark maps, and the remaining methods read the log file, the
 * network, cookies and the browser, or write log lines.
 */
package com.valmeto.common.sys;

import com.activeintra.manager.AIScriptManager;
import com.valmeto.common.util.ConvertCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class CommControl extends  CommFunc {

	/**
	 * Not assigned in this class, so they must be set before initSession or getControlBrowser run,
	 * since those read the session and the request.
	 */
	protected HttpSession commHttpSession;
	protected HttpServletRequest commHttpRequest;
	protected HttpServletResponse commHttpResponse;
	protected PageContext commPageContext;

	/**
	 * Replaced by a fresh instance on each getAES256KeyLoad call. initSession and
	 * initDatabaseManager make that call before they use getDecoder or getEncoder.
	 */
	protected ConvertCode convertCode;

	protected static final String SYS_VERSION = "17.07.V03";
	protected static final String SYS_UPDATE = "2018.03.21";
	/**
	 * Read once when the class loads. A property the JVM does not define gives null.
	 */
	protected static final String JVM_VERSION = System.getProperty("java.runtime.version");
	protected static final String JVM_VENDOR = System.getProperty("java.vendor");
	protected static final String JVM_VENDOR_URL = System.getProperty("java.vendor.url");
	protected static final String JAVA_HOME = System.getProperty("java.home");
	protected static final String OS_NAME = System.getProperty("os.name");
	protected static final String OS_VERSION = System.getProperty("os.version");
	protected static final String ARCHITECTURE = System.getProperty("os.arch");

	/**
	 * Static, so every instance shares it. initDatabaseManager fills it with one JSONObject per
	 * database key, plus "connPool" and "connDb" entries that name the first key of each kind.
	 * initDatabase empties it.
	 */
	protected static Map<String, Map<String, String>> commDataBaseMap;
	/**
	 * Static. propertiesReader replaces it, and initSession, getLogger and getControlViewLog read
	 * it.
	 */
	protected static Properties commProperties;

	/**
	 * Set by propertiesReader from the CommConfig entries.
	 */
	protected static String commProPath = "";
	protected static String commEcliPath = "";
	protected static String commClassPath = "";
	protected static String commProSave = "";

	/**
	 * Static, so the logger built for one instance is the one every instance logs to. It stays
	 * null while logging is off, and the log helpers then skip it.
	 */
	protected static Logger commLog = null;

	protected Map<String, Object> dbConnMap;
	/**
	 * Per instance: the fields of the first database plus the databaseKeys and databaseVals lists,
	 * rebuilt on each initDatabaseManager call.
	 */
	protected Map<String, Object> commDatabase;
	/**
	 * Per instance: the first mark's fields plus the wartermarkCodes and wartermarkVals lists,
	 * rebuilt on each initWartermarkManager call.
	 */
	protected Map<String, Object> commWartermark;

	protected String commOutLog = "";
	protected JSONParser commJsonParser;

	/**
	 * Buffers of logged text, keyed by logger name. commFileLog(name, ...) appends only to a name
	 * that already has an entry.
	 */
	protected Map<String, StringBuffer> commFileLog;
	
	/**
	 * Root logger that carries the FATAL console appender. It is kept so the next setLogOption
	 * call can remove those appenders first.
	 */
	private static Logger commRootLogger;
	/**
	 * initSession requires the session's PageRef attribute to contain this text.
	 */
	private static final String WEB_LOGIN_PAGE = "/manager/";
	/**
	 * Encoded built-in account, decoded through convertCode in initSession.
	 */
	private static final String WEB_LOGIN_ID = "7cUBXGinAxxp0Tvwy0Zekw==";
	private static final String WEB_LOGIN_PW = "nNm80n0dqr3Bwd9MntnCCw==";

	/**
	 * True only after setLevel saw SYSOUT. The log helpers then also print each message to
	 * standard output.
	 */
	private static boolean commSysLog = false;
	protected static boolean notProFile;

	/**
	 * Holds the decoded built-in password once initSession finds a non-empty key and code in the
	 * session. It stays empty before that, and getWebLoginPw returns it.
	 */
	private String webLoginPw ="";

	/**
	 * Protected, so instances come from subclasses or from this package.
	 */
	protected CommControl() { };
	
	/**
	 * Returns true only when the session's manager key and code are both non-empty, PageRef
	 * contains WEB_LOGIN_PAGE, and the pair matches one of three accounts. They are tried in
	 * order: the built-in one, loginID/loginPW, then managerId/managerPw from commProperties.
	 */
	protected final boolean initSession() {
		
		String sessionLoginId = getB(commHttpSession.getAttribute("vipManagerKey"));
		String sessionLoginPw = getB(commHttpSession.getAttribute("vipManagerCode"));
		String sessionLoginPg = getB(commHttpSession.getAttribute("PageRef"));
		
		if( sessionLoginId.equals("") || sessionLoginPw.equals("") ) {
			return false;
		}

		try {
			
			// The decoder must be prepared before the built-in account is decoded. A decoding
			// error, or a null commProperties reached after the built-in check, throws and ends in
			// the catch, which returns false.
			getAES256KeyLoad();
			
			String webLoginId = convertCode.getDecoder(WEB_LOGIN_ID);
			// Stored before the PageRef check, so getWebLoginPw returns it even when this session
			// then fails.
			webLoginPw = convertCode.getDecoder(WEB_LOGIN_PW);
			
			if(sessionLoginPg.indexOf(WEB_LOGIN_PAGE) == -1) {
				return false;
			}
			
			//built-in manager account check
			if(sessionLoginId.equals(webLoginId) && sessionLoginPw.equals(webLoginPw)) {
				return true;
			}
			
			//loginID / loginPW properties check
			if(
				getB(commProperties.getProperty("loginID")).equals(sessionLoginId) &&
				getB(commProperties.getProperty("loginPW")).equals(sessionLoginPw)
			) {
				return true;
			}
			
			//managerId / managerPw properties check
			if(
			getB(commProperties.getProperty("managerId")).equals(sessionLoginId) &&
			getB(commProperties.getProperty("managerPw")).equals(sessionLoginPw)
			) {
				return true;
			}
			
			return false;
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * Loads the settings through a CommConfig bound to commPageContext and stores them in static
	 * fields, so one call affects every instance. A NullPointerException anywhere in the block
	 * ends the method silently.
	 */
	protected final void propertiesReader() {

		CommConfig configReader = null;
		
		try {

			configReader = new CommConfig(commPageContext);
			if (commProperties == null) {
				// The previous Properties object is replaced, not emptied, so a holder of it keeps
				// its settings. On a NullPointerException, the static path fields keep their old
				// values.
				commProperties = new Properties();
			}
			commProperties = configReader.initProperties();
			commClassPath = configReader.getConfigInfo("CONFIG_CLASS_PATH");
			commProPath = configReader.getConfigInfo("CONFIG_PROPERTIES_PATH");
			commEcliPath = configReader.getConfigInfo("CONFIG_PROGRAM_PATH");
		} catch(NullPointerException e) {
			return;
		}finally{
			if( configReader != null) configReader = null;
		}
	}

	/**
	 * Rebuilds the shared logger for javaNm. If commFileLog is null or empty, it becomes a new map
	 * with an empty buffer for javaNm. Otherwise the javaNm entry is removed, so messages for that
	 * name are no longer buffered.
	 */
	protected void initLogger( String javaNm ) {
		
		try {
			
			if(commLog != null) {
				// Logger.getLogger returns the same logger for the same name. Without this
				// removal, the appenders added by setLogOption would pile up and print each
				// message more than once.
				commLog.removeAllAppenders();
				commLog = null;
			}
			
			if(commFileLog == null || commFileLog.size() == 0) {
				commFileLog = new HashMap<String, StringBuffer>();
				commFileLog.put(javaNm, new StringBuffer(""));
			}else if(commFileLog.size() != 0) {
				commFileLog.remove(javaNm);
			}
			
			getLogger(javaNm);
		} catch(Exception e) {
			propertiesReader();
			debugLog(commLog, "removeAllAppenders unsupport");
		}
	}

	/**
	 * Builds the logger only while commLog is null. Settings come from AIScriptManager.aiProps
	 * when there is no page context and those properties exist; otherwise they come from the
	 * properties file. An empty path, or a level that is empty or OFF, leaves commLog null, so
	 * logging stays off.
	 */
	private void getLogger(String javaNm) {

		Map<String, String> loggerInfoMap = null;

		if (commLog == null) {
			try {
				loggerInfoMap = new HashMap<String, String>();
				loggerInfoMap.put("managerClassName", javaNm);
				
				if(commPageContext == null && AIScriptManager.aiProps != null) {
					loggerInfoMap.put("managerLogPath", getB(AIScriptManager.aiProps.getProperties("managerLogPath")));
					loggerInfoMap.put("managerLogLevel", getB(AIScriptManager.aiProps.getProperties("managerLogLevel")));
					loggerInfoMap.put("managerLogName", getB(AIScriptManager.aiProps.getProperties("managerLogName")));
				}else {
					propertiesReader();
					loggerInfoMap.put("managerLogPath", getB(commProperties.getProperty("managerLogPath")));
					loggerInfoMap.put("managerLogLevel", getB(commProperties.getProperty("managerLogLevel")));
					loggerInfoMap.put("managerLogName", getB(commProperties.getProperty("managerLogName")));
				}

				if(getB(loggerInfoMap.get("managerLogPath")).equals("")) {
					return;
				}
				
				// A level of SYSOUT passes this test. setLevel then gives OFF and sets commSysLog,
				// so messages go to standard output only.
				if( getB(loggerInfoMap.get("managerLogLevel")).equals("")
						|| getB(loggerInfoMap.get("managerLogLevel")).equals("OFF") ) {
					return;
				}

				setLogOption(loggerInfoMap);

			} catch (NullPointerException e) {
				debugLog(commLog, new StringBuilder("#createLog ===> ").append(e).toString());
			}
		}
	}

	/**
	 * Gives the root logger a console appender that passes only FATAL. The logger named by
	 * managerClassName gets a console appender and a daily rolling file appender at the configured
	 * level. Any exception is swallowed, which can leave commLog unset.
	 */
	private static void setLogOption(Map<String, String> loggerInfoMap) {

		PatternLayout consolePattern = null;
		PatternLayout dailyRollingPattern = null;

		ConsoleAppender consoleAppender = null;
		DailyRollingFileAppender dailyRollingFileAppender = null;

		try {

			if (commRootLogger != null) {
				commRootLogger.removeAllAppenders();
				commRootLogger = null;
			}

			// The file path is the directory returned by getCommDirCk followed directly by
			// managerLogName.
			String logpath = new StringBuilder().append(getCommDirCk(loggerInfoMap.get("managerLogPath"), "", false, true))
					.append(loggerInfoMap.get("managerLogName")).toString();

			//rootLog Option setting
			commRootLogger = Logger.getRootLogger();

			consolePattern = new PatternLayout("%d %-17c{2} [%p][%m]%n");
			// In the file each entry starts with its level and time on one line, then the message,
			// ending with a #ENDLOG# marker.
			dailyRollingPattern = new PatternLayout("[%p][%d]%nMessage : %-17c %m #ENDLOG#%n");

			consoleAppender = new ConsoleAppender();
			consoleAppender.setThreshold(Level.FATAL);
			consoleAppender.setLayout(consolePattern);
			consoleAppender.activateOptions();
			commRootLogger.addAppender(consoleAppender);

			//properties Setting Option setting
			consoleAppender = new ConsoleAppender();
			consoleAppender.setName(loggerInfoMap.get("managerClassName"));
			consoleAppender.setThreshold(setLevel(loggerInfoMap.get("managerLogLevel").toUpperCase()));
			consoleAppender.setLayout(consolePattern);
			consoleAppender.activateOptions();

			dailyRollingFileAppender = new DailyRollingFileAppender();
			dailyRollingFileAppender.setName(loggerInfoMap.get("managerClassName"));
			dailyRollingFileAppender.setFile(logpath);
			dailyRollingFileAppender.setLayout(dailyRollingPattern);
			dailyRollingFileAppender.setAppend(true);
			// At each day boundary the current file is renamed with a dot and the date in
			// yyyy-MM-dd form appended, and a new file is started.
			dailyRollingFileAppender.setDatePattern("'.'yyyy-MM-dd");
			dailyRollingFileAppender.activateOptions();

			commLog = Logger.getLogger(loggerInfoMap.get("managerClassName"));
			commLog.addAppender(consoleAppender);
			commLog.addAppender(dailyRollingFileAppender);
			// The logger's own level matches the appender threshold. Both come from setLevel,
			// which resets commSysLog on each call.
			commLog.setLevel(setLevel(loggerInfoMap.get("managerLogLevel").toUpperCase()));

		} catch (Exception e) {
			
		}
	}

	/**
	 * Maps an upper-cased level name to a log4j Level. An empty name gives INFO, and any unknown
	 * name gives OFF. SYSOUT also gives OFF but turns on commSysLog. Each call first clears
	 * commSysLog, so the last call decides its value.
	 */
	private static Level setLevel(String level) {

		commSysLog = false;

		if (level.equals("FATAL"))
			return Level.FATAL;
		else if (level.equals("ERROR"))
			return Level.ERROR;
		else if (level.equals("") || level.equals("INFO"))
			return Level.INFO;
		else if (level.equals("DEBUG"))
			return Level.DEBUG;
		else {
			if(level.equals("SYSOUT")) commSysLog = true;		
			return Level.OFF;
		}
	}

	/**
	 * Creates and prepares a new ConvertCode. An UnsupportedEncodingException from setConvertCode
	 * is ignored, and the new instance is kept anyway.
	 */
	protected void getAES256KeyLoad() {

		convertCode = new ConvertCode();

		try {
			convertCode.setConvertCode();
		} catch (UnsupportedEncodingException e) {

		}
	}

	/**
	 * Returns the log file as HTML: each line is escaped, coloured by level and ended with <br>,
	 * and only the last 2000 lines are kept. The file is managerLogPath plus managerLogName, read
	 * as EUC-KR. If the file cannot be opened, is empty, or starts with a line under 10
	 * characters, a fixed no-log message is returned. If the settings cannot be loaded at all, the
	 * result is empty.
	 */
	protected String getControlViewLog() {

		StringBuffer content = new StringBuffer("");

		if(commProperties == null) {
			propertiesReader();
		}
		
		if( commProperties != null ) {

			String logPath = null;
			String logUserNm ="";

			List<String> logCntDb = null;

			FileInputStream fileInputStream = null;
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;

			int maxLog =0;

			boolean firstDb = true;

			try {

				if(commProperties != null) {
					logUserNm = getB(commProperties.getProperty("managerLogName"));
				}else if(AIScriptManager.aiProps != null) {
					logUserNm = AIScriptManager.aiProps.getProperties("managerLogName");
				}

				logPath = new StringBuilder().append(getB(commProperties.getProperty("managerLogPath"))).append(logUserNm).toString();
				fileInputStream = new FileInputStream(logPath);
				inputStreamReader = new InputStreamReader(fileInputStream, "EUC-KR");
				bufferedReader = new BufferedReader(inputStreamReader);
				logCntDb = new ArrayList<String>();

				String logFont = "";
				String fontLine = "<font color=\"@COLOR\">@LOG</font>\n";
				String logSubject = "";

				// Each line's HTML is built in content and then moved into logCntDb, so content
				// serves as a scratch buffer until the final join.
				while ((logSubject = bufferedReader.readLine()) != null) {

					//a short first line ends the reading
					if (firstDb) {
						if (logSubject.length() < 10) {
							break;
						}
					}
					
					// Angle brackets and spaces become entities before colouring, so the font tag
					// added below is the only markup in the line.
					logSubject = getCommRA( logSubject, "<|>| ", "&lt|&gt|&nbsp;");
					logSubject = getCommRA( logSubject, "\t", "&nbsp;" );
					
					// logFont is not reset for a line without a level tag, so continuation lines
					// such as stack frames keep the colour of the entry above. An INFO or FATAL
					// tag clears it.
					if (logSubject.indexOf("[ERROR]") != -1) {
						logFont = "[ERROR]";
					} else if (logSubject.indexOf("[DEBUG]") != -1) {
						logFont = "[DEBUG]";
					} else if (logSubject.indexOf("[INFO]") != -1 || logSubject.indexOf("[FATAL]") != -1) {
						logFont = "";
					}

					//colour the line by its log level
					if (logFont.indexOf("[ERROR]") != -1) {
						// Both placeholders of fontLine are filled in one call, with the colour
						// and the line joined by | in the same order as the patterns.
						logSubject = getCommRA( fontLine, "@COLOR|@LOG" , new StringBuilder("#FF0000|").append(logSubject).toString() );
					} else if (logFont.indexOf("[DEBUG]") != -1) {
						logSubject = getCommRA( fontLine, "@COLOR|@LOG" , new StringBuilder("#0054FF|").append(logSubject).toString());
					}
					
					content.append(logSubject);

					// A line left empty gets no <br>.
					if (!logSubject.replaceAll(" ", "").equals("")) {
						content.append("<br>");
					}
					logCntDb.add(new StringBuilder(content.toString()).append("\n").toString());
					content.setLength(0);

					firstDb = false;
				}

				// Keeps the last 2000 entries. With 2500 lines the loop starts at index 500 and
				// copies indexes 500 to 2499; with 2000 or fewer it starts at 0.
				if (!firstDb) {

					maxLog = 2000;

					if (logCntDb.size() > maxLog) {
						maxLog = logCntDb.size() - maxLog;
					} else {
						maxLog = 0;
					}

					for (int i = maxLog; i < logCntDb.size(); i++) {
						content.append(logCntDb.get(i));
					}
				}
			} catch (IOException e) {
				debugLog(commLog, "#logViewLoad ===> Log Fail");
			} finally {

				if (firstDb) {
					content.append("서버내 발생한 로그내역이 없습니다.");
				}

				// Runs whether or not reading failed, closing the reader, the stream reader and
				// the file stream; the nulls fill the slots this caller does not use.
				getCommClose(null, bufferedReader, null, inputStreamReader, null, fileInputStream, null);
			}
		}
		return content.toString();
	}

	/**
	 * Returns null when the text is not valid JSON, and also when it is valid but not an object,
	 * because the failed cast is caught too. Each call replaces the shared commJsonParser.
	 */
	protected final JSONObject jsonObject(String jsonText) {

		commJsonParser = new JSONParser();

		try {
			return (JSONObject) commJsonParser.parse(jsonText);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Same as jsonObject, but expects a JSON array and returns null for anything else.
	 */
	protected final JSONArray jsonArray(String jsonText) {

		commJsonParser = new JSONParser();

		try {
			return (JSONArray) commJsonParser.parse(jsonText);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Turns a comma-separated list of name=value pairs into a JSON object of strings. Each =
	 * becomes a quoted colon, each comma a quoted comma, and the whole is wrapped in braces and
	 * quotes: PORT=1521,DRIVER=x becomes {"PORT":"1521","DRIVER":"x"}. Text that then fails to
	 * parse gives null.
	 */
	protected final JSONObject jsonString(String jsonText) {

		commJsonParser = new JSONParser();
		String decodingUrl = "";

		try {
			decodingUrl = getCommRA( jsonText, "=|,", "\":\"|\",\"");
			return (JSONObject) commJsonParser.parse(new StringBuilder().append("{\"").append(decodingUrl).append("\"}").toString());
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Deletes the file at path if it exists, logging success or failure to logger. A missing file
	 * does nothing and is not logged.
	 */
	protected void getControlFileDel(Logger logger, String path) throws IOException {

		File file = new File(path);

		if (file.exists()) {
			if (file.delete()) {
				debugLog(logger, "#setFileClean : file delete success");
			} else {
				debugLog(logger, "#setFileClean : file delete failure");
			}
		}
		file = null;
	}

	/**
	 * For "encode", each character is replaced by its code plus 99 and a colon, so "AB" becomes
	 * "164:165:". "decode" splits on colons, where split drops the trailing empty piece, and
	 * subtracts 99 from each part. Empty text, decode input without a colon, or any other type
	 * returns the text unchanged. A part that is not a number throws NumberFormatException.
	 */
	protected String getControlUniCode(String text, String type) {

		StringBuffer unicode = new StringBuffer();

		if (type.equals("encode")) {
			if (!text.equals("")) {

				for (int j = 0; j < text.length(); j++) {
					unicode.append(text.charAt(j) + 99).append(":");
				}
				text = unicode.toString();
			}
		} else if (type.equals("decode")) {
			if (!text.equals("")) {

				if (text.indexOf(":") != -1) {

					String[] codeParts = text.split(":");

					for (int i = 0; i < codeParts.length; i++) {
						unicode.append((char) (Integer.parseInt(codeParts[i]) - 99));
					}
					text = unicode.toString();
				}
			}
		}
		unicode.setLength(0);
		return text;
	}

	protected void initDatabaseManager(Map<String, String> webManagerProMap) {

		String dbManager = getB(webManagerProMap.get("dbManager"));

		commDatabase = new HashMap<String, Object>();
		
		if( dbManager.equals("") ) {
			return;
		}

		String dbSecurity = getB(webManagerProMap.get("dbSecurity"));

		getAES256KeyLoad();

		JSONParser dbParser = new JSONParser();
		JSONObject dbObject = new JSONObject();

		// Replaces the shared map, so entries from an earlier call are gone for every instance.
		commDataBaseMap = new HashMap<String, Map<String, String>>();

		String[] databaseManagerList = dbManager.split("\\|\\|");

		List<String> databaseKeys = new ArrayList<String>();
		List<String> databaseVals = new ArrayList<String>();

		boolean nextRun = false;
		boolean serviceRun = true;

		String databaseKey = "";
		String databaseVal = "";

		for (int database = 0; database < databaseManagerList.length; database++) {

			databaseKey = "";
			databaseVal = "";

			serviceRun = true;

			if (dbSecurity.equals("true")) {
				try {
					dbObject = (JSONObject) dbParser.parse(databaseManagerList[database]);
					databaseKey = getB(dbObject.get("KEY"));

					//Security Decoding Data
					databaseVal = convertCode.getDecoder(getB(dbObject.get("INFO")));
				} catch (Exception e) {
					serviceRun = false;
				}
			} else {
				// For example "main:@{...}" gives the key main and the JSON text. An entry without
				// :@ is skipped.
				String[] databaseKeyToValue = databaseManagerList[database].split(":@");

				if (databaseKeyToValue.length > 1) {
					databaseKey = databaseKeyToValue[0];
					databaseVal = databaseKeyToValue[1];
				} else {
					serviceRun = false;
				}
			}

			if (serviceRun) {
				try {
					Map<String, String> datakeyMap = new HashMap<String, String>();
					JSONObject databaseinformation = new JSONObject();
					// A databaseVal that is not a JSON object gives null here. The get below then
					// throws, and the catch skips the entry.
					JSONObject jsonDataBaseObject = jsonObject(databaseVal);

					// When dbConnType is present, it and dbConnInfo are copied over databaseType
					// and databaseInfo.
					if(jsonDataBaseObject.get("dbConnType") != null) {
						jsonDataBaseObject.put("databaseType", getB(jsonDataBaseObject.get("dbConnType")));
						jsonDataBaseObject.put("databaseInfo", getB(jsonDataBaseObject.get("dbConnInfo")));
					}

					String databaseType = getB(jsonDataBaseObject.get("databaseType"));
					String databaseInfo = getB(jsonDataBaseObject.get("databaseInfo"));
					boolean serviceName = false;

					// Every field starts empty, so each stored object has the same keys whatever
					// the type.
					databaseinformation.put("databaseType", databaseType);
					databaseinformation.put("databaseKey", databaseKey);
					databaseinformation.put("databaseIp", "");
					databaseinformation.put("databasePort", "");
					databaseinformation.put("databaseSid", "");
					databaseinformation.put("databaseNm", "");
					databaseinformation.put("databaseOpt", "");
					databaseinformation.put("databaseId", "");
					databaseinformation.put("databasePw", "");

					// These four types keep databaseInfo whole as databaseSid, with no host or
					// account parsing. The first such key is recorded under connPool.
					if( databaseType.equals("mdb") || databaseType.equals("jndi") || 
						databaseType.equals("pool") || databaseType.equals("spring") ) {

						if( commDataBaseMap.get("connPool") == null ) {
							datakeyMap.put("key", databaseKey);
							commDataBaseMap.put("connPool", new HashMap<String, String>(datakeyMap));
							datakeyMap.clear();
						}

						databaseinformation.put("databaseSid", databaseInfo);

					} else {

						// The first key of any other type is recorded under connDb.
						if(commDataBaseMap.get("connDb") == null) {
							datakeyMap.put("key", databaseKey);
							commDataBaseMap.put("connDb", new HashMap<String, String>(datakeyMap));
							datakeyMap.clear();
						}

						// Each branch rewrites its type's separator into a colon, so the split
						// below yields host, port and name. The last branch, for a form with a
						// slash, also sets serviceName so that the third part is stored as
						// databaseNm instead of databaseSid.
						if (databaseType.indexOf("mssql") != -1) {
							databaseInfo = getCommRA(databaseInfo, ";DatabaseName=", ":"); //Default DB Name
					}else if (databaseType.equals("teradata")) {
						databaseInfo = getCommRA(databaseInfo, "/database=", ":");
					}else if (dbConvertFlag(databaseType)) {
						databaseInfo = getCommRA(databaseInfo, "/", ":");
					} else if (databaseType.equals("cubrid")) {
						databaseInfo = getCommRA(databaseInfo, ":::", "");
					} else if (databaseType.equals("oracle") && databaseInfo.indexOf("/") != -1) {
						databaseInfo = getCommRA(databaseInfo, "/", ":");
						serviceName = true;
					}

					// The text after ? goes to databaseOpt. For example "h:1:S?x=1" leaves "h:1:S"
					// with the option "x=1".
					if (databaseInfo.split("\\?").length > 1) {

						String[] databaseInfoOpt = databaseInfo.split("\\?");
						databaseInfo = databaseInfoOpt[0];
						databaseinformation.put("databaseOpt", databaseInfoOpt[1]);
					}

					// Needs at least three colon parts. For "h:1:S|u|p", the info becomes "h:1:S",
					// the id u and the encoded password p, giving ip h, port 1 and sid S. An
					// account part with fewer than three |-pieces throws at index 2, and the entry
					// is skipped by the catch.
					if (databaseInfo.split(":").length > 2) {

						if (databaseInfo.indexOf("|") != -1) {

							String[] databaseIdPw = databaseInfo.split("\\|");
							databaseInfo = databaseIdPw[0];
							// The stored info keeps its options after "?" but not the account.
							jsonDataBaseObject.put("databaseInfo", getB(jsonDataBaseObject.get("databaseInfo")).replaceFirst("\\|[^?]*", ""));
							jsonDataBaseObject.put("databaseId", databaseIdPw[1]);
							jsonDataBaseObject.put("databaseEncry", convertCode.getEncoder( databaseIdPw[2] ) );
						}

						String[] databaseinfos = databaseInfo.split(":");
						databaseinformation.put("databaseIp", databaseinfos[0]);
						databaseinformation.put("databasePort", databaseinfos[1]);

						if (serviceName) {
							databaseinformation.put("databaseNm", databaseinfos[2]);
						} else {
							databaseinformation.put("databaseSid", databaseinfos[2]);
						}
					}

						// The account can come from the | split above, or from databaseId and
						// databaseEncry keys already in the entry's JSON.
						if (!getB(jsonDataBaseObject.get("databaseId")).equals("")) {
							databaseinformation.put("databaseId", getB(jsonDataBaseObject.get("databaseId")));
							//the password stays encrypted, marked with the VPD- prefix
							databaseinformation.put("databasePw", new StringBuilder().append("VPD-").append(getB(jsonDataBaseObject.get("databaseEncry"))).toString());
						}
					}

					// nextRun turns true after any entry that passed serviceRun, whether it
					// succeeded or threw. Later entries therefore never overwrite these fields.
					if (!nextRun) {
						commDatabase.put("databaseType", getB(databaseinformation.get("databaseType")));
						commDatabase.put("databaseKey", getB(databaseinformation.get("databaseKey")));
						commDatabase.put("databaseIp", getB(databaseinformation.get("databaseIp")));
						commDatabase.put("databasePort", getB(databaseinformation.get("databasePort")));
						commDatabase.put("databaseSid", getB(databaseinformation.get("databaseSid")));
						commDatabase.put("databaseNm", getB(databaseinformation.get("databaseNm")));
						commDatabase.put("databaseOpt", getB(databaseinformation.get("databaseOpt")));
						commDatabase.put("databaseId", getB(databaseinformation.get("databaseId")));
						commDatabase.put("databasePw", getB(databaseinformation.get("databasePw")));
					}

					databaseKeys.add(databaseKey);
					// Undoes json-simple's escaping of / as \/, so the list holds plain JSON text.
					databaseVals.add(getCommRA(databaseinformation.toJSONString(), "\\/", "/"));

					// databaseInfo is added after the databaseVals string is built, so only the
					// map entry carries the info string.
					databaseinformation.put("databaseInfo", getB(jsonDataBaseObject.get("databaseInfo")));
					commDataBaseMap.put(databaseKey, databaseinformation);

					nextRun = true;
				} catch (Exception e) {
					nextRun = true;
				}
			}
		}

		if (nextRun) {

			// Copies are stored, so clearing the working lists below leaves them intact.
			commDatabase.put("databaseKeys", new ArrayList<String>(databaseKeys));
			commDatabase.put("databaseVals", new ArrayList<String>(databaseVals));

			databaseKeys.clear();
			databaseVals.clear();
		}
	}

	/**
	 * markManager must be a JSON array of codes. Each code names another setting whose value is
	 * url,width,height, and a value with fewer than three comma parts is skipped. If markManager
	 * is not a JSON array, commWartermark stays empty.
	 */
	protected void initWartermarkManager(Map<String, String> webManagerProMap) {

		commWartermark = new HashMap<String, Object>();

		JSONArray wartermarkManagerList = jsonArray(getB(webManagerProMap.get("markManager")));
		
		if(wartermarkManagerList == null) {
			return;
		}

		List<String> wartermarkKeys = new ArrayList<String>();
		List<String> wartermarkVals = new ArrayList<String>();

		boolean nextRun = false;

		String wartermarkCode = "";
		String wartermarkVal = "";

		for (Object wartermark : wartermarkManagerList) {

			wartermarkCode = wartermark.toString();
			wartermarkVal = getB(webManagerProMap.get(wartermarkCode));

			try {
				String[] warterMarkArray = wartermarkVal.split(",");
				JSONObject jsonWarterMarkObject = new JSONObject();
				if (warterMarkArray.length > 2) {

					jsonWarterMarkObject.put("wartermarkCode", wartermarkCode);
					jsonWarterMarkObject.put("wartermarkUrl", warterMarkArray[0]); //Mark Url
					jsonWarterMarkObject.put("wartermarkWidth", warterMarkArray[1]); //Mark Width
					jsonWarterMarkObject.put("wartermarkHeight", warterMarkArray[2]); //Mark Height

					if (!nextRun) {
						commWartermark.put("wartermarkCode", getB(jsonWarterMarkObject.get("wartermarkCode")));
						commWartermark.put("wartermarkUrl", getB(jsonWarterMarkObject.get("wartermarkUrl")));
						commWartermark.put("wartermarkWidth", getB(jsonWarterMarkObject.get("wartermarkWidth")));
						commWartermark.put("wartermarkHeight", getB(jsonWarterMarkObject.get("wartermarkHeight")));
					}

					wartermarkKeys.add(wartermarkCode);
					wartermarkVals.add(getCommRA(jsonWarterMarkObject.toJSONString(), "\\/", "/"));
				}
			} catch (Exception e) {
				nextRun = true;
			} finally {
				// Set after every element, valid or not. The flat fields can therefore come only
				// from the first element and stay unset if it is short, while the lists are stored
				// whenever the array had at least one element.
				nextRun = true;
			}
		}

		if (nextRun) {
			commWartermark.put("wartermarkCodes", new ArrayList<String>(wartermarkKeys));
			commWartermark.put("wartermarkVals", new ArrayList<String>(wartermarkVals));
			wartermarkKeys.clear();
			wartermarkVals.clear();
		}

	}

	/**
	 * version_date is version/date. Dots are removed from the version before it is parsed, so
	 * "1.2.3" gives 123. Returns null when there is no date part, or when releaseDt is below zero
	 * and the version is at most 55003. An empty version_date gives an empty map.
	 */
	protected Map<String, String> trialExpiredCk(Logger logger, AIScriptManager aiscript, String version_date) {

		Map<String, String> trialObject = new HashMap<String, String>();

		if (!version_date.equals("")) {
			String[] release = version_date.split("/");

			if (release.length == 1) {
				return null;
			}

			int version = Integer.parseInt(get0(getCommRA(release[0], ".", "")));
			long releaseDt = getCommDateCP("20150113", release[1]);

			if (releaseDt < 0L && version <= 55003) {
				return null;
			}

			// A trial value with a / is read as expiry/release and labelled as a development
			// license. Without one, the labels are "-" and a formal-license label.
			String[] trialDt = getB(aiscript.getTrialExpiredDate()).split("/");

			if (trialDt.length > 1) {
				trialObject.put("trialRelease", getCodeNum(trialDt[1], "0000.00.00"));
				// remain is getCommDateCP from today's yyyyMMdd date to the expiry date. It is
				// shown in parentheses with a day unit after the formatted expiry date.
				long remain = getCommDateCP(getCommDT("yyyyMMdd"), trialDt[0]);
				trialObject.put("trialExpiration", new StringBuilder().append(getCodeNum(trialDt[0], "0000.00.00")).append("(")
														.append(remain).append("일)").toString());
				trialObject.put("trialCheck", "개발라이선스");

			} else {
				trialObject.put("trialRelease", "-");
				trialObject.put("trialExpiration", "-");
				trialObject.put("trialCheck", "정식라이선스");
			}
		}

		return trialObject;
	}

	protected JSONObject connectionInfo(String connDbType) {
		Map<String, String> connectionInfo = new HashMap<String, String>();

		connectionInfo.put("informix", "PORT=1567,JDBC=jdbc:informix-sqli://@JDBC_INFO;user=@USER_INFO,password=@PASS_INFO,DRIVER=com.informix.jdbc.IfxDriver");
		connectionInfo.put("oracle",   "PORT=1521,JDBC=jdbc:oracle:thin:@@JDBC_INFO,DRIVER=oracle.jdbc.driver.OracleDriver");
		connectionInfo.put("kairos",   "PORT=5000,JDBC=jdbc:kairos://@JDBC_INFO,DRIVER=kr.co.realtimetech.kairos.jdbc.kairosDriver");
		connectionInfo.put("mssql",    "PORT=1433,JDBC=jdbc:microsoft:sqlserver://@JDBC_INFO,DRIVER=com.microsoft.jdbc.sqlserver.SQLServerDriver");
		connectionInfo.put("mssql2005","PORT=1433,JDBC=jdbc:sqlserver://@JDBC_INFO,DRIVER=com.microsoft.sqlserver.jdbc.SQLServerDriver");
		connectionInfo.put("mssqljtds", "PORT=0000,JDBC=jdbc:jtds:sqlserver://@JDBC_INFO,DRIVER=net.sourceforge.jtds.jdbc.Driver");
		connectionInfo.put("mysql", "PORT=3306,JDBC=jdbc:mysql://@JDBC_INFO,DRIVER=com.mysql.jdbc.Driver");
		connectionInfo.put("maria", "PORT=3306,JDBC=jdbc:mariadb://@JDBC_INFO,DRIVER=org.mariadb.jdbc.Driver");
		connectionInfo.put("postgresql", "PORT=5432,JDBC=jdbc:postgresql://@JDBC_INFO,DRIVER=org.postgresql.Driver");
		connectionInfo.put("sybase1", "PORT=2638,JDBC=jdbc:sybase:Tds:@JDBC_INFO,DRIVER=com.sybase.jdbc.SybDriver");
		connectionInfo.put("sybase2", "PORT=2638,JDBC=jdbc:sybase:Tds:@JDBC_INFO,DRIVER=com.sybase.jdbc2.jdbc.SybDriver");
		connectionInfo.put("sybase3", "PORT=2638,JDBC=jdbc:sybase:Tds:@JDBC_INFO,DRIVER=com.sybase.jdbc3.jdbc.SybDriver");
		connectionInfo.put("sybase4", "PORT=2638,JDBC=jdbc:sybase:Tds:@JDBC_INFO,DRIVER=com.sybase.jdbc4.jdbc.SybDriver");
		connectionInfo.put("ibmdb2", "PORT=50000,JDBC=jdbc:db2://@JDBC_INFO,DRIVER=com.ibm.db2.jcc.DB2Driver");
		connectionInfo.put("altibase", "PORT=20300,JDBC=jdbc:Altibase://@JDBC_INFO,DRIVER=Altibase.jdbc.driver.AltibaseDriver");
		connectionInfo.put("tibero", "PORT=8629,JDBC=jdbc:tibero:thin:@@JDBC_INFO,DRIVER=com.tmax.tibero.jdbc.TbDriver");
		connectionInfo.put("mdb", "PORT=,JDBC=jdbc:odbc:@JDBC_INFO,DRIVER=sun.jdbc.odbc.JdbcOdbcDriver");
		connectionInfo.put("cubrid", "PORT=33000,JDBC=jdbc:cubrid:@JDBC_INFO,DRIVER=cubrid.jdbc.driver.CUBRIDDriver");
		connectionInfo.put("cassandra", "PORT=9160,JDBC=jdbc:cassandra://@JDBC_INFO,DRIVER=org.apache.cassandra.cql.jdbc.CassandraDriver");
		connectionInfo.put("mongodb", "PORT=29847,JDBC=jdbc:mongo://@JDBC_INFO,DRIVER=mongodb.jdbc.MongoDriver");
		connectionInfo.put("hana", "PORT=30015,JDBC=jdbc:sap://@JDBC_INFO,DRIVER=com.sap.db.jdbc.Driver");
		connectionInfo.put("teradata", "PORT=1025,JDBC=jdbc:teradata://@JDBC_INFO,DRIVER=com.teradata.jdbc.TeraDriver");
		connectionInfo.put("h2", "PORT=9092,JDBC=jdbc:h2:@JDBC_INFO,DRIVER=org.h2.Driver");

		return jsonString( getB(connectionInfo.get(connDbType)) );
	}

	/**
	 * True only for types in the fixed set. initDatabaseManager uses it to turn / into : in
	 * databaseInfo. A null or unknown name gives false.
	 */
	protected boolean dbConvertFlag(String connectionNm) {

		Map<String, String> dblists = new HashMap<String, String>();

		dblists.put("kairos", "");
		dblists.put("mysql", "");
		dblists.put("informix", "");
		dblists.put("sybase1", "");
		dblists.put("sybase2", "");
		dblists.put("sybase3", "");
		dblists.put("sybase4", "");
		dblists.put("ibmdb2", "");
		dblists.put("altibase", "");
		dblists.put("maria", "");
		dblists.put("postgresql", "");
		dblists.put("cassandra", "");
		dblists.put("mongodb", "");
		dblists.put("hana", "");
		dblists.put("teradata", "");
		dblists.put("h2", "");

		if (dblists.get(connectionNm) == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Clears the shared map and drops it, so every instance sees null until initDatabaseManager
	 * runs again.
	 */
	protected void initDatabase() {

		if (commDataBaseMap != null) {
			commDataBaseMap.clear();
			commDataBaseMap = null;
		}
	}

	/**
	 * Returns null when the local host name cannot be resolved.
	 */
	protected final InetAddress getControlHostIp() {
		InetAddress iphost = null;
		try {
			iphost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}
		return iphost;
	}

	/**
	 * Collects the text form of site-local addresses, excluding loopback and link-local ones,
	 * across all interfaces. Returns an empty list when the interfaces cannot be listed.
	 */
	protected final List<String> getControlAddressIp() {
		List<String> ipAddr = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface intf = enumeration.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if ((!inetAddress.isLoopbackAddress()) && (!inetAddress.isLinkLocalAddress())
							&& (inetAddress.isSiteLocalAddress())) {
						ipAddr.add(inetAddress.getHostAddress());
					}
				}
			}
			return ipAddr;
		} catch (SocketException e) {
		}
		return ipAddr;
	}

	/**
	 * webHostName comes from the local host. webHostAddr is the address list in List.toString
	 * form, with brackets and comma separators, or the local host's own address when no site-local
	 * one exists. Each getControlHostIp call is a new lookup, and an exception leaves the map
	 * partly filled.
	 */
	protected final Map<String, String> getControlNetwork() {

		Map<String, String> networkMap = new HashMap<String, String>();
		List<String> ipaddress = null;

		try {
			if (getControlHostIp() != null) {
				networkMap.put("webHostName", getControlHostIp().getHostName());
			}
			if (getControlAddressIp() != null) {
				ipaddress = getControlAddressIp();
				if (ipaddress.size() != 0) {
					networkMap.put("webHostAddr", getB(ipaddress.toString()));
				} else if (getControlHostIp() != null) {
					ipaddress = new ArrayList<String>();
					ipaddress.add(getControlHostIp().getHostAddress());
					networkMap.put("webHostAddr", ipaddress.toString());
				}
			}
		} catch (Exception e) {
		}
		return networkMap;
	}

	/**
	 * Writes "name=value; " for each cookie with a non-empty value, so cookies a=1 and b with an
	 * empty value give "a=1; ". A request with no cookies gives "".
	 */
	protected String getControlCookie(HttpServletRequest request) {

		Iterator<Cookie> iHeader = null;
		StringBuffer cookieBuff = new StringBuffer();

		if (request.getCookies() != null) {

			iHeader = Arrays.asList(request.getCookies()).iterator();

			while (iHeader.hasNext()) {
				Cookie cookie = iHeader.next();
				if (!cookie.getValue().equals("")) {
					cookieBuff.append(cookie.getName());
					cookieBuff.append("=");
					cookieBuff.append(cookie.getValue());
					cookieBuff.append("; ");
				}
			}
		}
		return cookieBuff.toString();
	}

	/**
	 * Maps the User-Agent header to a short label. An agent that matches nothing is returned as it
	 * came.
	 */
	protected String getControlBrowser() {

		String userBrs = getB(commHttpRequest.getHeader("User-Agent"));

		if (userBrs.indexOf("Swing") != -1) {
			userBrs = "Swing";
		} else if ((userBrs.indexOf("MSIE") != -1) || (userBrs.indexOf("Trident") != -1)) {
			// Agents with Mozilla/5.0 are newer versions in standard mode. Under the MSIE 7.0
			// branch, a newer Trident token marks compatibility view and is labelled by that
			// token.
			if (userBrs.indexOf("Mozilla/5.0") != -1) {
				if (userBrs.indexOf("rv:11.0") != -1) {
					userBrs = "Internet Explorer 11";
				} else if (userBrs.indexOf("MSIE 10.0") != -1) {
					userBrs = "Internet Explorer 10";
				} else if (userBrs.indexOf("MSIE 9.0") != -1) {
					userBrs = "Internet Explorer 9";
				}
			} else if (userBrs.indexOf("MSIE 8.0") != -1) {
				userBrs = "Internet Explorer 8";
			} else if (userBrs.indexOf("MSIE 7.0") != -1) {
				if ((userBrs.indexOf("Trident/7.0") != -1)
						|| ((userBrs.indexOf("NT 10.0;") != -1) && (userBrs.indexOf("Trident/8.0") != -1))) {
					userBrs = "Internet Explorer 11 (호환성보기)";
				} else if (userBrs.indexOf("Trident/6.0") != -1) {
					userBrs = "Internet Explorer 10 (호환성보기)";
				} else if (userBrs.indexOf("Trident/5.0") != -1) {
					userBrs = "Internet Explorer 9 (호환성보기)";
				} else {
					userBrs = "Internet Explorer 7";
				}
			} else if (userBrs.indexOf("MSIE 6.0") != -1) {
				userBrs = "Internet Explorer 6";
			} else if (userBrs.indexOf("MSIE 5.5") != -1) {
				userBrs = "Internet Explorer 5.5";
			} else if (userBrs.indexOf("MSIE 5.2") != -1) {
				userBrs = "Internet Explorer 5.2";
			} else if (userBrs.indexOf("MSIE 5.1") != -1) {
				userBrs = "Internet Explorer 5.1";
			} else if (userBrs.indexOf("MSIE 5.0") != -1) {
				userBrs = "Internet Explorer 5";
			}
		} else if (userBrs.indexOf("Android") != -1) {
			userBrs = "Android";
		} else if (userBrs.indexOf("iPhone") != -1) {
			userBrs = "iPhone";
		} else if (userBrs.indexOf("Edge") != -1) {
			userBrs = "Edge";
		} else if (userBrs.indexOf("Chrome") != -1) {
			userBrs = "Chrome";
		} else if (userBrs.indexOf("Firefox") != -1) {
			userBrs = "Firefox";
		} else if (userBrs.indexOf("Safari") != -1) {
			userBrs = "Safari";
		} else if (userBrs.indexOf("Opera") != -1) {
			userBrs = "Opera";
		}

		return userBrs;
	}

	/**
	 * For example 404 gives "#ERROR 404 : " followed by the not-found message. Codes not listed
	 * get the general server-error message.
	 */
	protected final String getControlResultCode(int resultCode) {

		String codeCont ="";

		switch (resultCode) {
		case 400:
		case 404:
			codeCont = "URL 에 대한 경로를 찾지 못하였습니다.";
			break;
		case 401:
		case 403:
			codeCont = "URL 에 대한 접근권한이 없습니다.";
			break;
		case 500:
		case 501:
		case 503:
			codeCont = "서버소스상 로직에러가 발생하였습니다.";
			break;
		default:
			codeCont = "서버내 오류가 발생하였습니다.";
		}
		codeCont = new StringBuilder().append("#ERROR ").append(resultCode).append(" : ").append(codeCont).toString();

		return codeCont;
	}

	/**
	 * Logs to logger when it is non-null and also buffers the message under the logger's name. It
	 * prints to standard output when commSysLog is on.
	 */
	protected void infoLog(Logger logger, String message) {

		if (logger != null) {
			logger.info(message);
			commFileLog(logger.getName(), message, "");
		}

		if (commSysLog) {
			System.out.println(
					new StringBuilder().append("SYSTEM LOGGER [REPORT-MESSAGE] ").append(message).toString());
		}
	}

	/**
	 * Same path as infoLog, at error level.
	 */
	protected void errorLog(Logger logger, String message) {

		if (logger != null) {
			logger.error(message);
			commFileLog(logger.getName(), message, "");
		}

		if (commSysLog) {
			System.out.println(
					new StringBuilder().append("SYSTEM LOGGER [REPORT-MESSAGE] ").append(message).toString());
		}
	}

	/**
	 * Same path as infoLog, at debug level.
	 */
	protected void debugLog(Logger logger, String message) {

		if (logger != null) {
			logger.debug(message);
			commFileLog(logger.getName(), message, "");
		}

		if (commSysLog) {
			System.out.println(
					new StringBuilder().append("SYSTEM LOGGER [REPORT-MESSAGE] ").append(message).toString());
		}
	}

	/**
	 * Also logs the exception's stack, one frame per line, and buffers it after the message. The
	 * exception must not be null.
	 */
	protected void debugLog(Logger logger, String message, Exception exception) {

		StringBuffer logmessage = new StringBuffer();

		StackTraceElement[] exceptions = exception.getStackTrace();
		for (int i = 0; i < exceptions.length; i++) {
			logmessage.append(exceptions[i]).append("\n");
		}

		if (logger != null) {
			logger.debug(message);
			logger.debug(logmessage.toString());
			commFileLog(logger.getName(), message, logmessage.toString());
		}

		if (commSysLog) {
			System.out.println(new StringBuilder().append("SYSTEM LOGGER [REPORT-MESSAGE] ").append(message).toString());
			System.out.println(logmessage.toString());
		}
	}

	/**
	 * Appends only when the name already has a buffer, which initLogger creates. The message and
	 * any non-empty trace each end with CRLF.
	 */
	private void commFileLog(String name, String message, String exception) {
		if (commFileLog.get(name) != null) {
			StringBuffer fileLog = commFileLog.get(name);
			fileLog.append(message).append("\r\n");
			if (!exception.equals("")) {
				fileLog.append(exception).append("\r\n");
			}
			commFileLog.put(name, fileLog);
		}
	}

	/**
	 * Returns "" until initSession has stored the decoded password.
	 */
	protected String getWebLoginPw() {
		return this.webLoginPw;
	}

}
