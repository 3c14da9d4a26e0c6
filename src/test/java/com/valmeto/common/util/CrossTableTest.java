/*
 * Tests ConvertCrossTable against an AICrossTable that the constructor fills. It uses an
 * AIScriptManager whose scriptWrite and addTable are overridden to record each call.
 * searchTableMap finds total columns by their header and turns the columns before each total into
 * percentages of it. insertTable and setCrossTable then add a column and fill it from one total's
 * figures. tableView lays the table out in pieces across pages, and the recorded script lines and
 * table bottoms show where each piece went.
 */
package com.valmeto.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.activeintra.manager.AICrossTable;
import com.activeintra.manager.AIScriptManager;
import com.activeintra.manager.AITable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Cross tables laid out and turned into percentages over the engine's cross table. */
class CrossTableTest {

	/**
	 * Receives each scriptWrite call as object.property=value.
	 */
	private final List<String> script = new ArrayList<String>();
	/**
	 * Holds the bottom of each table piece passed to addTable, in order.
	 */
	private final List<Integer> bottoms = new ArrayList<Integer>();
	private final AIScriptManager manager = new AIScriptManager() {
		@Override
		public void scriptWrite(String object, String property, String value, boolean newLine) {
			script.add(object + "." + property + "=" + value);
		}

		@Override
		public void addTable(AITable table) {
			bottoms.add(table.getBottom());
		}
	};

	/** Columns A/x, A/y, A/합계, B/x, B/y, B/합계, C/x; rows r1, r2 and the total row 계. */
	private final AICrossTable table = new AICrossTable();

	CrossTableTest() {
		String[][] header = {{"A", "A", "A", "B", "B", "B", "C"}, {"x", "y", "합계", "x", "y", "합계", "x"}};
		int[][] values = {{10, 30, 40, 5, 15, 20, 1}, {20, 20, 40, 0, 10, 10, 2}, {30, 50, 80, 5, 25, 30, 3}};
		String[] rows = {"r1", "r2", "계"};
		for (int col = 0; col < 7; col++) {
			// As used here, area 1 holds the two header rows, area 3 the values and area 0 the row
			// labels; cells are filled with true and read with false.
			for (int row = 0; row < 2; row++) table.getCell(1, row, col, true).setValue(header[row][col]);
			for (int row = 0; row < 3; row++) table.getCell(3, row, col, true).setValue(values[row][col]);
		}
		for (int row = 0; row < 3; row++) table.getCell(0, row, 0, true).setValue(rows[row]);
	}

	private List<Object> values(int row) {
		List<Object> list = new ArrayList<Object>();
		for (int col = 0; col < table.getColSize(3); col++) list.add(table.getCell(3, row, col, false).getValue());
		return list;
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void totalsBecomePercentages() {
		ConvertCrossTable cross = new ConvertCrossTable(manager, table);
		// COL_IDX=1 searches the second header row for 합계, and rows whose label at index 0 is 계
		// are left out of the sums.
		Map<Integer, Object> totals = cross.searchTableMap("COL_IDX=1,KEY=합계,SKIP=계,SKIP_IDX=0");
		// The result is keyed by the index of the total column: 2 for A/합계, 5 for B/합계.
		Map<String, Object> first = (Map<String, Object>) totals.get(2);
		// TOTAL_AMT sums 40 + 40 over r1 and r2, TOTAL_CNT counts those two rows and TOTAL_AVG is
		// 80 / 2, while SEARCH_VAL still lists every row, 계 included.
		assertEquals(80.0, first.get("TOTAL_AMT"));
		assertEquals(2.0, first.get("TOTAL_CNT"));
		assertEquals(40.0, first.get("TOTAL_AVG"));
		assertEquals(Arrays.asList(40, 40, 80), first.get("SEARCH_VAL"));
		assertEquals(3, first.get("TABLE_ROW"));
		// For B/합계: (20 + 10) / 2 = 15.
		assertEquals(15.0, ((Map<String, Object>) totals.get(5)).get("TOTAL_AVG"));

		// C/x, after the last total column, keeps its values
		assertEquals(Arrays.asList("25.00", "75.00", "25.00", "75.00", 1), values(0));
		// Each value becomes a two-place share of its group's total, so 20 of 40 gives "50.00". A
		// zero stays the integer 0. The total columns are removed, leaving 5 header columns; 5 of
		// 30 rounds to "16.67".
		assertEquals(Arrays.asList("50.00", "50.00", 0, "100.00", 2), values(1));
		assertEquals(Arrays.asList("37.50", "62.50", "16.67", "83.33", 3), values(2));
		assertEquals(5, table.getColSize(1));

		// Adds header column 5 with the given text.
		cross.insertTable(1, 1, "비율");
		assertEquals("비율", table.getCell(1, 0, 5, false).getValue());
		// Fills value column 5 with SEARCH_VAL / TOTAL_AMT as percentages: r2 is 40 / 80 = 50.00%
		// and the 계 row is 80 / 80 = 100.00%.
		cross.setCrossTable(1, (Map) first);
		assertEquals("50.00%", table.getCell(3, 1, 5, false).getValue());
		assertEquals("100.00%", table.getCell(3, 2, 5, false).getValue());
		// The same insert on area 0 adds a second label column; on area 2, which is empty, it adds
		// nothing.
		cross.insertTable(0, 1, "");
		assertEquals(2, table.getColSize(0));
		cross.insertTable(2, 1, "");
		assertEquals(0, table.getColSize(2));

		// A key absent from the headers gives an empty map.
		assertTrue(cross.searchTableMap("COL_IDX=1,KEY=없음").isEmpty());
	}

	@Test
	void tablesBreakToANewPage() throws Exception {
		ConvertCrossTable cross = new ConvertCrossTable(manager, table);
		cross.setCrossData("COL=CITY,ROW=NAME,VAL=AMT");
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:cross", "sa", "")) {
			PreparedStatement statement = connection.prepareStatement("SELECT 'Seoul' AS CITY, 'kim' AS NAME, 10 AS AMT");
			// The statement form executes the statement, so it has a result set afterwards.
			cross.setCrossData(statement, "COL=CITY,ROW=NAME,VAL=AMT");
			assertTrue(statement.getResultSet() != null);
		}
		// 5 rows of 20 in pieces no higher than 40: 40 fits from 740 to 780, the next 40 goes to the
		// top of page 2 (50 to 90) and the last 20 below it
		Map<String, Integer> position = cross.tableView(0, 0, 500, 50, 740, 780, 1);
		assertEquals(Arrays.asList("Page.number=2"), script);
		assertEquals(Arrays.asList(780, 90, 110), bottoms);
		// The returned page number and y position let the caller continue below the last piece.
		assertEquals(2, (int) position.get("nPageNum"));
		assertEquals(110, (int) position.get("nYCurPos"));
		assertSame(table, cross.setFieldData());

		script.clear();
		// With these bounds the table fits, so no page break is written and the page stays 1.
		assertEquals(1, (int) cross.tableView(0, 0, 500, 0, 0, 760, 1).get("nPageNum"));
		assertTrue(script.isEmpty());
	}
}
