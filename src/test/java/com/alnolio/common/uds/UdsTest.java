/*
 * Checks that AICommUds and AIReportUds turn each kind of source given to setUdsData into the
 * expected XML, JSON or record list: request parameters, stored procedures, prepared statements,
 * HTTP responses, given XML and JSON. Before every test, webApp builds a throwaway web app under
 * the temp dir and starts a local HTTP server; its WEB-INF/AIReport.properties points pdfPath and
 * logging there. stop shuts the server down after each test. Each request the server gets is
 * recorded in calls, so tests can check what was sent, in arrival order.
 */
package com.alnolio.common.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.activeintra.manager.AIScriptManager;
import com.activeintra.manager.HttpParameterDecoder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** UDS report data from parameters, procedures, statements, HTTP sources and given XML/JSON. */
public class UdsTest {

	/**
	 * JUnit injects a fresh directory per test before webApp runs; it is the web app root, and
	 * pdfPath points at its out folder, so saved files are checked there.
	 */
	@TempDir
	Path dir;

	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/report/uds.jsp");
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	/**
	 * Built in webApp, not here, because it needs the servlet context made from dir, which is
	 * still null while fields are initialized.
	 */
	private MockPageContext pageContext;

	private HttpServer server;
	private String url;
	/**
	 * The server handler adds one "METHOD rawQuery body" entry per request, in arrival order, and
	 * tests read the entries by index.
	 */
	private final List<String> calls = new ArrayList<String>();

