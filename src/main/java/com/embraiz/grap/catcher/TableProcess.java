/*
 * Classifies jsoup tables and reads their header and package number columns using keyword patterns
 * from a text file, held in one static map shared by every instance. The map is loaded lazily on
 * first use and replaced whole by reload. Each query takes the header row to be the first row
 * where any field's keyword appears in a cell. It maps each field to the first column that holds
 * one of its keywords, then reads a type, header texts or index values from those columns.
 * identifyType parses the element itself, while the other public methods take a Table the caller
 * has already parsed.
 */
package com.embraiz.grap.catcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

/**
 * Types tables by the patterns (方案) of pattern.txt. A line {@code <patternId>.<field>=<keyword>,...}
 * names the header words of a field; the field "index" is the package number column (包组号).
 */
public class TableProcess {

	static File patternFile = new File("pattern.txt");
	private static final String INDEX = "index";
	/**
	 * Keywords are comma-separated and none may be empty. "2.name=名称,内容" gives id 2, field name
	 * and keywords 名称 and 内容, while a trailing comma fails the whole line.
	 */
	private static final Pattern LINE = Pattern.compile("(\\d+)\\.(\\w+)=([^,]+(,[^,]+)*)");
	/**
	 * Null until the first lookup or reload, and only read or written under the class-level lock.
	 */
	private static Map<Integer, Map<String, String[]>> patterns;

	/**
	 * Reads the pattern file again, replacing the patterns, and reports to console one line per
	 * pattern loaded and per line that could not be read.
	 */
	public static synchronized void reload(StringBuilder console) {
		// Built locally and assigned at the end, so a missing or unreadable file leaves an empty
		// map, after which every pattern id looks unloaded.
		Map<Integer, Map<String, String[]>> loaded = new LinkedHashMap<>();
		try {
			for (String line : Files.readAllLines(patternFile.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				Matcher m = LINE.matcher(line);
				if (!m.matches()) {
					console.append("无法读取:" + line + "\r\n");
					continue;
				}
				// A repeated field line for the same id replaces the earlier keywords but keeps
				// the field's first position.
				loaded.computeIfAbsent(Integer.parseInt(m.group(1)), id -> new LinkedHashMap<>())
						.put(m.group(2), m.group(3).split(","));
			}
		} catch (NoSuchFileException e) {
			console.append("方案文件不存在:" + patternFile.getAbsolutePath() + "\r\n");
		} catch (IOException e) {
			console.append("方案文件无法读取:" + patternFile.getAbsolutePath() + " " + e + "\r\n");
		}
		for (Map.Entry<Integer, Map<String, String[]>> pattern : loaded.entrySet()) {
			console.append("方案" + pattern.getKey() + ":" + String.join(",", pattern.getValue().keySet()) + "\r\n");
		}
		patterns = loaded;
	}

	private static synchronized Map<String, String[]> pattern(int patternId) {
		// The lazy load throws its report away; it holds the same class lock as reload.
		if (patterns == null) reload(new StringBuilder());
		return patterns.get(patternId);
	}

	/**
	 * 0 for a package table (index and another field in the header), 1 for a purchase table (two
	 * fields, no index), 2 for any other table and -1 when the pattern is not loaded.
	 */
	public int identifyType(int patternId, Element table) {
		Map<String, String[]> fields = pattern(patternId);
		if (fields == null) return -1;
		Table parsed = new Table();
		parsed.parseTable(table);
		Map<String, Integer> match = match(fields, parsed, headerRow(fields, parsed));
		// With only one field found, such as an index column beside an unrelated heading, the
		// table counts as other.
		if (match.size() < 2) return 2;
		return match.containsKey(INDEX) ? 0 : 1;
	}

	/** The distinct, non-blank texts of the index column below the header, joined with ",". */
	public String getPackageIndex(int patternId, Table table) {
		Map<String, String[]> fields = pattern(patternId);
		// For an unloaded pattern, headerRow gives -1 and match gives an empty map, so the result
		// is "".
		int header = headerRow(fields, table);
		Integer column = match(fields, table, header).get(INDEX);
		Set<String> indexes = new LinkedHashSet<>();
		if (column != null) {
			for (int r = header + 1; r < table.rows.size(); r++) {
				String text = table.cell(r, column);
				// Blank cells and gaps come back as "", and the set drops repeats while keeping
				// first-seen order.
				if (!text.isEmpty()) indexes.add(text);
			}
		}
		return String.join(",", indexes);
	}

	public String getHeaderMatch(int patternId, Table table) {
		return headerMatch(patternId, table, true);
	}

	public String getHeaderMatchWithoutIndex(int patternId, Table table) {
		return headerMatch(patternId, table, false);
	}

	/** One line "field=header cell text" per matched field, in the pattern's order. */
	private String headerMatch(int patternId, Table table, boolean withIndex) {
		Map<String, String[]> fields = pattern(patternId);
		int header = headerRow(fields, table);
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, Integer> field : match(fields, table, header).entrySet()) {
			if (withIndex || !field.getKey().equals(INDEX)) {
				lines.add(field.getKey() + "=" + table.cell(header, field.getValue()));
			}
		}
		return String.join("\r\n", lines);
	}

	/** The first row with a cell that contains a keyword of the pattern's fields, or -1. */
	private int headerRow(Map<String, String[]> fields, Table table) {
		// A single keyword hit fixes the header, even if a later row would match more fields.
		for (int r = 0; fields != null && r < table.rows.size(); r++) {
			for (String[] keywords : fields.values()) {
				if (column(table.rows.get(r), keywords) >= 0) return r;
			}
		}
		return -1;
	}

	/** Each field's column in the header row, for the fields found there, in the pattern's order. */
	private Map<String, Integer> match(Map<String, String[]> fields, Table table, int header) {
		if (header < 0) return Collections.emptyMap();
		Map<String, Integer> match = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> field : fields.entrySet()) {
			int column = column(table.rows.get(header), field.getValue());
			if (column >= 0) match.put(field.getKey(), column);
		}
		return match;
	}

	private static int column(List<String> row, String[] keywords) {
		for (int c = 0; c < row.size(); c++) {
			for (String keyword : keywords) {
				// Containment, not equality: with keyword 名称 the cell 货物名称 matches, and null gaps
				// are skipped.
				if (row.get(c) != null && row.get(c).contains(keyword)) return c;
			}
		}
		return -1;
	}
}
