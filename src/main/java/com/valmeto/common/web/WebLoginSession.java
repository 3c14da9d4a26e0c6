/*
 * Renders the manager login form on a JSP page and handles its submission. setLoginView calls
 * getLoginCk, and when that returns false it writes the form plus an alert script if a message is
 * set; on an exception it writes an error panel instead. getLoginCk first reports any access error
 * left in the session. Otherwise it accepts credentials only from a POST without a query string,
 * stores them in the session, has the inherited initSession check them, and redirects to
 * managerWeb.jsp on success. A request that is not a POST, or that has a query string, has the
 * stored credentials removed.
 */
package com.valmeto.common.web;

import com.valmeto.common.sys.CommControl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class WebLoginSession extends CommControl {

    /**
     * Written by getLoginCk and read by setLoginView; an empty value means no alert is emitted.
     */
    private String message = "";
    private Logger logger;

    /**
     * The request objects are stored in inherited fields, which initSession and the other helpers
     * read.
     */
    public WebLoginSession(HttpServletRequest req, HttpServletResponse res, PageContext pagecontext, HttpSession session) {
        commHttpRequest = req;
        commHttpResponse = res;
        commPageContext = pagecontext;
        commHttpSession = session;

        initLogger("WebLoginSession");
    }

    /**
     * Returns true only after a successful check and redirect. An IOException from sendRedirect is
     * swallowed and yields false.
     */
    public boolean getLoginCk() {
        try {
            logger = commLog;

            // The flag and its message are removed below, so the alert appears only on the next
            // render after they were set.
            String accessErr = getB(commHttpSession.getAttribute("accessErr"));

            //비정상적인 경로로 접근하여 권한이 없는 경우
            if (accessErr.equals("managerWeb")) {
                String accessErrMsg = getB(commHttpSession.getAttribute("accessErrMsg"));
                this.message = "로그인을 하신후 이용하실수 있습니다.";
                if (!accessErrMsg.equals("")) {
                    this.message = accessErrMsg;
                }
                commHttpSession.removeAttribute("accessErr");
                commHttpSession.removeAttribute("accessErrMsg");
                return false;
            }

            String actionMode = commHttpRequest.getMethod().toLowerCase();
            String getParams = getB(commHttpRequest.getQueryString());

            // A POST that lacks either field falls through and returns false without a message, so
            // the form is simply shown again.
            if (actionMode.equals("post") && getParams.equals("")) {
                //정상적인 로그인 시도

                if (commHttpRequest.getParameter("managerId") != null && commHttpRequest.getParameter("managerPw") != null) {
                    String managerId = getB(commHttpRequest.getParameter("managerId"));
                    String managerPw = getB(commHttpRequest.getParameter("managerPw"));

                    String pageReferer = getB(commHttpRequest.getHeader("referer")); //manager web jsp 페이지 실지 접근지점

                    // The credentials must be in the session before initSession runs, because it
                    // takes no arguments.
                    commHttpSession.setAttribute("vipManagerKey", managerId);
                    commHttpSession.setAttribute("vipManagerCode", managerPw);
                    commHttpSession.setAttribute("PageRef", pageReferer);

                    if (initSession() == false) {
                        this.message = "로그인 정보가 잘못되었습니다";
                        return false;
                    } else {
                        debugLog(logger, "#getLoginCk ===> 관리자가 접속하였습니다.");
                        // 3000 seconds is 50 minutes.
                        commHttpSession.setMaxInactiveInterval(3000); //50분(관리자웹권한) setMaxInactiveInterval 값은 초단위

                        commHttpResponse.sendRedirect("managerWeb.jsp");

                        return true;
                    }

                }

            } else { //POST 가 아니거나 쿼리스트링이 있는 접근은 로그인 정보를 제거

                commHttpSession.removeAttribute("vipManagerKey");
                commHttpSession.removeAttribute("vipManagerCode");
                // A plain GET shows the form silently; only requests with a query string get a
                // message and an error log with the client address.
                if (!getParams.equals("")) {
                    this.message = "올바르지 않은 접근방식입니다";
                    errorLog(logger, "#getLoginCk ===> 접속IP:" + commHttpRequest.getRemoteAddr() + " 에서 GET방식 로그인을 시도하였습니다.");
                }

            }
        } catch (IOException e) {
        }
        return false;
    }

    public final void setLoginView(JspWriter out) throws IOException {
        StringBuffer weblogin = new StringBuffer();

        try {
            // A true result writes nothing, because the response has already been redirected.
            if (!getLoginCk()) {  //false 일경우 로그인 폼으로
                weblogin.append("<div id='loginmain'>\n");
                weblogin.append("\t<div class='loginHidd'>\n");
                weblogin.append("\t\t<input type='button' class='loginHiddButt'/>\n");
                weblogin.append("\t</div>\n");
                weblogin.append("\t<div class='loginBox'>\n");
                weblogin.append("\t\t<div id='loginhead'>\n");
                weblogin.append("\t\t\t<input type='button' class='loginTitle' value='관리자로그인'/>\n");
                weblogin.append("\t\t</div>\n");
                weblogin.append("\t\t<div id='loginbody'>\n");
                weblogin.append("\t\t\t<form name='manager' action='' method='post'>\n");
                weblogin.append("\t\t\t\t<input class='inpbox' type='text' title='id' name='managerId' placeholder='아이디' /><br />\n");
                weblogin.append("\t\t\t\t<input class='inpbox' type='password' title='password' name='managerPw' placeholder='비밀번호' /><br />\n");
                weblogin.append("\t\t\t\t<input class='inpsmit' type='submit' value='로　그　인' />\n");
                weblogin.append("\t\t\t</form>\n");
                weblogin.append("\t\t</div>\n");
                weblogin.append("\t\t<div id='loginfoot'>\n");
                weblogin.append("\t\t\t<div class='loginUserinfo'>").append(getControlBrowser()).append(" 브라우저 접속중 입니다</div>\n");
                weblogin.append("\t\t</div>\n");
                weblogin.append("\t</div>\n");
                weblogin.append("</div>\n");

                // The message is escaped so that it cannot end the quoted JavaScript string or the
                // script element.
                message = message.equals("") ? "" : "<script>$(window).load(function() { alert('" + escapeScriptString(message) + "'); });</script>\n";
                weblogin.append(message);

            }

        } catch (Exception e) {
            // Discards any partly built form so that only the error panel is printed.
            weblogin.setLength(0);
            weblogin.append(getException(e));

        } finally {
            out.print(weblogin.toString());
        }
    }

    private static String escapeScriptString(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Writes the full stack trace to the debug log but shows only the exception's text and its top
     * frame in the page.
     */
    private String getException(Exception message) {
        StringBuffer exception = new StringBuffer();

        exception.append("</head>\n");
        exception.append("<body>\n");
        exception.append("<div id='errormain'>\n");
        exception.append("\t<div class='errorBox'>\n");
        exception.append("\t\t<div id='errormenu'>\n");
        exception.append("\t\t\t<input type='button' class='errorTitle' value='Manager Error'/>\n");
        exception.append("\t\t</div>\n");
        exception.append("\t\t<div id='errorbody'>\n");
        exception.append("\t\t\t<div class='errorcode'>\n");
        exception.append("\t\t\t\t관리자시스템 내부적 에러가 발생하였습니다.\n");
        exception.append("\t\t\t</div>");
        exception.append("\t\t\t<div class='errorcode'>\n");
        exception.append("\t\t\t\tTYPE: ").append(message).append("<br />\n");
        exception.append("\t\t\t</div>");

        StringBuffer logmessage = new StringBuffer();

        StackTraceElement[] messages = message.getStackTrace();
        for (int i = 0; i < messages.length; i++) {
            logmessage.append(messages[i]).append("\n");
        }

        debugLog(logger, logmessage.toString());

        exception.append("\t\t\t<div class='errorcode'>\n");
        exception.append("\t\t\t\tINFO: ").append(messages[0]).append("<br />\n");
        exception.append("\t\t\t</div>");
        exception.append("\t\t</div>");
        exception.append("\t\t<div id='errormenu'>\n");
        exception.append("\t\t\t<input type='button' class='menu_butt errorbutt' onclick='parent.location.href = \"\";' value='돌 아 가 기' />\n");
        exception.append("\t\t</div>\n");
        exception.append("\t</div>\n");
        exception.append("</div>\n"); //main

        return exception.toString();
    }

}
