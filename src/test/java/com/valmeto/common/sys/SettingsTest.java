/*
 * Exercises CommConfig, VLog, CommFinder and CommBox as a JSP page would use them. Each test calls
 * webApp, which writes a small web app into a temporary folder and wraps a Spring
 * MockServletContext over it in a MockPageContext. That page context is then handed to the class
 * under test. The servlet context counts the streams it opens and closes, so a test can check that
 * reading a file's text releases its stream. JUnit gives each test a fresh instance, folder and
 * request, so no state is shared between tests.
 */
package com.valmeto.common.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmeto.VLog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Settings, logger, resource finder and request holder as a JSP page uses them. */
class SettingsTest {

	@TempDir
	Path dir;

	/**
	 * Shared by webApp's page context and by CommFinder and CommBox, so parameters added here
	 * reach all of them.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/report/a.jsp");
	/**
	 * Streams handed out by getResourceAsStream and not yet closed: raised on open, lowered in
	 * close.
	 */
	private int openStreams;

	/** A web app folder with WEB-INF/AIReport.properties, web.xml and data.txt. */
	private PageContext webApp(String properties, String listener) throws Exception {
		// Bare file names given to setConfigData and to the finder's PT lookups resolve under
		// WEB-INF/conf, as the expected /WEB-INF/conf/data.txt paths show.
		Files.createDirectories(dir.resolve("WEB-INF/conf"));
		write("WEB-INF/AIReport.properties", properties);
		write("WEB-INF/web.xml", "<web-app><listener><listener-class>" + listener + "</listener-class></listener></web-app>");
		// The file is 19 bytes in UTF-8: five Hangul syllables of 3 bytes each, plus two spaces
		// and two newlines.
		write("WEB-INF/conf/data.txt", "첫 줄\n둘째 줄\n");
		// Resources come from the temporary folder through a file: base path, and the override
		// wraps each stream so that closing it decrements openStreams.
		MockServletContext context = new MockServletContext("file:" + dir, new FileSystemResourceLoader()) {
			@Override
			public InputStream getResourceAsStream(String path) {
				InputStream stream = super.getResourceAsStream(path);
				// A missing resource passes through as null without being counted.
				if (stream == null) return null;
				openStreams++;
				return new FilterInputStream(stream) {
					@Override
					public void close() throws IOException {
						openStreams--;
						super.close();
					}
				};
			}
		};
		return new MockPageContext(context, request, new MockHttpServletResponse());
	}

