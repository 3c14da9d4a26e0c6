package com.activeintra.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report engine's cross table. Areas: 0 row header, 1 column header, 2 category,
 * 3 values; each area is rows of cells. The value columns follow the column header's columns, so a
 * column inserted into or removed from area 1 is inserted into or removed from area 3 as well.
 */
public class AICrossTable {

	private final List<List<List<AICellObj>>> areas = new ArrayList<List<List<AICellObj>>>();

	public AICrossTable() {
		for (int i = 0; i < 4; i++) {
			areas.add(new ArrayList<List<AICellObj>>());
		}
	}

	public int getRowSize(int area) {
		return areas.get(area).size();
	}

	public int getColSize(int area) {
		int size = 0;
		for (List<AICellObj> row : areas.get(area)) {
			size = Math.max(size, row.size());
		}
		return size;
	}

	public AICellObj getCell(int area, int row, int col, boolean create) {
		List<List<AICellObj>> rows = areas.get(area);
		if (create) {
			while (rows.size() <= row) rows.add(new ArrayList<AICellObj>());
			while (rows.get(row).size() <= col) rows.get(row).add(null);
			if (rows.get(row).get(col) == null) rows.get(row).set(col, new AICellObj());
		}
		if (row >= rows.size() || col >= rows.get(row).size()) return null;
		return rows.get(row).get(col);
	}

	/** Inserts a column of empty cells after col, or before it when before is true. */
	public void insertCol(int area, int col, boolean before) {
		int index = before ? col : col + 1;
		for (List<AICellObj> row : areas.get(area)) {
			if (index <= row.size()) row.add(index, new AICellObj());
		}
		if (area == 1) insertCol(3, col, before);
	}

	public void removeCol(int area, int col) {
		for (List<AICellObj> row : areas.get(area)) {
			if (col < row.size()) row.remove(col);
		}
		if (area == 1) removeCol(3, col);
	}

	/** Columns whose header cell at the param's row holds its key. */
	public List<Integer> searchHeader(int area, HeaderParam param) {
		List<Integer> found = new ArrayList<Integer>();
		if (param.row < areas.get(area).size()) {
			List<AICellObj> row = areas.get(area).get(param.row);
			for (int col = 0; col < row.size(); col++) {
				if (row.get(col) != null && param.key.equals(String.valueOf(row.get(col).getValue()))) found.add(col);
			}
		}
		return found;
	}
}
