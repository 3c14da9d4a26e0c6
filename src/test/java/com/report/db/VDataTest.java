/*
 * Loads XML, JSON and DataSet rows into named tables through VData and queries them with select,
 * where, group and order arguments. AIScriptManager.aiProps points pdfPath at the temp dir, where
 * valmeto.db and valmeto.log are expected to appear. The finally block closes data and clears the
 * properties.
 */
package com.report.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.activeintra.manager.AIProperties;
import com.activeintra.manager.AIScriptManager;
import com.activeintra.util.uds.JSONSetHandler;
import com.activeintra.util.uds.XMLSetHandler;
import com.valmeto.common.uds.DataSet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queries over data sets in SQLite, as a report script runs them. */
class VDataTest {

	@TempDir
	Path dir;

	@Test
	void dataSetsAreQueried() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("pdfPath", dir + "/");
		properties.setProperty("managerLogPath", dir + "/logs/");
		properties.setProperty("managerLogLevel", "DEBUG");
		properties.setProperty("managerLogName", "vdata.log");
		AIScriptManager.aiProps = new AIProperties(properties);
		VData data = new VData();
		try {
			data.init("people", "NAME, CITY, AGE", new XMLSetHandler("<root><people>"
					+ "<row><name>kim</name><city>Seoul</city><age>7</age></row>"
					+ "<row><name>lee \"jr\" [A]</name><city>Busan</city><age>9</age></row>"
					+ "<row><name>park</name><city>Seoul</city><age>30</age></row></people></root>"));
			// The arguments are table, columns, where, group and order; AGE + 0 sorts numerically,
			// so 30 comes before 9.
			List<Map<String, String>> list = data.list("people", "NAME, AGE", "CITY = 'Seoul'", "", "AGE + 0 DESC");
			assertEquals(2, list.size());
			assertEquals("park", list.get(0).get("NAME"));
			// Quotes and brackets in a value come back unchanged.
			assertEquals("lee \"jr\" [A]", data.find("people", "NAME", "CITY = 'Busan'", null, null));
			// map returns only the first row: Seoul with a count of 2.
			Map<String, String> groups = data.map("people", "CITY, COUNT(*) AS CNT", "", "CITY", "CNT DESC");
			assertEquals("Seoul", groups.get("CITY"));
			assertEquals("2", groups.get("CNT"));
			assertEquals("", data.find("people", "NAME", "CITY = 'Daegu'", "", ""));
			// An empty match gives "" from find, but an unknown table gives null from result.
			assertNull(data.result("none", "", "", "", ""));
			ResultSet rows = data.result("people", "NAME", "", "", "");
			Statement statement = rows.getStatement();
			// Closing the result set through data also closes its statement.
			data.close(rows);
			assertTrue(statement.isClosed());
			data.resultType("", "");
			assertEquals(3, data.list("people", "NAME", "", "", "").size());

			// Columns are filled by position, not by key: b comes first in each row, so A holds x
			// and y and B holds 1 and 2, hence "1".
			data.init("json", "A, B", new JSONSetHandler("{\"rows\":[{\"b\":\"x\",\"a\":\"1\"},{\"b\":\"y\",\"a\":\"2\"}]}"));
			assertEquals("1", data.find("json", "B", "A = 'x'", "", ""));

			DataSet dataSet = new DataSet(0, new String[0], 0, new Object[] {"<root><row><n>5</n></row><row><n>6</n></row></root>"});
			// Rows are fetched before the set is loaded; 5 + 6 gives the TOTAL 11.
			dataSet.fetchData();
			data.init("set", "N", dataSet);
			assertEquals("11", data.map("set", "SUM(N) AS TOTAL", "", "", "").get("TOTAL"));

			// An empty root gives a table with no rows.
			data.init("empty", "N", new XMLSetHandler("<root/>"));
			assertTrue(data.list("empty", "", "", "", "").isEmpty());

			data.initList("listed", "N", dataSet);
			assertFalse(data.sql("listed").service());
			assertTrue(data.sql("unknown").service());

			// log writes to valmeto.log under pdfPath, with entries for each init and each result
			// query.
			data.log();
			String log = new String(Files.readAllBytes(dir.resolve("valmeto.log")), StandardCharsets.UTF_8);
			assertTrue(log.contains("init[KEY] ===> people") && log.contains("result[SQL]"), log);
		} finally {
			data.close();
			AIScriptManager.aiProps = null;
		}
		// The database file remains after close.
		assertTrue(Files.exists(dir.resolve("valmeto.db")));
	}
}