	private void write(String name, String text) throws Exception {
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void configReadsPropertiesListenerAndFiles() throws Exception {
		PageContext pageContext = webApp("pdfPath=/tmp/pdf/\n", "com.activeintra.manager.AIReportContextListener");
		CommConfig config = new CommConfig(pageContext);
		Properties properties = config.initProperties();
		assertEquals("/tmp/pdf/", properties.getProperty("pdfPath"));
		// CONFIG_PROPERTIES_PATH is the real file-system path of the properties file, not its
		// servlet path.
		assertEquals(dir.resolve("WEB-INF/AIReport.properties").toString(), config.getConfigInfo("CONFIG_PROPERTIES_PATH"));
		// true here because web.xml names the engine's context listener;
		// configWithoutFileOrListener gets false with another class.
		assertTrue(config.initListener());

		config.setConfigData(pageContext, "data.txt");
		assertEquals("/WEB-INF/conf/data.txt", config.getConfigObj("path", ""));
		// Takes a snapshot of the count so the realdata read below can be shown to close every
		// stream it opens.
		int open = openStreams;
		// The second argument names the charset, and realdata joins the lines without their line
		// breaks.
		assertEquals("첫 줄둘째 줄", config.getConfigObj("realdata", "UTF-8"));
		assertEquals(open, openStreams);
		assertEquals(dir.resolve("WEB-INF/conf/data.txt").toString(), config.getConfigObj("realpath", ""));
		// data hands back an open stream that the caller must close; for this small file
		// available() reports all 19 bytes.
		try (InputStream data = (InputStream) config.getConfigObj("data", "")) {
			assertEquals(19, data.available());
		}
		// An unknown key gives an empty string rather than null.
		assertEquals("", config.getConfigObj("other", ""));
	}

	@Test
	void configWithoutFileOrListener() throws Exception {
		PageContext pageContext = webApp("", "other.Listener");
		// The properties file is deleted after webApp writes it, so initProperties finds no file
		// and returns empty properties.
		Files.delete(dir.resolve("WEB-INF/AIReport.properties"));
		CommConfig config = new CommConfig(pageContext);
		assertTrue(config.initProperties().isEmpty());
		// CONFIG_CLASS_PATH is the real path of the web app root folder.
		assertEquals(dir.toString(), config.getConfigInfo("CONFIG_CLASS_PATH"));
		assertFalse(config.initListener());
	}

	@Test
	void loggerWritesToTheDailyFile() throws Exception {
		Path logs = dir.resolve("logs");
		// The logs folder does not exist yet; the logger takes its folder, level and file name
		// from these three properties and creates the file.
		PageContext pageContext = webApp("managerLogPath=" + logs + "\nmanagerLogLevel=debug\nmanagerLogName=report.log\n", "x");
		Logger logger = new VLog(pageContext, "report.test").getLogger();
		logger.debug("first message");
		// A VLog built without a name logs under valmeto.VLog, into the same report.log.
		new VLog(pageContext).getLogger().error("second message");
		String log = new String(Files.readAllBytes(logs.resolve("report.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("[DEBUG]"), log);
		// Names are padded so the messages line up: report.test (11 characters) gets 7 spaces and
		// valmeto.VLog (12) gets 6, and each entry ends with #ENDLOG#.
		assertTrue(log.contains("Message : report.test       first message #ENDLOG#"), log);
		assertTrue(log.contains("[ERROR]"), log);
		assertTrue(log.contains("Message : valmeto.VLog      second message #ENDLOG#"), log);
	}

	@Test
	void loggerWithoutPathIsOff() throws Exception {
		// Without managerLogPath getLogger returns null and no logs folder is created.
		assertNull(new VLog(webApp("managerLogLevel=DEBUG\n", "x"), "none", "").getLogger());
		assertFalse(Files.exists(dir.resolve("logs")));
	}

	@Test
	void finderGivesPathsTextAndStreams() throws Exception {
		PageContext pageContext = webApp("", "x");
		// TP picks the result: 1 gives the servlet path, 0 the real path, 2 the file's text and 3
		// an open stream; PT names a file under WEB-INF/conf.
		assertEquals("/WEB-INF/conf/data.txt", find(pageContext, "TP=1,PT=data.txt"));
		assertEquals(dir.resolve("WEB-INF/conf/data.txt").toString(), find(pageContext, "TP=0,PT=data.txt"));
		// TP=2 with PT drops the line breaks, while TP=2 with DIR below keeps them.
		assertEquals("첫 줄둘째 줄", find(pageContext, "TP=2,PT=data.txt").toString());
		try (InputStream stream = (InputStream) find(pageContext, "TP=3,PT=data.txt")) {
			assertEquals(19, stream.available());
		}
		// DT swaps the extension of the request's page path, so /report/a.jsp gives /report/a.xml;
		// NM swaps the whole file name, giving /report/b.txt.
		assertEquals("/report/a.xml", find(pageContext, "TP=1,DT=XML"));
		assertEquals("/report/b.txt", find(pageContext, "TP=1,NM=b.txt"));
		assertEquals("첫 줄\n둘째 줄\n", find(pageContext, "TP=2,DIR=" + dir.resolve("WEB-INF/conf/data.txt")));
		// With TP=0 a DIR value comes back unchanged, even when nothing exists there.
		assertEquals("/some/dir", find(pageContext, "TP=0,DIR=/some/dir"));
		// An unknown TP gives null, and so does getFinder on a finder that was never given
		// setFinderData.
		assertNull(find(pageContext, "TP=7,PT=data.txt"));
		assertNull(new CommFinder(request, pageContext).getFinder());
	}

	/**
	 * Each lookup gets its own finder, fed the infos string before getFinder is asked.
	 */
	private Object find(PageContext pageContext, String infos) {
		CommFinder finder = new CommFinder(request, pageContext);
		finder.setFinderData(infos);
		return finder.getFinder();
	}

	@Test
	void boxHoldsEachParameter() {
		request.addParameter("name", "kim");
		request.addParameter("age", "7");
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("name", "kim");
		expected.put("age", "7");
		// getParameter maps each parameter name to its single value; with a null request the map
		// is empty rather than null.
		assertEquals(expected, new CommBox(request, null, null, null).getParameter());
		assertTrue(new CommBox(null, null, null, null).getParameter().isEmpty());
	}
}