	@BeforeEach
	void webApp() throws Exception {
		Files.createDirectories(dir.resolve("WEB-INF"));
		// pdfPath ends in a slash, so the save name "saved" resolves to out/saved.xml, which
		// parametersBecomeRowsAndAStaticRow reads back.
		Files.write(dir.resolve("WEB-INF/AIReport.properties"), ("pdfPath=" + dir + "/out/\nmanagerLogPath=" + dir
				+ "/logs/\nmanagerLogName=uds.log\nmanagerLogLevel=DEBUG\n").getBytes(StandardCharsets.UTF_8));
		// The file: base path makes the mock context resolve resources under dir, where the
		// properties file was just written.
		MockServletContext context = new MockServletContext("file:" + dir, new FileSystemResourceLoader());
		// UTF-8 lets getContentAsString in frameworkJsonBecomesXml decode the Korean text written
		// through the page context.
		response.setCharacterEncoding("UTF-8");
		pageContext = new MockPageContext(context, request, response);

		// Port 0 lets the system pick a free port and backlog 0 takes the system default; url is
		// built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data.xml", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			// The body is drained to -1 so a POST body is recorded whole; for a GET it stays
			// empty.
			for (int read; (read = in.read()) != -1;) body.write(read);
			// getRawQuery is null when the URL has no query, which is why a POST entry begins with
			// "POST null".
			calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body);
			// The response is the same for every request; "&amp;#96;" becomes "&#96;" after one
			// unescape and a backtick after a second, so bufferCutsOneDocumentPerRecord expects
			// "Tom & 2`".
			byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><title>목록</title>\n<list><item><a>1</a></item>"
					+ "<item><a>Tom &amp; 2&amp;#96;</a></item></list></result>").getBytes(StandardCharsets.UTF_8);
			// The length is the exact byte count, so the client reads to the end of the XML.
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.xml";
	}

	@AfterEach
	void stop() {
		// Delay 0 stops at once instead of waiting for open exchanges.
		server.stop(0);
	}

	@Test
	void parametersBecomeRowsAndAStaticRow() throws Exception {
		request.addParameter("name", "kim");
		// The name is grid[0] percent-encoded; the expected element grid0_param shows the brackets
		// dropped and _param appended, and the string 1 and number 2 both come out as CDATA text.
		request.addParameter("grid%5B0%5D", "{\"list\":[{\"a\":\"1\"},{\"a\":2}]}");
		// A single JSON object under row, not a list, still yields a one_param block with one row.
		request.addParameter("one", "{\"row\":{\"b\":3}}");
		request.addParameter("reportMode", "pdf");
		// save:true with name:saved makes getUdsXml and getUdsJson also write out/saved.xml and
		// out/saved.json under pdfPath.
		request.addParameter("udsParams", "save:true,name:saved");
		request.setAttribute("udsParams", "mode:");
		AICommUds uds = new AICommUds(request, pageContext);
		uds.setUdsData("parameter");
		String xml = uds.getUdsXml();
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<root>\r\n"), xml);
		assertTrue(xml.contains("\t<grid0_param>\r\n\t\t<row>\r\n\t\t\t<a><![CDATA[1]]></a>\r\n\t\t</row>\r\n\t\t<row>\r\n\t\t\t<a><![CDATA[2]]></a>"), xml);
		assertTrue(xml.contains("\t<one_param>\r\n\t\t<row>\r\n\t\t\t<b><![CDATA[3]]></b>"), xml);
		// Plain parameters such as name land in the ststic block, while reportMode is expected to
		// be left out.
		assertTrue(xml.contains("<name><![CDATA[kim]]></name>") && xml.contains("<ststic>"), xml);
		assertFalse(xml.contains("reportMode"), xml);
		// The saved file holds exactly the string getUdsXml returned.
		assertEquals(xml, new String(Files.readAllBytes(dir.resolve("out/saved.xml")), StandardCharsets.UTF_8));

		// In the JSON form ststic is a list whose first object holds the plain parameters, and
		// grid0_param keeps its two rows.
		JSONObject json = (JSONObject) new JSONParser().parse(uds.getUdsJson());
		assertEquals("kim", ((JSONObject) ((List<?>) json.get("ststic")).get(0)).get("name"));
		assertEquals(2, ((List<?>) json.get("grid0_param")).size());
		assertTrue(Files.exists(dir.resolve("out/saved.json")));
	}

	@Test
	void saveNameMayNotLeaveThePdfPath() throws Exception {
		// A save name with ../ must not write outside pdfPath, yet the XML is still produced.
		request.addParameter("udsParams", "save:true,name:../escaped");
		AICommUds uds = new AICommUds(request, pageContext);
		uds.setUdsData("parameter");
		assertTrue(uds.getUdsXml().contains("<ststic>"));
		// dir/escaped.xml is where out/../escaped.xml would resolve.
		assertFalse(Files.exists(dir.resolve("escaped.xml")));
	}

	@Test
	void reportUdsReadsTheRequestWithItsEncoder() throws Exception {
		// Mimics a container reading UTF-8 bytes as ISO-8859-1: the Korean value arrives as one
		// char per byte.
		request.addParameter("name", new String("이름".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("city", "Seoul");
		// AIReportUds is expected to restore that text on its own and to add the map entries next
		// to the request parameters.
		AIReportUds uds = new AIReportUds(request, mapParam);
		uds.setUdsData("parameter");
		String xml = uds.getUdsXml();
		assertTrue(xml.contains("<name><![CDATA[이름]]></name>") && xml.contains("<city><![CDATA[Seoul]]></city>"), xml);

		AICommUds encoded = new AICommUds(request, pageContext);
		// AICommUds restores it only when given the from:to charset pair, which reverses the
		// mis-decoding above.
		encoded.setEncoder("ISO-8859-1:UTF-8");
		encoded.setUdsData("parameter");
		assertTrue(encoded.getUdsXml().contains("<name><![CDATA[이름]]></name>"));
	}

	@Test
	void frameworkDecoderParameters() throws Exception {
		request.addParameter("name", "lee");
		// An empty parameter paired with a same-named attribute; the expected note element carries
		// the attribute's value.
		request.addParameter("note", "");
		request.setAttribute("note", "from the attribute");
		AICommUds uds = new AICommUds(new HttpParameterDecoder(request), pageContext);
		uds.setUdsData("parameter");
		String xml = uds.getUdsXml();
		assertTrue(xml.contains("<name><![CDATA[lee]]></name>") && xml.contains("<note><![CDATA[from the attribute]]></note>"), xml);

		AICommUds http = new AICommUds(new HttpParameterDecoder(request), pageContext);
		// The decoder wrapper is also accepted by the HTTP source and, below, by the map
		// constructor.
		http.setUdsData("http", url, "", "UTF-8");
		assertTrue(http.getUdsXml().contains("<list>"));

		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("city", "Seoul");
		AICommUds mapped = new AICommUds(new HttpParameterDecoder(request), mapParam);
		mapped.setUdsData("parameter");
		assertTrue(mapped.getUdsXml().contains("<city><![CDATA[Seoul]]></city>"));
	}

	/** The stored procedure of the H2 test database: rows of (a, b) for b from 1 to n. */
	public static ResultSet rows(Connection connection, String a, int n) throws Exception {
		// H2 calls this static method by class name for the GET_ROWS alias and passes its own
		// connection as the first argument; SYSTEM_RANGE(1, n) gives one row per integer, so n=2
		// yields two rows with the same A.
		return connection.createStatement().executeQuery("SELECT '" + a + "' AS A, X AS B FROM SYSTEM_RANGE(1, " + n + ")");
	}

	/** The same procedure with one parameter: one row. */
	public static ResultSet rows(Connection connection, String a) throws Exception {
		// H2 chooses between the overloads by argument count, so GET_ROWS with one argument
		// returns a single row.
		return rows(connection, a, 1);
	}

	@Test
	void procedureRowsThroughTheConnection() throws Exception {
		// Sets up connection key main from VDbTest.h2("uds"); the finally block resets it and the
		// cached properties.
		com.valmeto.VDbTest.dbManager("main:@" + com.valmeto.VDbTest.h2("uds"), "");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the alias
		// created here stays visible to later connections to the same database.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:uds;DB_CLOSE_DELAY=-1", "sa", "");
				Statement statement = connection.createStatement()) {
			statement.execute("CREATE ALIAS IF NOT EXISTS GET_ROWS FOR \"" + getClass().getName() + ".rows\"");
			Map<String, String> mapParam = new HashMap<String, String>();
			mapParam.put("a", "x");
			mapParam.put("b", "2");
			AICommUds uds = new AICommUds(mapParam, "main");
			// The spec is procedure=type:key pairs: s:a passes "x" as a string and i:b passes 2 as
			// an integer, so two rows come back inside list_procedure.
			uds.setUdsData("list", "GET_ROWS=s:a|i:b");
			String xml = uds.getUdsXml();
			assertTrue(xml.contains("<list_procedure>"), xml);
			// Splitting on the A element counts its occurrences: two matches give three pieces,
			// minus one.
			assertEquals(2, xml.split("<A><!\\[CDATA\\[x]]></A>").length - 1, xml);
			assertTrue(xml.contains("<X><![CDATA[2]]></X>"), xml);

			AICommUds single = new AICommUds(mapParam, "main");
			single.setUdsData("single", "GET_ROWS=s:a");
			String one = single.getUdsXml();
			assertTrue(one.contains("<single_procedure>") && one.contains("<A><![CDATA[x]]></A>"), one);

			// mapParam changes after the constructor, and the expected main value shows the entry
			// added next is still used; here the pairs are separated by a comma instead of |.
			AIReportUds report = new AIReportUds(mapParam, null);
			mapParam.put("connNm", "main");
			report.setUdsData("one", "GET_ROWS=s:connNm,i:b");
			assertTrue(report.getUdsXml().contains("<A><![CDATA[main]]></A>"));
		} finally {
			// Clears the global connection setup and AIScriptManager.aiProps so later tests do not
			// inherit them.
			com.valmeto.VDbTest.dbManager("", "");
			AIScriptManager.aiProps = null;
		}
	}

	@Test
	void statementRowsAndAFailingStatementSkipped() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:query", "sa", "")) {
			AIReportUds uds = new AIReportUds(request, pageContext);
			// Each prepared statement becomes a name_query block; bad's statement fails when run
			// because 'x' cannot be cast to INT, and the test expects that source to be skipped
			// while people stays.
			uds.setUdsData("people", connection.prepareStatement("SELECT 'kim' AS NAME UNION ALL SELECT 'lee'"));
			uds.setUdsData("bad", bad(connection));
			String xml = uds.getUdsXml();
			assertTrue(xml.contains("<people_query>") && xml.contains("<NAME><![CDATA[lee]]></NAME>"), xml);
			assertFalse(xml.contains("bad_query"), xml);
		}
	}

	private static java.sql.PreparedStatement bad(Connection connection) throws Exception {
		java.sql.PreparedStatement statement = connection.prepareStatement("SELECT CAST(? AS INT)");
		statement.setString(1, "x");
		return statement;
	}

	@Test
	void httpSourcesByGetAndPost() throws Exception {
		request.addParameter("name", "kim");
		// The &, % and # must be form-encoded in the GET query, as in Kim+Lee+%26+100%25%23.
		request.addParameter("who", "Kim Lee & 100%#");
		AICommUds get = new AICommUds(request, pageContext);
		get.setUdsData("http", url, "", "UTF-8");
		// The GET result is the server XML itself, without the newline that followed its
		// declaration.
		assertTrue(get.getUdsXml().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><title>목록</title>"));

		AICommUds post = new AICommUds(request, pageContext);
		// "MAP" with "UTF-8|POST" sends the parameters as a map XML body with no query string, as
		// calls.get(1) checks.
		post.setUdsData("http", url, "MAP", "UTF-8|POST");
		assertTrue(post.getUdsXml().contains("<list>"));
		assertTrue(calls.get(0).startsWith("GET ") && calls.get(0).contains("name=kim&"), calls.get(0));
		assertTrue(calls.get(0).contains("who=Kim+Lee+%26+100%25%23&"), calls.get(0));
		assertTrue(calls.get(1).startsWith("POST null <map>") && calls.get(1).contains("<name>kim</name>"), calls.get(1));

		AICommUds info = new AICommUds(request, pageContext);
		// The single info string form; the expected source= entry shows D:source sends the url
		// itself as a parameter named source.
		info.setUdsData("http", url, "D:source,C:UTF-8,M:POST");
		assertTrue(info.getUdsXml().contains("<list>"));
		assertTrue(calls.get(2).contains("source=" + URLEncoder.encode(url, "UTF-8") + "&"), calls.get(2));
	}

	@Test
	void customizeThroughBothClasses() throws Exception {
		AICommUds uds = new AICommUds(request, pageContext);
		// AICommUds takes method and charset together as "POST|UTF-8", AIReportUds takes them as
		// separate arguments; the count of two server calls shows each request went out once.
		uds.setUdsData("XML", url, "", "", "POST|UTF-8");
		assertTrue(uds.getUdsXml().contains("<title>목록</title>"));

		AIReportUds report = new AIReportUds(request, pageContext);
		report.setUdsData("XML", url, "", "GET", "UTF-8");
		assertTrue(report.getUdsXml().contains("<title>목록</title>"));
		assertEquals(2, calls.size());
	}

	@Test
	void bufferCutsOneDocumentPerRecord() throws Exception {
		// tableInfo says where to cut: each item under list becomes its own document, keeping the
		// title sibling under result.
		request.addParameter("tableInfo", "{\"rootNode\":\"list\",\"listNode\":\"item\",\"topNode\":\"Y|N\"}");
		AICommUds uds = new AICommUds(request, pageContext);
		uds.setUdsData("XML", url, "", "buffer", "GET|UTF-8");
		// getUdsArrXml returns one string per record, with values in CDATA and entities unescaped.
		List<String> records = uds.getUdsArrXml();
		assertEquals(2, records.size());
		assertEquals("<result><title><![CDATA[목록]]></title><item><a><![CDATA[1]]></a></item></result>", records.get(0));
		assertEquals("<result><title><![CDATA[목록]]></title><item><a><![CDATA[Tom & 2`]]></a></item></result>", records.get(1));
	}

	@Test
	void websquareGroupsRowsByTheirNode() throws Exception {
		request.addParameter("xmlSet", "<root><head><x>1</x></head><data id='people'><row><name>kim</name><age>7</age></row>"
				+ "<row><name>lee &amp; park</name><age>9</age></row></data></root>");
		// baseNode data with attrType id names each group by its id attribute, here people; an
		// empty valueNode reads values from element text.
		request.addParameter("tableInfo", "{\"baseNode\":\"data\",\"attrType\":\"id\",\"valueNode\":\"\"}");
		AICommUds uds = new AICommUds(request, pageContext);
		uds.setUdsData("websquare");
		String xml = uds.getUdsXml();
		assertTrue(xml.contains("<people>\r\n\t\t<row>\r\n") && xml.contains("<name><![CDATA[kim]]></name>"), xml);
		assertTrue(xml.contains("<name><![CDATA[lee & park]]></name>") && xml.contains("<age><![CDATA[9]]></age>"), xml);

		MockHttpServletRequest attributes = new MockHttpServletRequest("GET", "/report/uds.jsp");
		attributes.addParameter("xmlSet", "<root><head value='h'/><data id='people'><row><name value='kim'/></row></data></root>");
		// valueNode value reads each field from its value attribute instead of its text.
		attributes.addParameter("tableInfo", "{\"baseNode\":\"data\",\"attrType\":\"id\",\"valueNode\":\"value\"}");
		AICommUds byAttribute = new AICommUds(attributes, pageContext);
		byAttribute.setUdsData("websquare");
		assertTrue(byAttribute.getUdsXml().contains("<name><![CDATA[kim]]></name>"));
	}

	@Test
	void givenXmlIsFiltered() throws Exception {
		request.addParameter("given", "<root><a>[1]</a></root>");
		AIReportUds report = new AIReportUds(request, pageContext);
		// The filter replaces [1] with one in the given XML, and xmldata:given names the parameter
		// holding it; the result is that XML as is, without the usual wrapper.
		report.setUdsFilter("[1]", "one");
		report.setUdsData("xmldata:given");
		assertEquals("<root><a>one</a></root>", report.getUdsXml());

		AICommUds uds = new AICommUds(request, pageContext);
		// With no parameter name only the declaration and an empty root are produced.
		uds.setUdsData("xmldata");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<root>\r\n</root>", uds.getUdsXml());
	}

	@Test
	void frameworkJsonBecomesXml() throws Exception {
		JSONObject json = (JSONObject) new JSONParser().parse(
				"{\"grid\":[{\"a\":\"1\",\"sub\":[{\"b\":\"2\"}]}],\"title\":\"제목\",\"info\":{\"k\":\"v\"}}");
		AICommUds parameters = new AICommUds(request, pageContext);
		parameters.setUdsData("parameter");
		// Both objects write into the same JSP writer, so the response first holds the parameter
		// output, expected to contain runing y, then the converted JSON.
		parameters.getJsonXml(pageContext.getOut());
		AICommUds uds = new AICommUds(request, pageContext);
		uds.setUdsData("JSON", json);
		uds.getJsonXml(pageContext.getOut());
		String xml = response.getContentAsString();
		assertTrue(xml.startsWith("<root>\r\n") && xml.contains("<runing><![CDATA[y]]></runing>"), xml);
		assertTrue(xml.contains("\t<grid>\r\n\t\t<row>\r\n") && xml.contains("<a><![CDATA[1]]></a>"), xml);
		// A list nested in a row becomes a nested block one tab deeper with its own row elements.
		assertTrue(xml.contains("\t\t\t<sub>\r\n\t\t\t\t<row>\r\n\t\t\t\t\t<b><![CDATA[2]]></b>"), xml);
		assertTrue(xml.contains("<title><![CDATA[제목]]></title>") && xml.contains("<k><![CDATA[v]]></k>"), xml);
	}

	@Test
	void engineDataSourcesCarryTheXml() throws Exception {
		String xml = "<root><people><row><name>kim</name><age>7</age></row><row><name>lee</name><age>9</age></row></people></root>";
		// AIUserSet reads the XML given as the only object argument; after init and fetchData,
		// next steps through rows and getField is 1-based over each row's children, so field 1 is
		// name and field 2 is age.
		AIUserSet userSet = new AIUserSet(0, new String[0], 0, new Object[] {xml});
		assertTrue(userSet.init(new String[] {"a"}) && userSet.fetchData());
		assertEquals(xml, userSet.getXmlData());
		assertTrue(userSet.next());
		assertEquals("kim", userSet.getField(1));
		assertTrue(userSet.next());
		assertEquals("9", userSet.getField(2));
		// Only two rows exist, so a third next is false.
		assertFalse(userSet.next());

		// DataSet is expected to behave the same when init gets no names.
		com.valmeto.common.uds.DataSet dataSet = new com.valmeto.common.uds.DataSet(0, new String[0], 0, new Object[] {xml});
		assertTrue(dataSet.init(new String[0]) && dataSet.fetchData());
		assertEquals(xml, dataSet.getXmlData());
		assertTrue(dataSet.next());
		assertEquals("7", dataSet.getField(2));
	}
}
