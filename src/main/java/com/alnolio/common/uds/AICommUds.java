/*
 * Collects request input into the inherited infoData map and then hands control to one of the
 * inherited commService handlers, chosen by a call-type string. Parameters come from an
 * HttpParameterDecoder when the constructor was given one. Otherwise they come from the servlet
 * request's parameters and String attributes. Entries of mapParam are then laid over them. Callers
 * configure the object through setEncoder, setUdsFilter and the setUdsData overloads, which set
 * their httpurl, type and charset fields before calling getParamSet so the chosen handler sees
 * them, and read results through the getUds* and getXml methods, which delegate to CommUserSet.
 */
package com.alnolio.common.uds;

import com.activeintra.manager.HttpParameterDecoder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AICommUds extends CommUserSet {
    /**
     * When non-null, getParamSet reads input through this decoder instead of the request
     * parameters; only the decoder constructors set it.
     */
    private HttpParameterDecoder decoder;

    /**
     * Source and target charset names from setEncoder, passed to getB for request parameters and
     * attributes; the decoder path does not use them, and both stay null until setEncoder gets a
     * value with exactly one colon.
     */
    private String stCharset;
    private String edCharset;

    protected AICommUds() {

    }

    /** 그리드를 이용한 db 데이터셋 생성 */
    public AICommUds(Map<String, Object> dataSet) {
        this.dataSet = dataSet;
    }

    public AICommUds(boolean flag) {

    }

    // framework 사용
    public AICommUds(HttpParameterDecoder decoder, PageContext commPageContext) {
        this.decoder = decoder;
        // Keeping the request lets getHttpDecoder fall back to request attributes for decoded
        // values that come back blank.
        this.commHttpRequest = (HttpServletRequest) commPageContext.getRequest();
        this.commPageContext = commPageContext;
    }

    // web 페이지 생성
    public AICommUds(HttpServletRequest commHttpRequest, PageContext commPageContext) {
        this.commHttpRequest = commHttpRequest;
        this.commPageContext = commPageContext;
    }

    public AICommUds(HttpParameterDecoder decoder, Map<String, String> mapParam) {
        this.decoder = decoder;
        this.mapParam = mapParam;
    }

    public AICommUds(Map<String, String> mapParam, String connNm) {
        this.mapParam = mapParam;
        this.connNm = connNm;
    }

    public AICommUds(HttpParameterDecoder decoder, HttpServletRequest commHttpRequest, PageContext commPageContext) {
        this.decoder = decoder;
        this.commHttpRequest = commHttpRequest;
        this.commPageContext = commPageContext;
    }

    public AICommUds(HttpParameterDecoder decoder, HttpServletRequest commHttpRequest, PageContext commPageContext,
            Map<String, String> mapParam) {
        this.decoder = decoder;
        this.commHttpRequest = commHttpRequest;
        this.commPageContext = commPageContext;
        this.mapParam = mapParam;
    }

    /** 한글인코딩 처리 Client(ISO-8859-1):Server(EUC-KR)의 부분을 처리한다. */
    public void setEncoder(String encoder) {
        // "ISO-8859-1:EUC-KR" gives stCharset ISO-8859-1 and edCharset EUC-KR; a value with no
        // colon or with two colons leaves both fields as they were.
        String[] encoders = encoder.split(":");
        if (encoders.length == 2) {
            this.stCharset = encoders[0];
            this.edCharset = encoders[1];
        }
    }

    /** 변수에 setData */
    public void setUdsFilter(String key, String replace) {
        // The map is created on the first call, and a repeated key replaces its earlier
        // replacement value.
        if (this.dataFilter == null)
            this.dataFilter = new HashMap<String, String>();

        this.dataFilter.put(key, replace);
    }

    /** 파라메터를 셋팅한다. */
    public void setUdsData(String callType) throws Exception {
        this.getParamSet(callType);
    }

    public void setUdsData(String setCode, String httpurl, String infodata) throws Exception {
        // httpurl must be set before setUdsInfo, because an info string with a D key stores
        // httpurl under that key's value.
        this.httpurl = httpurl;
        this.setUdsInfo(infodata);
        this.getParamSet(setCode);
    }

    /** udsMode : http, 파라메터담을 정보, 연결 방식 */
    public void setUdsData(String callType, String httpurl, String paramType, String type) throws Exception {
        this.httpurl = httpurl;
        this.paramType = paramType;

        // Here type is "charset|method", so "UTF-8|POST" sets charsetType UTF-8 and methodType
        // POST; without a bar only charsetType changes and methodType keeps its earlier value.
        if (type.indexOf("|") != -1) {
            this.charsetType = type.split("\\|")[0];
            this.methodType = type.split("\\|")[1];
        } else {
            this.charsetType = type;
        }
        this.getParamSet(callType);
    }

    public void setUdsData(String mapKey, Object mapValue) throws Exception {
        if (this.dataSet == null)
            this.dataSet = new HashMap<String, Object>();

        // The empty call type collects parameters but matches no handler in getParamSet, so no
        // service runs; the value is then stored with the _framework suffix, e.g. key grid becomes
        // grid_framework.
        this.getParamSet("");
        this.dataSet.put(mapKey + "_framework", mapValue);
    }

    /** 그리드를 이용하는 경우 해당 데이터를 입력받는다. */
    public void setUdsData(String mapKey, String mapValue) throws SQLException {
        if (this.infoData == null)
            this.infoData = new HashMap<String, String>();

        // Each call stores one entry and runs the procedure service at once, so storing several
        // keys runs it several times.
        this.infoData.put(mapKey, mapValue);
        this.commServiceProcedure();
    }

    /** 그리드를 이용하는 경우 해당 데이터를 입력받는다. */
    public void setUdsData(String mapKey, PreparedStatement prepStatement) throws SQLException {
        if (this.queryData == null)
            this.queryData = new HashMap<String, PreparedStatement>();

        // As with the procedure overload, every statement added triggers commServiceQuery
        // immediately.
        this.queryData.put(mapKey, prepStatement);
        this.commServiceQuery();
    }

    /** 변수에 setData(json, xml) */
    public void setUdsData(String mapKey, String mapvalue, String paramType, String callType, String type) throws Exception {
        if (this.infoData == null)
            this.infoData = new HashMap<String, String>();

        this.infoData.put(mapKey, mapvalue);
        this.paramType = paramType;

        // The order is the reverse of the four-argument overload: "POST|UTF-8" sets methodType
        // POST and charsetType UTF-8, and a type without a bar changes neither field.
        if (type.indexOf("|") != -1) {
            this.methodType = type.split("\\|")[0];
            this.charsetType = type.split("\\|")[1];
        }

        callType = callType.equals("") ? "customize" : callType;
        this.getParamSet(callType);
    }

    private void setUdsInfo(String infodata) {
        // An empty info string leaves every field untouched.
        if (!infodata.equals("")) {
            try {
                JSONParser infoParser = new JSONParser();
                String infoStr = "";

                // The comma and colon separators are passed to getCommRA with quoted forms, and
                // the text is then wrapped in brace and quote characters so it can parse as a flat
                // JSON object; an exception while parsing is swallowed and leaves charsetType,
                // methodType and paramType unchanged.
                infodata = this.getCommRA(infodata, ",", "\",\"");
                infoStr = this.getCommRA(infodata, ":", "\":\"");
                JSONObject infoObject = (JSONObject) infoParser.parse("{\"" + infoStr + "\"}");

                if (infoObject.get("D") != null) {
                    if (this.infoData == null)
                        this.infoData = new HashMap<String, String>();

                    this.infoData.put(this.getB(infoObject.get("D")), this.httpurl);
                }

                // Keys C, M and P fill charsetType, methodType and paramType, each passed through
                // getB, including when the key is absent and get returns null.
                this.charsetType = this.getB(infoObject.get("C"));
                this.methodType = this.getB(infoObject.get("M"));
                this.paramType = this.getB(infoObject.get("P"));
            } catch (Exception ex) {
            }
        }
    }

    /** callType에 따라 호출하는 서비스가 달라진다. */
    private void getParamSet(String callType) throws Exception {
        // Existing maps are kept, so values stored by earlier setUdsData calls stay in infoData
        // and dataSet.
        if (this.dataSet == null)
            this.dataSet = new HashMap<String, Object>();

        if (this.infoData == null)
            this.infoData = new HashMap<String, String>();

        // getHttpRequest reads commHttpRequest without a null check, so without a decoder a
        // request must have been supplied.
        if (this.decoder != null)
            this.getHttpDecoder();
        else
            this.getHttpRequest();

        // mapParam is applied after the request values, so its entries override request entries of
        // the same name; when it is absent, infoData gets runing=y instead.
        if (this.mapParam != null) {
            Set<String> reportParams = this.mapParam.keySet();
            for (String paramKey : reportParams) {
                this.infoData.put(paramKey, this.getB(this.mapParam.get(paramKey)));
            }

        } else {
            this.infoData.put("runing", "y");
        }

        // Exact names are tested first, then substrings: "webbuffer" reaches the buffer handler,
        // "xmldata:orders" calls commServieceCustomize with orders, plain "xmldata" calls nothing,
        // and any other value only leaves the collected parameters in place.
        if (callType.equals("http"))
            this.commServiceHttp();
        else if (callType.equals("parameter"))
            this.commServiceParameter();
        else if (callType.equals("websquare"))
            this.commServiceWebsquare();
        else if (callType.equals("customize"))
            this.commServieceCustomize();
        else if (callType.indexOf("buffer") != -1)
            this.commServiceWebbuffer();
        else if (callType.indexOf("xmldata") != -1) {
            String[] xmls = callType.split(":");
            if (xmls.length > 1)
                this.commServieceCustomize(xmls[1]);
        }
    }

    private void getHttpDecoder() {
        // Values come from getParameterB through getB, without the setEncoder charsets.
        Enumeration<String> param = this.decoder.getParameterNamesEnum();
        while (param.hasMoreElements()) {
            String paramKey = param.nextElement();
            String paramValue = this.getB(this.decoder.getParameterB(paramKey));
            // An empty decoded value falls back to the request attribute of the same name when
            // there is a request.
            if (paramValue.equals("") && this.commHttpRequest != null)
                paramValue = this.getB(this.commHttpRequest.getAttribute(paramKey));

            // Keys named reportMode, reportParams or clientURIEncoding are left out of infoData;
            // other keys are cleaned by getParamDataFilter before being stored.
            if (this.getParamFilter(paramKey)) {
                paramKey = this.getParamDataFilter(paramKey);
                this.infoData.put(paramKey, paramValue);
            }

            // A udsParams value such as "a:1,b" gives a=1 and b with an empty value, and "a:1:2"
            // keeps only the 1; each pass through this branch starts a new map.
            if (paramKey.equals("udsParams")) {
                this.udsParams = new HashMap<String, String>();
                String[] subParam = paramValue.split(",");

                for (String subStr : subParam) {
                    String[] subValue = subStr.split(":");

                    if (subValue.length > 1)
                        this.udsParams.put(subValue[0], subValue[1]);
                    else
                        this.udsParams.put(subValue[0], "");
                }
            }
        }
    }

    private void getHttpRequest() {
        Enumeration<String> param = this.commHttpRequest.getParameterNames();
        while (param.hasMoreElements()) {
            String paramKey = param.nextElement();
            // Request values are converted with the setEncoder charsets, which are still null when
            // setEncoder was never called.
            String paramValue = this.getB(this.commHttpRequest.getParameter(paramKey), this.stCharset, this.edCharset);

            if (this.getParamFilter(paramKey)) {
                paramKey = this.getParamDataFilter(paramKey);
                this.infoData.put(paramKey, paramValue);
            }

            if (paramKey.equals("udsParams")) {
                this.udsParams = new HashMap<String, String>();
                String[] subParam = paramValue.split(",");

                for (String subStr : subParam) {
                    String[] subValue = subStr.split(":");

                    if (subValue.length > 1)
                        this.udsParams.put(subValue[0], subValue[1]);
                    else
                        this.udsParams.put(subValue[0], "");
                }
            }
        }

        // Attributes are read after parameters, so a String attribute overwrites a parameter with
        // the same cleaned key in infoData; attributes of other types are skipped.
        Enumeration<String> attrParam = this.commHttpRequest.getAttributeNames();
        while (attrParam.hasMoreElements()) {
            String paramKey = attrParam.nextElement();

            if (!(this.commHttpRequest.getAttribute(paramKey) instanceof String))
                continue;

            String paramValue = this.getB((String) this.commHttpRequest.getAttribute(paramKey), this.stCharset, this.edCharset);

            if (this.getParamFilter(paramKey)) {
                paramKey = this.getParamDataFilter(paramKey);
                this.infoData.put(paramKey, paramValue);
            }

            // For udsParams attributes the map is merged, not replaced: only parts containing a
            // colon are used, and a part fills only a name that is missing or blank, so parameter
            // "a:1,b" plus attribute "a:9,b:2,c" leaves a=1, sets b=2 and ignores c.
            if (paramKey.equals("udsParams")) {
                if (this.udsParams == null)
                    this.udsParams = new HashMap<String, String>();

                String[] subParam = paramValue.split(",");
                for (String subStr : subParam) {
                    if (subStr.indexOf(":") != -1) {
                        // The -1 limit keeps a trailing empty part, so "a:" yields a with an empty
                        // value rather than a one-element array.
                        String[] subValue = subStr.split(":", -1);

                        if (!this.udsParams.containsKey(subValue[0]) || this.getB(this.udsParams.get(subValue[0])).equals("")) {
                            this.udsParams.put(subValue[0], subValue[1]);
                        }
                    }

                }
            }
        }
    }

    /**
     * The six sequences are the percent-encoded square brackets, angle brackets and parentheses;
     * each one found in the key is handed to getCommRA with an empty replacement.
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
     * Returns false only for the three listed keys, true for all others.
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

    /**
     * The result accessors are final, so subclasses cannot override them, and each delegates to
     * CommUserSet.
     */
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

    public final Object getJsonXml(JspWriter out) throws Exception {
        return this.getJsonToXml(out);
    }

    public final String getXml() throws Exception {
        return this.getCommXmlStream();
    }
}
