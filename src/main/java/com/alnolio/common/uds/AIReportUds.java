/*
 * Report-side variant of the same parameter collector. It copies the servlet request's parameters,
 * converted between two charsets, into infoData, lays mapParam over them and dispatches to an
 * inherited service by call type. Unlike AICommUds it has no decoder, reads no request attributes,
 * does not parse udsParams and has no http or buffer call types.
 */
package com.alnolio.common.uds;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class AIReportUds extends CommUserSet {
    /**
     * Default to ISO-8859-1 and UTF-8 on the first getParamSet when setEncoder has not set them,
     * and keep those values for later calls.
     */
    private String stCharset;
    private String edCharset;

    protected AIReportUds() {
    }

    /** 리포트 사용 */
    public AIReportUds(HttpServletRequest commHttpRequest) {
        this.commHttpRequest = commHttpRequest;
    }

    /** 그리드를 이용한 db 데이터셋 생성 */
    public AIReportUds(Map<String, Object> dataSet) {
        this.dataSet = dataSet;
    }

    public AIReportUds(HttpServletRequest commHttpRequest, Map<String, String> mapParam) {
        this.commHttpRequest = commHttpRequest;
        this.mapParam = mapParam;
    }

    public AIReportUds(Map<String, String> mapParam, String connNm) {
        this.mapParam = mapParam;
        this.connNm = connNm;
    }

    public AIReportUds(HttpServletRequest commHttpRequest, PageContext commPageContext) {
        this.commHttpRequest = commHttpRequest;
        this.commPageContext = commPageContext;
    }

    /** 한글인코딩 처리 Client(ISO-8859-1):Server(EUC-KR)의 부분을 처리한다. */
    public void setEncoder(String encoder) {
        String[] encoders = encoder.split(":");
        if (encoders.length == 2) {
            this.stCharset = encoders[0];
            this.edCharset = encoders[1];
        }
    }

    /** 변수에 setData */
    public void setUdsFilter(String key, String replace) {
        if (this.dataFilter == null)
            this.dataFilter = new HashMap<String, String>();

        this.dataFilter.put(key, replace);
    }

    /** 파라메터를 셋팅한다. */
    public void setUdsData(String callType) throws Exception {
        this.getParamSet(callType);
    }

    public void setUdsData(String mapKey, Object mapValue) throws Exception {
        if (this.dataSet == null)
            this.dataSet = new HashMap<String, Object>();

        // This overload runs no service and only stores the value as key plus "_framework";
        // because getParamSet replaces dataSet, such entries do not appear in the map built by a
        // later getParamSet.
        this.dataSet.put(mapKey + "_framework", mapValue);
    }

    /** 그리드를 이용하는 경우 해당 데이터를 입력받는다. */
    public void setUdsData(String mapKey, String mapValue) throws SQLException {
        if (this.infoData == null)
            this.infoData = new HashMap<String, String>();

        this.infoData.put(mapKey, mapValue);
        this.commServiceProcedure();
    }

    /** 그리드를 이용하는 경우 해당 데이터를 입력받는다. */
    public void setUdsData(String mapKey, PreparedStatement prepStatement) throws SQLException {
        if (this.queryData == null)
            this.queryData = new HashMap<String, PreparedStatement>();

        this.queryData.put(mapKey, prepStatement);
        this.commServiceQuery();
    }

    /**
     * Request and charset types are taken as given, with no bar-separated form, and the call
     * always runs the customize handler after reading the request.
     */
    public void setUdsData(String mapKey, String mapvalue, String paramType, String reqType, String charType) throws Exception {
        if (this.infoData == null)
            this.infoData = new HashMap<String, String>();

        this.paramType = paramType;
        this.methodType = reqType;
        this.charsetType = charType;

        this.infoData.put(mapKey, mapvalue);
        this.getParamSet("customize");
    }

    /** 파라메터에는 지정할수 있는것은 다음과 같다. parameter, websquare, customize, xmldata */
    private void getParamSet(String callType) throws Exception {
        // dataSet is replaced on every call, dropping the map given to the constructor, while
        // infoData keeps earlier entries.
        this.dataSet = new HashMap<String, Object>();
        // commHttpRequest is read without a null check, so an object built only from a map and a
        // connection name needs a request before this runs.
        Enumeration<String> param = this.commHttpRequest.getParameterNames();

        if (this.infoData == null)
            this.infoData = new HashMap<String, String>();

        if (this.stCharset == null)
            this.stCharset = "ISO-8859-1";
        if (this.edCharset == null)
            this.edCharset = "UTF-8";

        while (param.hasMoreElements()) {
            String paramKey = param.nextElement();
            String paramValue = this.getB(this.commHttpRequest.getParameter(paramKey), this.stCharset, this.edCharset);

            // reportMode, reportParams and clientURIEncoding are skipped; other keys lose any
            // percent-encoded brackets or parentheses before storing.
            if (this.getParamFilter(paramKey)) {
                paramKey = this.getParamDataFilter(paramKey);
                this.infoData.put(paramKey, paramValue);
            }
        }

        // mapParam entries come last and override request parameters of the same name; no runing
        // flag is added when mapParam is null.
        if (this.mapParam != null) {
            Set<String> reportParams = this.mapParam.keySet();
            for (String paramKey : reportParams) {
                this.infoData.put(paramKey, this.getB(this.mapParam.get(paramKey)));
            }
        }

        // Exact names parameter, websquare and customize are checked first, then the xmldata
        // substring, where "xmldata:name" passes name on and bare "xmldata" runs nothing; any
        // other call type runs no service.
        if (this.infoData != null) {
            if (callType.equals("parameter"))
                this.commServiceParameter();
            else if (callType.equals("websquare"))
                this.commServiceWebsquare();
            else if (callType.equals("customize"))
                this.commServieceCustomize();
            else if (callType.indexOf("xmldata") != -1) {
                String[] xmls = callType.split(":");
                if (xmls.length > 1)
                    this.commServieceCustomize(xmls[1]);
            }
        }
    }

    /**
     * Each of the six percent-encoded bracket and parenthesis sequences found in the key is handed
     * to getCommRA with an empty replacement.
     */
    private String getParamDataFilter(String key) {
        List<String> filterParam = new ArrayList<String>();
        filterParam.add("%5B");
        filterParam.add("%5D");
        filterParam.add("%3C");
        filterParam.add("%3E");
        filterParam.add("%28");
        filterParam.add("%29");

        for (String str : filterParam) {
            if (key.indexOf(str) != -1)
                key = this.getCommRA(key, str, "");
        }

        return key;
    }

    /**
     * True for every key except the three listed.
     */
    private boolean getParamFilter(String key) {
        Map<String, String> filterParam = new HashMap<String, String>();
        filterParam.put("reportMode", "");
        filterParam.put("reportParams", "");
        filterParam.put("clientURIEncoding", "");

        if (filterParam.get(key) == null)
            return true;
        else
            return false;
    }

    public final String getUdsXml() throws Exception {
        return this.getCommXml();
    }

    public final String getUdsJson() throws Exception {
        return this.getCommJson();
    }

    public final List<String> getUdsArrXml() throws Exception {
        return this.getCommXmlList();
    }

    public final List<String> getUdsArrJson() throws Exception {
        return null;
    }
}
