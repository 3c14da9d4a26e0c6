/*
 * Renders the manager login view through WebLoginSession and WebLoginSession2016 with Spring mocks
 * and reads the HTML from the response. One session is shared across each test's requests.
 * Attributes set by one view are therefore seen by the next: the stored login attempt, the access
 * error flag and the RSA private key. The 2016 page publishes an RSA public key as hidden fields
 * and keeps the private key in the session. The test encrypts credentials with that key, as a
 * browser would, and posts them back.
 */
package com.valmeto.common.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** The manager login pages as index.jsp renders them. */
class LoginTest {

	private final MockServletContext context = new MockServletContext();
	/**
	 * Every request in a test uses this session, so state carries between views.
	 */
	private final MockHttpSession session = new MockHttpSession(context);

	private String view(boolean page2016, MockHttpServletRequest request) throws Exception {
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// UTF-8 so the Korean alert texts read back intact.
		response.setCharacterEncoding("UTF-8");
		MockPageContext pageContext = new MockPageContext(context, request, response);
		if (page2016) {
			new WebLoginSession2016(request, response, pageContext, session).setLoginView(pageContext.getOut());
		} else {
			new WebLoginSession(request, response, pageContext, session).setLoginView(pageContext.getOut());
		}
		return response.getContentAsString();
	}

	private static MockHttpServletRequest post(String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/manager/index.jsp");
		// Each post carries a referer from the manager page, as a form submitted from it would.
		request.addHeader("referer", "http://127.0.0.1/app/manager/index.jsp");
		// params alternate name and value; an odd count throws on the missing value.
		for (int i = 0; i < params.length; i += 2) request.addParameter(params[i], params[i + 1]);
		return request;
	}

	@Test
	void loginFormAndItsMessages() throws Exception {
		String form = view(false, new MockHttpServletRequest("GET", "/manager/index.jsp"));
		assertTrue(form.contains("name='managerId'"), form);
		assertFalse(form.contains("alert("), form);

		MockHttpServletRequest query = new MockHttpServletRequest("GET", "/manager/index.jsp");
		// Credentials in the query string of a GET are answered with an alert.
		query.setQueryString("managerId=a");
		assertTrue(view(false, query).contains("alert('올바르지 않은 접근방식입니다')"));

		// With accessErr set to managerWeb, the next view shows the login-required alert once; the
		// view after it has none, so the flag is used up.
		session.setAttribute("accessErr", "managerWeb");
		assertTrue(view(false, new MockHttpServletRequest("GET", "/")).contains("alert('로그인을 하신후 이용하실수 있습니다.')"));
		assertFalse(view(false, new MockHttpServletRequest("GET", "/")).contains("alert("));

		// A failed post stores the id and password in the session, and the next GET clears
		// vipManagerKey.
		String wrong = view(false, post("managerId", "admin", "managerPw", "pass"));
		assertTrue(wrong.contains("alert('로그인 정보가 잘못되었습니다')"), wrong);
		assertEquals("admin", session.getAttribute("vipManagerKey"));
		assertEquals("pass", session.getAttribute("vipManagerCode"));
		view(false, new MockHttpServletRequest("GET", "/"));
		assertNull(session.getAttribute("vipManagerKey"));
	}

	@Test
	void rsaLoginIsDecryptedIntoTheSession() throws Exception {
		String page = view(true, new MockHttpServletRequest("GET", "/manager/index.jsp"));
		assertFalse(page.contains("alert("), page);
		// The modulus and exponent are read as hex from hidden inputs in the page.
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(hidden(page, "publicKeyModulus"), 16), new BigInteger(hidden(page, "publicKeyExponent"), 16)));
		assertTrue(session.getAttribute("__rsaPrivateKey__") instanceof PrivateKey);

		// The values are decrypted with the session's private key before the same check, so the
		// plain text lands in the session.
		String wrong = view(true, post("securedKey", encrypt(publicKey, "관리자"), "securedCode", encrypt(publicKey, "pw!")));
		assertTrue(wrong.contains("alert('로그인 정보가 잘못되었습니다')"), wrong);
		assertEquals("관리자", session.getAttribute("vipManagerKey"));
		assertEquals("pw!", session.getAttribute("vipManagerCode"));

		// Without the private key the secured values cannot be read, and a different alert is
		// shown.
		session.removeAttribute("__rsaPrivateKey__");
		String refused = view(true, post("securedKey", "00", "securedCode", "00"));
		assertTrue(refused.contains("alert('로그인 정보가 확인되지 않습니다')"), refused);
	}

	private static String hidden(String page, String name) {
		// Expects a single-quoted name followed by a lowercase hex value attribute, in that order.
		Matcher matcher = Pattern.compile("name='" + name + "' value='([0-9a-f]+)'").matcher(page);
		assertTrue(matcher.find(), page);
		return matcher.group(1);
	}

	private static String encrypt(PublicKey publicKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// Left-pads to 512 hex digits so leading zero bytes dropped by BigInteger are kept.
		return String.format("%0512x", new BigInteger(1, cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
	}
}
