/*
 * Drives a manager login page for one request. setLoginView first runs initCreateSession, which
 * does one of three things: it consumes an error flag left in the session, checks an encrypted
 * POST login and redirects to manager2016.jsp, or rejects the request and sets a message. When no
 * redirect happens, a new key pair is made, its private part is stored in the session under
 * __rsaPrivateKey__, and its public modulus and exponent go into hidden fields of the generated
 * HTML. The session and the message field carry state between the two methods. The private key
 * must be read by initCreateSession before setLoginView replaces it.
 */
package com.valmeto.common.web;

import com.valmeto.common.sys.CommControl;
import com.valmeto.common.util.ConvertCode;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class WebLoginSession2016 extends CommControl {
	
	private ConvertCode convertCode = null;
	/**
	 * Text shown in a browser alert by setLoginView; it stays empty unless initCreateSession
	 * rejects or flags the request, so an empty value means no alert script is emitted.
	 */
	private String message 		= "";
	/**
	 * Assigned from the inherited commLog at the start of initCreateSession, which setLoginView
	 * always calls first, so getException can log through it.
	 */
	private Logger logger;

	public WebLoginSession2016(	HttpServletRequest commHttpRequest,
								HttpServletResponse commHttpResponse,
								PageContext pagecontext,
								HttpSession commHttpSession) {

		// Stores the servlet objects in the inherited fields that every method here reads, then
		// sets up the logger under this class name.
		this.commHttpRequest = commHttpRequest;
		this.commHttpResponse = commHttpResponse;
		this.commPageContext = pagecontext;
		this.commHttpSession = commHttpSession;
		initLogger("WebLoginSession2016");
	}

	/**
	 * Returns true only after a successful login has been stored in the session and a redirect
	 * sent; every false return leaves the caller to render the login form, with message set when
	 * the user should be told why.
	 */
	public boolean initCreateSession() {
		try {
			logger = commLog;
			String accessErr = getB(commHttpSession.getAttribute("accessErr"));

			// A "managerWeb" flag is taken as an access error set elsewhere; it shows the stored
			// error text if there is one, or else the default text. All three keys are removed so
			// the alert appears only once.
			if (accessErr.equals("managerWeb")) {
				String accessErrMsg = getB(commHttpSession.getAttribute("accessErrMsg"));
				message = "로그인을 하신후 이용하실수 있습니다.";

				if (!accessErrMsg.equals("")) {
					message = accessErrMsg;
				}

				commHttpSession.removeAttribute("__rsaPrivateKey__");
				commHttpSession.removeAttribute("accessErr");
				commHttpSession.removeAttribute("accessErrMsg");
				return false;
			}

			String actionMode = commHttpRequest.getMethod().toUpperCase();
			String getParams = getB(commHttpRequest.getQueryString());

			// Only a POST with an empty query string is treated as a login attempt. A POST missing
			// either securedKey or securedCode skips this block and ends at the final return false
			// with no message.
			if (actionMode.equals("POST") && getParams.equals("")) {
				if ((commHttpRequest.getParameter("securedKey") != null) && (commHttpRequest.getParameter("securedCode") != null)) {
					convertCode = new ConvertCode();
					// Decrypts the submitted pair with the private key issued on the previous page
					// view; this has to happen before setLoginView stores a new key, or the pair
					// could not be read.
					Map<String, String> securedKeyGenerator = convertCode.getSecuredKey(commHttpSession.getAttribute("__rsaPrivateKey__"),
																						getB(commHttpRequest.getParameter("securedKey")),
																						getB(commHttpRequest.getParameter("securedCode")));

					// A null result means the pair could not be decoded, so the request fails
					// before anything is written to the session.
					if (securedKeyGenerator == null) {
						message = "로그인 정보가 확인되지 않습니다";
						return false;
					}

					String managerId = getB(securedKeyGenerator.get("managerId"));
					String managerPw = getB(securedKeyGenerator.get("managerPw"));
					String pageReferer = getB(commHttpRequest.getHeader("referer"));

					// Credentials and the referer are put in the session before initSession runs,
					// so initSession can read them from there.
					commHttpSession.setAttribute("vipManagerKey", managerId);
					commHttpSession.setAttribute("vipManagerCode", managerPw);
					commHttpSession.setAttribute("PageRef", pageReferer);

					if (initSession()) {
						debugLog(logger, "#initCreateSession ===> 관리자가 접속하였습니다.");
						// 3000 seconds, that is 50 minutes of inactivity, before the servlet
						// container expires the session.
						commHttpSession.setMaxInactiveInterval(3000); //SECOND
						// sendRedirect may throw IOException, which is caught below and turned
						// into false; after a true return the caller writes no page body.
						commHttpResponse.sendRedirect("manager2016.jsp");
						return true;
					} else {
						message = "로그인 정보가 잘못되었습니다";
						return false;
					}
				}
			} else {	//POST 방식의 Param이 정상이 아닌경우
				// A GET, or any request with a query string, drops stored credentials. A plain GET
				// with no query string shows the form without a message, while a query string adds
				// a message and an error log entry with the client address.
				commHttpSession.removeAttribute("vipManagerKey");
				commHttpSession.removeAttribute("vipManagerCode");

				if (!getParams.equals("")) {
					message = "올바르지 않은 접근방식입니다";
					errorLog(logger, "#initCreateSession ===> 접속IP:" + commHttpRequest.getRemoteAddr() + " 에서 GET방식 로그인을 시도하였습니다." );
				}

				return false;
			}
		} catch (IOException e) {
			return false;
		}

		return false;
	}

	/**
	 * Builds the whole response in one buffer and prints it in finally, so the client gets either
	 * the full login page, the error page, or nothing when initCreateSession has already
	 * redirected.
	 */
	public final void setLoginView(JspWriter out) throws IOException {

		StringBuffer htmlMainTag = new StringBuffer();

		try {
			if (initCreateSession()) {
				return ;
			}

			convertCode = new ConvertCode();
			// A fresh key pair is generated on every rendering; the private key replaces any
			// earlier one in the session, so only the most recently served form can be decrypted.
			Map<String, Object> securedKeyGenerator = convertCode.setSecuredKey();
			commHttpSession.setAttribute("__rsaPrivateKey__", securedKeyGenerator.get("privateKey"));

			Map<String, String> network = getControlNetwork();
			htmlMainTag.append(String.format("<!-- HostName : %s -->\r\n", getB(network.get("webHostName"))));
			htmlMainTag.append(String.format("<!-- HostAddr : %s -->\r\n", getB(network.get("webHostAddr"))));

			htmlMainTag.append("<html lang='ko'>\n");
			htmlMainTag.append("<head>\n");
			htmlMainTag.append("\t<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, target-densitydpi=medium-dpi' />\n");
			htmlMainTag.append("\t<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>\n");
			htmlMainTag.append("\t<title>ManagerLogin</title>\n");
			htmlMainTag.append("\t<link rel='stylesheet' type='text/css' href='jsStyle/manager2016.css'/>\n");
			htmlMainTag.append("\t<script src='jsStyle/jquery-1.11.3.min.js'></script>\n");
			htmlMainTag.append("\t<script src='jsStyle/placeholders.min.js'></script>\n");
			htmlMainTag.append("\t<script src='jsStyle/manager2016.js'></script>\n");
			htmlMainTag.append("\t<script src='jsStyle/jsrsa/jsbn.js'></script>\n");
			htmlMainTag.append("\t<script src='jsStyle/jsrsa/rsa.js'></script>\n");
			htmlMainTag.append("\t<script src='jsStyle/jsrsa/prng4.js'></script>\n");
			htmlMainTag.append("\t<script src='jsStyle/jsrsa/rng.js'></script>\n");
			htmlMainTag.append("</head>\n");
			htmlMainTag.append("<body>\n");
			htmlMainTag.append("<div id='index-root'>\n");
			htmlMainTag.append("	<div class='index-header'>\n");
			htmlMainTag.append("		<input type='button' onclick='managerJs.setproperties();'/>\n");
			htmlMainTag.append("	</div>\n");
			htmlMainTag.append("	<div id='index-body'>\n");
			htmlMainTag.append("		<div class='index-body-header'>\n");
			htmlMainTag.append("			<input type='button' value='관리자로그인'/>\n");
			htmlMainTag.append("		</div>\n");
			htmlMainTag.append("		<div class='index-body-main'>\n");
			htmlMainTag.append("			<input type='text' id='managerId' title='id' name='managerId' autofocus placeholder='아이디' /><br />\n");
			htmlMainTag.append("			<input type='password' id='managerPw' title='password' name='managerPw' onKeyDown='managerJs.keyEvent()' placeholder='비밀번호' /><br />\n");
			htmlMainTag.append(String.format("			<input type='hidden' id='publicKeyModulus' title='publicKeyModulus' name='publicKeyModulus' value='%s' />\n", getB(securedKeyGenerator.get("publicKeyModulus"))));
			htmlMainTag.append(String.format("			<input type='hidden' id='publicKeyExponent' title='publicKeyExponent' name='publicKeyExponent' value='%s' />\n", getB(securedKeyGenerator.get("publicKeyExponent"))));
			// The visible id and password fields sit outside the form; only the hidden securedKey
			// and securedCode fields inside it are posted, and the empty action posts back to the
			// same page.
			htmlMainTag.append("			<form id='manager-login' name='manager-login' action='' method='post'>\n");
			htmlMainTag.append("				<input type='hidden' id='securedKey' title='securedKey' name='securedKey' value='' />\n");
			htmlMainTag.append("				<input type='hidden' id='securedCode' title='securedCode' name='securedCode' value='' />\n");
			htmlMainTag.append("				<input type='submit' id='managerlogin' value='로　그　인' />\n");
			htmlMainTag.append("			</form>\n");
			htmlMainTag.append("		</div>\n");
			htmlMainTag.append("		<div id='index-body-foot'>");
			htmlMainTag.append(getControlBrowser()).append(" 브라우저 접속중 입니다<br/><br/>\n");
			htmlMainTag.append("Brightmoor Manager System - ");
			htmlMainTag.append(String.format("ver %s ( %s )", SYS_VERSION, SYS_UPDATE));
			htmlMainTag.append("<br>Copyright Ⓒ 2016 by brightadmin. All rights reserved</div>");
			htmlMainTag.append("	</div>\n");
			htmlMainTag.append("</div>\n");

			// After the page loads, the alert shows the message and then the browser goes to
			// index.jsp.
			if (!message.equals("")) {
				htmlMainTag.append("<script>\n");
				htmlMainTag.append("	$(window).load(function() {\n");
				htmlMainTag.append(String.format("		alert('%s');\n", message));
				htmlMainTag.append("		window.location.replace('index.jsp');\n");
				htmlMainTag.append("	});\n");
				htmlMainTag.append("</script>\n");
			}

			htmlMainTag.append("</body>\n");
			htmlMainTag.append("</html>\n");
		} catch (Exception e) {
			// Clears any partly built login HTML so the error page is not appended after half a
			// page.
			htmlMainTag.setLength(0);
			htmlMainTag.append(getException(e));
		} finally {
			out.print(htmlMainTag.toString());
		}
	}

	/**
	 * Escapes the exception text and its first stack frame before inserting them into HTML; for
	 * example "a<b" becomes "a&lt;b". The full stack trace goes only to the debug log.
	 */
	private String getException(Exception message) {
		StringBuffer exception = new StringBuffer();
		exception.append("<html lang='ko'>\n");
		exception.append("<head>\n");
		exception.append("	<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>\n");
		exception.append("	<title>AIReport Manager</title>\n");
		exception.append("	<link rel='stylesheet' type='text/css' href='jsStyle/manager2016.css'/>\n");
		exception.append("	<script src='jsStyle/jquery-1.11.3.min.js'></script>\n");
		exception.append("</head>\n");
		exception.append("<body>\n");
		exception.append("<div id='manager-error'>\n");
		exception.append("	<div class='manager-error-main'>\n");
		exception.append("		<div class='error-header'>\n");
		exception.append("			<input type='button' title='error' value='Manager Error'/>\n");
		exception.append("		</div>\n");
		exception.append("		<div class='error-body'>\n");
		exception.append("			<div class='error-main'>");
		exception.append("관리자시스템 내부적 에러가 발생하였습니다.<br />\n");
		exception.append("ERROR: ").append(escapeHtml(String.valueOf(message))).append("<br />\n");
		StringBuffer logmessage = new StringBuffer();
		StackTraceElement[] messages = message.getStackTrace(); 

		for (int i = 0; i < messages.length; i++) {
			logmessage.append(messages[i]).append("\n");
		}

		debugLog(logger, logmessage.toString());

		// An exception with an empty stack trace gets no INFO line.
		if (messages.length > 0) {
			exception.append("INFO: ").append(escapeHtml(String.valueOf(messages[0]))).append("<br />\n");
		}

		exception.append("			</div>\n");
		exception.append("		</div>\n");
		exception.append("		<div class='error-foot'>\n");
		exception.append("			<input type='button' class='menu_butt errorbutt' title='back' onclick='managerJs.loginhome();' value='돌 아 가 기' />\n");
		exception.append("		</div>\n");
		exception.append("		<div id='manager-main-copy'>Brightmoor Manager System<br>Copyright Ⓒ 2016 by brightadmin. All rights reserved</div>\n");
		exception.append("	</div>\n");
		exception.append("</div>\n");
		exception.append("<script src='jsStyle/manager2016.js'></script>\n");
		return exception.toString();
	}

	/**
	 * Replaces the five characters that are special in HTML text and quoted attributes; all other
	 * characters are copied unchanged, so the result is at least as long as the input.
	 */
	private static String escapeHtml(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
