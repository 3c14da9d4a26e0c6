/*
 * Runs VFunc's date, number, file, URL and SSL helpers with fixed inputs and checks the exact
 * strings, counts and flags a report script would get back. Only the hex dump test needs shared
 * state: it sets AIScriptManager.aiProps and clears it again.
 */
package com.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.activeintra.manager.AIProperties;
import com.activeintra.manager.AIScriptManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Report functions as a report script calls them. */
class VFuncTest {

	private final VFunc func = new VFunc();

	@TempDir
	Path dir;

	@Test
	void datesAreFormattedAddedAndCompared() {
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), func.toDate("yyyyMMdd"));
		Calendar calendar = Calendar.getInstance();
		calendar.set(2015, Calendar.JANUARY, 13, 9, 5, 0);
		assertEquals("2015-01-13 09:05", func.toDate(calendar, "yyyy-MM-dd HH:mm"));
		assertEquals("2015-01-13", func.toDate(calendar.getTime(), "yyyy-MM-dd"));
		// Only the digits are parsed: 8 digits read as yyyyMMdd, and the 14 digits on the next
		// line as yyyyMMddHHmmss.
		assertEquals("2015.01.13", func.toDate("20150113", "yyyy.MM.dd"));
		assertEquals("10:20:30", func.toDate("2015-01-13 10:20:30", "HH:mm:ss"));
		// January 13 plus 20 days rolls over to February 2.
		assertEquals("20150202", func.toDate("20150113", "d", 20, "yyyyMMdd"));
		assertEquals("2014-12", func.toDate(calendar, "M", -1, "yyyy-MM"));
		assertEquals(7, func.ckDate("20150113", "20150120"));
		// From 2016-01-13 back to 2015-01-13 is 365 days with no February 29 between, so the
		// result is -365.
		assertEquals(-365, func.ckDate("20160113", "20150113"));
		// a date it cannot read
		assertEquals("", func.toDate("20151313", "yyyy"));
		// Four digits is not one of the readable lengths, so the result is empty.
		assertEquals("", func.toDate("2015", "yyyy"));
	}

	@Test
	void numbersBecomePlainText() {
		// Commas go into the whole part and the .5 fraction is kept.
		assertEquals("1,234,567.5", func.numString(1234567.5, true));
		// 1.0E7 comes out without an exponent.
		assertEquals("10000000", func.numString(1.0E7, false));
		// Commas in the input are removed before parsing.
		assertEquals("-1234.25", func.numString("-1,234.25", false));
		assertEquals("", func.numString("12a", true));
	}

	@Test
	void filesAreSavedLoadedAndDumped() throws Exception {
		String text = dir + "/a/b/text.txt";
		func.fileSave(text, "가나 abc");
		assertEquals("가나 abc", func.fileLoad(text, ""));
		assertEquals("가나 abc", func.fileLoad(text, "UTF-8"));
		// The bytes 0 and -1 (FF) must be stored unchanged, so the file has exactly four bytes.
		func.fileSave(dir + "/bin/data.bin", new ByteArrayInputStream(new byte[] {'H', 'i', 0, -1}));
		assertEquals(4, Files.size(dir.resolve("bin/data.bin")));
		assertEquals("", func.fileLoad(dir + "/none.txt", ""));

		Properties properties = new Properties();
		properties.setProperty("pdfPath", dir + "/bin/");
		// dataHexDebug finds its file through pdfPath, so it is set globally here and cleared in
		// finally.
		AIScriptManager.aiProps = new AIProperties(properties);
		try {
			assertTrue(func.dataHexDebug("data.bin"));
			String hex = new String(Files.readAllBytes(dir.resolve("bin/data.bin.hex")), StandardCharsets.UTF_8);
			// One dump line: an 8-digit offset, four hex bytes, twelve blank three-space slots, a
			// space, then the text column where 0 and FF show as dots.
			assertEquals("00000000  48 69 00 FF " + repeat("   ", 12) + " Hi..\r\n", hex);
			assertFalse(func.dataHexDebug("missing.bin"));
		} finally {
			AIScriptManager.aiProps = null;
		}
		// A failed dump writes no .hex file.
		assertFalse(new File(dir + "/bin/missing.bin.hex").exists());
	}

	@Test
	void urlCheckFallsBackWhenThePathDoesNotAnswer200() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals(base + "/ok", func.urlCheck(base + "/ok", "/alt"));
			// An unregistered path gets a non-200 answer from the server, so the fallback is
			// returned.
			assertEquals("/alt", func.urlCheck(base + "/gone", "/alt"));
			// An unparsable URL also falls back instead of throwing.
			assertEquals("/alt", func.urlCheck("not a url", "/alt"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void sslProtocolIsSetOnlyWhenKnown() {
		assertTrue(func.initSSL("TLS"));
		// An unknown protocol name returns false rather than throwing.
		assertFalse(func.initSSL("NO-SUCH-PROTOCOL"));
	}

	private static String repeat(String text, int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) builder.append(text);
		return builder.toString();
	}
}
