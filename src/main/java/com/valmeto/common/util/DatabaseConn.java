/*
 * Opens a JDBC connection for the database picked by setDataBaseNm or, when no name is set, for
 * the master entry of the shared commDataBaseMap. inintDataBaseService copies the server kind,
 * manager, link count and security settings into databaseMap, taken from AIScriptManager.aiProps
 * or else from commProperties. It then calls getBaseConnection up to dbLinkCount times and stops
 * at the first connection returned. getBaseConnection finds its entry through dataBaseManager and
 * connects either by a JNDI or pool lookup or by DriverManager with a JDBC URL template from
 * connectionInfo. Failures are logged and the last exception message is kept for getErrorMessage.
 */
package com.valmeto.common.util;

import com.activeintra.manager.AIProperties;
import com.activeintra.manager.AIScriptManager;
import com.valmeto.common.sys.CommControl;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class DatabaseConn extends CommControl {

    /**
     * Static, so every instance shares it: once any call has connected, later calls make a single
     * attempt instead of dbLinkCount attempts.
     */
    private static boolean databaseFlag = false;
    /**
     * Holds "databaseKey" plus the four settings copied by dataBaseProperties. Whichever of
     * setDataBaseNm or dataBaseProperties runs first creates it.
     */
    private Map<String, String> databaseMap;
    /**
     * Message of the most recent exception caught in getBaseConnection; it stays empty until an
     * attempt fails.
     */
    private String errorCode = "";
    private Logger logger;

    protected DatabaseConn() {
    }

    /**
     * Call before inintDataBaseService to choose a named entry. dataBaseManager looks the name up
     * in commDataBaseMap and uses it as a JNDI name if it is not found there.
     */
    public void setDataBaseNm(String str) {
        if(databaseMap == null) databaseMap = new HashMap<String, String>();
        databaseMap.put("databaseKey", str);
    }

    /**
     * Returns null when the settings can't be read or every attempt fails; the caller can then
     * read getErrorMessage.
     */
    protected Connection inintDataBaseService() {
        initLogger("DatabaseConn");
        this.logger = commLog;

        getAES256KeyLoad();
        Connection commConnection = null;

        if(dataBaseProperties()) {
            // A count of 0 is raised to 1 on the next line, so at least one attempt is made; a
            // value of "3" allows up to three tries.
            int dbLinkCount = Integer.parseInt(get0(databaseMap.get("dbLinkCount")));
            dbLinkCount = dbLinkCount == 0 ? 1 : dbLinkCount;

            if(databaseFlag == true) {
                dbLinkCount = 1;
            }

            // Each failed try overwrites errorCode, so after a loop of failures the message
            // belongs to the last attempt.
            for(int cnt=0; cnt<dbLinkCount; cnt++) {
                commConnection = getBaseConnection();
                if(commConnection != null) {
                    databaseFlag = true;
                    break;
                }
            }
        }

        return commConnection;
    }

    protected String getErrorMessage() {
        return errorCode;
    }

    /**
     * Returns false only when a NullPointerException occurs, for instance when both property
     * sources are null. The values it stores feed dataBaseManager and getBaseConnection.
     */
    private boolean dataBaseProperties() {
        boolean proFlag = false;
        AIProperties aiproperties = null;
        try {
            if(databaseMap == null) databaseMap = new HashMap<String, String>();

            aiproperties = AIScriptManager.aiProps;

            if(aiproperties != null) {
                databaseMap.put("wasServerName", getB(aiproperties.getProperties("WebApplicationServer.Kind")).trim());
                databaseMap.put("dbManager", getB(aiproperties.getProperties("dbManager")).trim());
                databaseMap.put("dbLinkCount", getB(aiproperties.getProperties("dbLinkCount")).trim());
                databaseMap.put("dbSecurity", getB(aiproperties.getProperties("dbSecurity")).trim());
            } else {
                databaseMap.put("wasServerName", getB(commProperties.getProperty("WebApplicationServer.Kind")).trim());
                databaseMap.put("dbManager", getB(commProperties.getProperty("dbManager")).trim());
                databaseMap.put("dbLinkCount", getB(commProperties.getProperty("dbLinkCount")).trim());
                databaseMap.put("dbSecurity", getB(commProperties.getProperty("dbSecurity")).trim());
            }

            proFlag = true;
        } catch( NullPointerException e ) {
            debugLog(logger, "#dataBaseProperties ===> " + e);
        } finally {
            if(aiproperties != null) aiproperties = null;
        }
        return proFlag;
    }

    /**
     * Returns null for the "spring" type, when connectionInfo yields no template, or after any
     * exception. In the exception case a connection that was already opened is closed first.
     */
    private Connection getBaseConnection() {
        Map<String, String> database;
        Driver myDriver;
        String wasServerName;
        String databaseType;
        String connDbId;
        String connDbPw;
        StringBuffer databaseInfo;
        Connection connection = null;
        Context initContext = null;
        Context context = null;
        DataSource dataSource = null;

        try {
            database = dataBaseManager();    //DataBase Connection 정보를 가져온다
            databaseType = getB(database.get("databaseType"));
            databaseInfo = new StringBuffer(getB(database.get("databaseInfo")));

            if (databaseType.equals("jndi")) {    //WAS R/T Connection Plug-in 등록 접속함
                wasServerName = getB(databaseMap.get("wasServerName")); //웹어플리케이션 서버명 (소문자 비교)

                // Matches a substring, so any server kind that contains "weblogic" uses the pool
                // driver. For example, info "myPool" becomes the URL "jdbc:weblogic:pool:myPool".
                if (wasServerName.indexOf("weblogic") != -1) { //WLS(Weblogic) Conn Pool
                    myDriver = (Driver) Class.forName("weblogic.jdbc.pool.Driver").newInstance();
                    databaseInfo.insert(0, "jdbc:weblogic:pool:"); // JDBC Pool 사용자 정의명
                    connection = myDriver.connect(databaseInfo.toString(), null);
                } else {
                    context = new InitialContext();

                    // Only these kinds resolve names relative to the java:comp/env subcontext;
                    // every other kind looks names up from a new root context.
                    if (wasServerName.equals("resin") || wasServerName.equals("jboss")) { //WAS 종류 : Resin, Jboss
                        initContext = (Context) context.lookup("java:comp/env"); //RS, JB
                    } else {
                        initContext = new InitialContext();
                    }

                    if (wasServerName.equals("tomcat") || wasServerName.equals("jetty")) {
                        // Builds the full environment name. For example, "myDs" becomes
                        // "jdbc/myDs" and then "java:comp/env/jdbc/myDs", while "jdbc/myDs" gets
                        // only the outer prefix.
                        if (databaseInfo.indexOf("/") == -1) {     //TOMCAT, Jetty 에 jdbc 정의 생략 가능하도록
                            databaseInfo.insert(0, "jdbc/");//TOMCAT, Jetty
                        }
                        databaseInfo.insert(0, "java:comp/env/");//TOMCAT, Jetty
                    }

                    dataSource = (DataSource) initContext.lookup(databaseInfo.toString());
                    connection = dataSource.getConnection();
                }

                debugLog(logger, "#Connection information >>>>> " + databaseInfo.toString() + " success");

            } else if (databaseType.equals("spring")) {   //Spring 연결은 여기서 처리하지 않음
            } else {

                // The returned template supplies the DRIVER class and the JDBC URL pattern; when
                // it is null, no connection is attempted and null is returned.
                JSONObject jsondata = connectionInfo(databaseType);

                if (jsondata != null) {
                    connDbId = getB(database.get("databaseId"));
                    // The stored password goes through getCommRA with the "VPD-" pattern and then
                    // convertCode's decoder. The next line maps "[#]" to "#" after decoding.
                    connDbPw = convertCode.getDecoder(getCommRA(getB(database.get("databasePw")), "VPD-", ""));
                    connDbPw = getCommRA(connDbPw, "[#]", "#");

                    // Loads the driver class named by the template so that DriverManager can find
                    // it.
                    Class.forName(getB(jsondata.get("DRIVER")));

                    if (databaseType.indexOf("informix") != -1) {

                        // For informix the account goes into the URL. The info, id and password,
                        // joined by "|", fill the "@JDBC_INFO|@USER_INFO|@PASS_INFO" pattern, so
                        // getConnection receives only the URL.
                        databaseInfo.append("|").append(connDbId).append("|").append(connDbPw);
                        databaseInfo = new StringBuffer(getCommRA(getB(jsondata.get("JDBC")), "@JDBC_INFO|@USER_INFO|@PASS_INFO", databaseInfo.toString()));

                        connection = DriverManager.getConnection(databaseInfo.toString()); //connection 생성

                    } else {
                        // Other types fill only "@JDBC_INFO" and pass the id and password as
                        // separate arguments.
                        databaseInfo = new StringBuffer(getCommRA(getB(jsondata.get("JDBC")), "@JDBC_INFO", databaseInfo.toString()));

                        connection = DriverManager.getConnection(databaseInfo.toString(), connDbId, connDbPw); //connection 생성
                    }
                }

                // informix 접속 문자열에는 계정 정보가 포함되므로 원래 접속 정보만 기록
                debugLog(logger, "#Connection information >>>>> "
                        + (databaseType.indexOf("informix") != -1 ? getB(database.get("databaseInfo")) : databaseInfo.toString())
                        + " success");
            }

        } catch (Exception e) {
            debugLog(logger, "#dataBaseService ===> " + e);
            errorCode = e.getMessage();
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException se) {
            }
        } finally {
            if (dataSource != null) {
                dataSource = null;
            }
            // The naming contexts are closed in both outcomes; a connection already obtained from
            // the data source is still returned.
            if (initContext != null) {
                try {
                    initContext.close();
                } catch (NamingException ie) {
                }
            }
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ne) {
                }
            }
        }

        return connection;
    }

    /**
     * Chooses the entry map whose databaseType, databaseInfo, databaseId and databasePw keys
     * getBaseConnection reads.
     */
    private Map<String, String> dataBaseManager() throws UnsupportedEncodingException {
        Map<String, String> database = null;
        String dbMasterKey;
        String dbManager = getB(databaseMap.get("dbManager"));

        if (!dbManager.equals("")) {
            // The shared map is built from databaseMap on first use only.
            if (commDataBaseMap == null) {
                initDatabaseManager(databaseMap);
            }

            String databaseKey = getB(databaseMap.get("databaseKey"));

            if (!databaseKey.equals("")) {
                database = commDataBaseMap.get(databaseKey);
                // An unknown name is treated as a JNDI name, so getBaseConnection takes the jndi
                // branch with that name as databaseInfo.
                if (database == null) {
                    database = new HashMap<String, String>();
                    database.put("databaseType", "jndi");
                    database.put("databaseInfo", databaseKey);
                }
            } else {
                //마스터 DataBase 정보 유무에 따라 연결방식 판단
                dbMasterKey = "";
                // The "spring" key is read after "connDb", so it wins when both exist. "connPool"
                // is used only when neither gives a key.
                if (commDataBaseMap.get("connDb") != null) {
                    dbMasterKey = getB(commDataBaseMap.get("connDb").get("key"));
                }

                if (commDataBaseMap.get("spring") != null) {
                    dbMasterKey = getB(commDataBaseMap.get("spring").get("key"));
                }

                if (dbMasterKey.equals("")) {
                    dbMasterKey = getB(commDataBaseMap.get("connPool").get("key"));
                }

                database = commDataBaseMap.get(dbMasterKey);
            }
        } else {
            //dbManager 설정이 없으면 빈 접속 정보
            database = new HashMap<String, String>();
            // An empty type skips the jndi and spring branches, so connectionInfo("") decides
            // whether a connection is tried.
            database.put("databaseType", "");
            database.put("databaseInfo", "");
            database.put("databaseId", "");
            database.put("databasePw", "");
        }

        return database;
    }

}
