/*
 * Flattens an HTML table into a grid of cell texts. parseTable walks only the table's own rows and
 * copies each cell's text into every row and column its spans cover. cell then reads that grid,
 * giving "" for gaps.
 */
package com.embraiz.grap.catcher;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * The cell texts of an HTML table's own rows. A cell that spans rows or columns gives its text
 * to every position it covers, so each row holds the text of every column.
 */
public class Table {

	List<List<String>> rows = new ArrayList<>();

	public void parseTable(Element table) {
		rows.clear();
		List<Element> trs = new ArrayList<>();
		// Rows of tables nested in a cell belong to those tables.
		for (Element tr : table.select("tr")) {
			if (tr.closest("table") == table) trs.add(tr);
		}
		// All rows exist before any cell is placed, so a rowspan can fill rows the outer loop has
		// not reached yet.
		for (int i = 0; i < trs.size(); i++) rows.add(new ArrayList<String>());
		for (int r = 0; r < trs.size(); r++) {
			int c = 0;
			for (Element cell : trs.get(r).select("> td, > th")) {
				while (c < rows.get(r).size() && rows.get(r).get(c) != null) c++;
				int rowspan = span(cell, "rowspan");
				int colspan = span(cell, "colspan");
				for (int i = r; i < r + rowspan && i < trs.size(); i++) {
					List<String> row = rows.get(i);
					while (row.size() < c + colspan) row.add(null);
					for (int j = c; j < c + colspan; j++) row.set(j, cell.text());
				}
				c += colspan;
			}
		}
	}

	/** The text at row r and column c, or "" where the row has no such cell. */
	String cell(int r, int c) {
		List<String> row = rows.get(r);
		return c < row.size() && row.get(c) != null ? row.get(c) : "";
	}

	private static int span(Element cell, String name) {
		String value = cell.attr(name).trim();
		// Only one to four digits count, so "0" becomes 1, and "12345" or "2x" also gives 1.
		return value.matches("\\d{1,4}") ? Math.max(1, Integer.parseInt(value)) : 1;
	}
}
