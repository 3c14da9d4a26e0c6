package com.activeintra.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report engine's script manager: its settings, its licence answer and the page
 * it lays tables and script lines on. A row of a cross table is laid out ROW_HEIGHT high.
 */
public class AIScriptManager {

	public static AIProperties aiProps;

	static final int ROW_HEIGHT = 20;

	final List<AITable> tables = new ArrayList<AITable>();
	final StringBuilder script = new StringBuilder();

	/** The licence answer: always a development licence ("expiry/release") that has expired. */
	public String getTrialExpiredDate() {
		return "20150113/20141013";
	}

	/** Cuts the table into pieces no higher than height, each in a row list of its own. */
	public List<List<AITable>> completeTable(int width, int height, AICrossTable crossTable) {
		List<List<AITable>> pieces = new ArrayList<List<AITable>>();
		int rows = crossTable.getRowSize(1) + crossTable.getRowSize(3);
		int rowsPerTable = Math.max(1, height / ROW_HEIGHT);
		for (int row = 0; row < rows; row += rowsPerTable) {
			List<AITable> piece = new ArrayList<AITable>();
			piece.add(new AITable(Math.min(rowsPerTable, rows - row) * ROW_HEIGHT));
			pieces.add(piece);
		}
		return pieces;
	}

	public void addTable(AITable table) {
		tables.add(table);
	}

	public void scriptWrite(String object, String property, String value, boolean newLine) {
		script.append(object).append('.').append(property).append(" = ").append(value);
		if (newLine) script.append('\n');
	}
}
