/*
 * Exercises the window without clicks, firing its action commands and focus events directly and
 * reading private fields through reflection. Each test starts from a fresh frame and a temporary
 * directory holding one GBK-encoded page with two content divs. The task's sort=1 setting is
 * expected to drop the first div, leaving a rowspan package table, a 包号 table, a goods table and a
 * contact table. Tests load a task file naming that directory and check the messages, counts and
 * paged views shown in the content pane.
 */
package cn.talranix.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.Document;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the window by its action commands, as its buttons do, on a task directory of GBK pages. */
public class MainFrameTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainFrame frame;
	private File dir;

	@Before
	public void setUp() throws Exception {
		frame = new MainFrame();
		dir = folder.newFolder("pages");
		new File(dir, "sub").mkdir();
		// The first content div is cut away by sort=1. The first header cell's tag is broken over two lines.
		String page = "<html><body>"
				+ "<div id=\"content\"><table><tr><td>包组号</td><td>包组内容</td></tr><tr><td>九</td><td>不分析</td></tr></table></div>\n"
				+ "<div id=\"content\">\n<table><tr><td\nwidth=\"64\">包组号</td><td>包组内容</td><td>完成期</td></tr>\n"
				+ "<tr><td>一</td><td>云储存</td><td rowspan=\"2\">一个月</td></tr><tr><td>二</td><td>VPN</td></tr></table>\n"
				+ "<table><tr><td>包号</td><td>货物名称</td></tr><tr><td>三</td><td>服务器</td></tr></table>\n"
				+ "<table><tr><td>货物名称</td><td>数量</td><td>单价</td></tr><tr><td>硬盘</td><td>2</td><td>800</td></tr></table>\n"
				+ "<table><tr><td>联系人</td><td>电话</td></tr><tr><td>张三</td><td>123</td></tr></table>\n"
				+ "</div></body></html>";
		Files.write(new File(dir, "a.html").toPath(), page.getBytes(Charset.forName("GBK")));
	}

	/**
	 * Names must match MainFrame's fields exactly, and because the cast is unchecked, a wrong type
	 * fails only where the value is used.
	 */
	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = MainFrame.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(frame);
	}

	private void command(String command) {
		frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command));
	}

	private String text() throws Exception {
		Document document = this.<JEditorPane>field("contentPane").getDocument();
		return document.getText(0, document.getLength());
	}

	private String progress() throws Exception {
		return this.<JLabel>field("textProcess").getText();
	}

	private void loadTask(String... lines) throws Exception {
		File task = folder.newFile();
		// Lines are joined with \n and written in the platform's default charset.
		Files.write(task.toPath(), String.join("\n", lines).getBytes());
		this.<JTextField>field("txtPath").setText(task.getPath());
		command("loadTask");
	}

	private void runAnalysis() throws Exception {
		// The kv line without a colon comes before a valid one, and loadTaskNeedsPathAndDir
		// expects key=id to show for the same lines.
		loadTask("kv=broken", "dir=" + dir.getPath(), "patternId=1", "kv=id:content", "sort=1");
		command("start");
		// Waits up to about ten seconds, 100 tries of 100 ms, for the progress label to read
		// (0/1), then lets the assertions decide.
		for (int i = 0; i < 100 && !progress().equals("(0/1)"); i++) Thread.sleep(100);
	}

	private void pageSize(String size) throws Exception {
		JTextField txtPageSize = field("txtPageSize");
		txtPageSize.setText(size);
		// Setting the text alone is not enough, because the tests rely on the new size taking
		// effect when focus-lost reaches every listener.
		for (FocusListener listener : txtPageSize.getFocusListeners()) {
			listener.focusLost(new FocusEvent(txtPageSize, FocusEvent.FOCUS_LOST));
		}
	}

	@Test
	public void loadTaskNeedsPathAndDir() throws Exception {
		this.<JTextField>field("txtPath").setText("");
		// The checks run in order: empty path, a task without dir, start with no task loaded, then
		// a valid task echoed back.
		command("loadTask");
		assertEquals("还没有输入文件路径", text().trim());
		loadTask("patternId=1");
		assertEquals("没有声明dir或者patternId", text().trim());
		command("start");
		assertEquals("还没有加载任务", text().trim());
		loadTask("kv=broken", "dir=" + dir.getPath(), "patternId=1", "kv=id:content");
		assertTrue(text(), text().contains("dir=" + dir.getPath()) && text().contains("key=id") && text().contains("patternId=1"));
	}

	@Test
	public void reloadPatterns() throws Exception {
		// Reads pattern.txt from the working directory, so the six expected fields of pattern 1
		// tie this test to that file.
		command("loadPattern");
		assertEquals("方案1:index,name,budget,period,quantity,price", text().trim());
	}

	@Test
	public void analyseCountsTablesByType() throws Exception {
		runAnalysis();
		String summary = text();
		for (String count : new String[] {"文件数:1", "失败数:0", "表格数:4", "包组表格数:2", "货物表格数:1", "其他表格:1"}) {
			assertTrue(summary, summary.contains(count));
		}
	}

	@Test
	public void pageThroughViews() throws Exception {
		JComboBox<String> comboBox = field("comboBox");
		// The page size of 1 is set while view 1 is selected, and view 0 later still shows all
		// three kinds on one page.
		comboBox.setSelectedIndex(1);
		pageSize("1");
		comboBox.setSelectedIndex(0);
		runAnalysis();

		// Two nextPage commands on a one-page view stay at (1/1).
		command("nextPage");
		command("nextPage");
		assertEquals("(1/1)", progress());
		assertTrue(text(), text().contains("包组表格") && text().contains("采购表格") && text().contains("其它表格"));
		assertFalse(text().contains("不分析"));

		// The two package tables get one page each: 一,二 from the rowspan table and 三 from the 包号
		// table.
		comboBox.setSelectedIndex(1);
		assertEquals("(1/2)", progress());
		assertTrue(text(), text().contains("包组号: 一,二") && text().contains("index=包组号") && !text().contains("包组号: 三"));
		command("nextPage");
		command("nextPage");
		assertEquals("(2/2)", progress());
		assertTrue(text(), text().contains("包组号: 三"));
		// lastPage steps back from page 2 to page 1 here.
		command("lastPage");
		assertTrue(text(), text().contains("包组号: 一,二"));
		this.<JTextField>field("txtPage").setText("2");
		command("go");
		assertTrue(text(), text().contains("包组号: 三"));
		pageSize("10");
		command("lastPage");
		assertEquals("(1/1)", progress());
		assertTrue(text(), text().contains("包组号: 一,二") && text().contains("包组号: 三"));

		comboBox.setSelectedIndex(2);
		assertTrue(text(), text().contains("name=货物名称") && text().contains("price=单价") && !text().contains("index="));
		comboBox.setSelectedIndex(3);
		assertTrue(text(), text().contains("联系人") && text().contains("来源:" + new File(dir, "a.html").getPath()));
	}
}
