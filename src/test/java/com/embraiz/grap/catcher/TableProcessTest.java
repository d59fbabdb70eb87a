/*
 * Checks TableProcess against the pattern file in the working directory and against temporary
 * files swapped into the shared static patternFile, with tables built from HTML snippets.
 */
package com.embraiz.grap.catcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableProcessTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final TableProcess process = new TableProcess();

	private static Element table(String rows) {
		// Jsoup wraps the snippet in a document and adds a tbody, and selectFirst takes the outer
		// table.
		return Jsoup.parse("<table>" + rows + "</table>").selectFirst("table");
	}

	@Test
	public void typesByHeaderFields() {
		// The first row holds no keyword, so the second row becomes the header.
		assertEquals(0, process.identifyType(1, table("<tr><td>说明</td></tr><tr><td>包组号</td><td>采购预算</td></tr>")));
		assertEquals(1, process.identifyType(1, table("<tr><th>货物名称</th><th>数量</th></tr>")));
		// The expected 2 means only 包组号 matches a field here, and one field is not enough for a
		// type.
		assertEquals(2, process.identifyType(1, table("<tr><td>包组号</td><td>联系人</td></tr>")));
		assertEquals(2, process.identifyType(1, table("<tr><td>联系人</td><td>电话</td></tr>")));
		assertEquals(-1, process.identifyType(99, table("<tr><td>包组号</td><td>采购预算</td></tr>")));
	}

	@Test
	public void spansFillColumnsForPackageIndexAndHeaderMatch() {
		Table table = new Table();
		table.parseTable(table("<tr><td>序号</td><td>包组号</td><td>包组内容</td></tr>"
				+ "<tr><td rowspan=\"2\">1</td><td>一</td><td>云储存<table><tr><td>包组号</td></tr><tr><td>九</td></tr></table></td></tr>"
				+ "<tr><td>二</td><td>VPN</td></tr>"
				+ "<tr><td>3</td><td> </td><td>空</td></tr>"
				+ "<tr><td>4</td><td>一</td><td>重复</td></tr>"
				+ "<tr><td colspan=\"2\">合计</td><td>36万元</td></tr>"));
		// The nested table's 九 is left out, the rowspan pushes 二 into column 1, the blank and the
		// repeated 一 are dropped, and colspan copies 合计 into the index column.
		assertEquals("一,二,合计", process.getPackageIndex(1, table));
		assertEquals("index=包组号\r\nname=包组内容", process.getHeaderMatch(1, table));
		assertEquals("name=包组内容", process.getHeaderMatchWithoutIndex(1, table));
	}

	@Test
	public void reloadReportsUnreadableLinesAndMissingFile() throws Exception {
		File shipped = TableProcess.patternFile;
		try {
			File file = folder.newFile("pattern.txt");
			// Comment and blank lines pass silently, and only 不是方案 is reported.
			Files.write(file.toPath(), "# 注释\n2.index=包号\n不是方案\n\n2.name=名称,内容\n".getBytes(StandardCharsets.UTF_8));
			TableProcess.patternFile = file;
			StringBuilder console = new StringBuilder();
			TableProcess.reload(console);
			assertEquals("无法读取:不是方案\r\n方案2:index,name\r\n", console.toString());
			// The reload replaced every pattern, so pattern 1 is gone.
			assertEquals(-1, process.identifyType(1, table("<tr><td>包组号</td><td>采购预算</td></tr>")));

			TableProcess.patternFile = new File(folder.getRoot(), "missing.txt");
			console = new StringBuilder();
			TableProcess.reload(console);
			assertTrue(console.toString().startsWith("方案文件不存在:" + TableProcess.patternFile.getAbsolutePath()));
			assertEquals(-1, process.identifyType(2, table("<tr><td>包号</td><td>名称</td></tr>")));
		} finally {
			// Restoring and reloading in finally keeps the shipped patterns for the other tests
			// that share the static map.
			TableProcess.patternFile = shipped;
			TableProcess.reload(new StringBuilder());
		}
	}
}
