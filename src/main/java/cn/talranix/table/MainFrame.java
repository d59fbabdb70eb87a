/*
 * Runs a desktop window that loads a task file naming a directory of HTML pages, reads every table
 * in each file with Jsoup, classifies each table through TableProcess, and lets the user browse
 * the results. actionPerformed handles every button and the combo box: it loads the Task, reloads
 * patterns, or starts run on a new background thread. run fills fresh result lists and installs
 * them on the event thread. Display goes through page, which picks one of four views by combo
 * index: index 0 shows all tables of one file, and indexes 1 to 3 page through package, item and
 * other tables using the page size field. The progress bar also serves as the page indicator. A
 * task must be loaded before starting, and data stays null until the first run ends; page, the
 * focus handler and the swType case each check for that.
 */
package cn.talranix.table;

import com.embraiz.grap.catcher.Table;
import com.embraiz.grap.catcher.TableProcess;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Serves as the listener for every button and the combo box, dispatching on action command
 * strings, and as the Runnable executed on the analysis thread.
 */
public class  MainFrame extends JFrame implements ActionListener,Runnable{
	
	/**
	 * Turns caught exceptions into text; run and loadTask append its output to the messages they
	 * show.
	 */
	StackTrace stackTrace = new StackTrace();
	private static final long serialVersionUID = -6109056122723442831L;
	private JTextField txtPage;
	private JTextField txtPath;
	private JEditorPane contentPane;
	
	private JProgressBar progressBar;
	private JLabel textProcess;

	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(() -> new MainFrame().setVisible(true));
	}

	/**
	 * Create the frame.
	 */
	public MainFrame() {
		this.setSize(1014,643);
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize(); 
		// Centers the window; on a 1920x1080 screen the origin is (1920-1014)/2 = 453 and
		// (1080-643)/2 = 218.
		this.setLocation((int)(screenSize.getWidth()-this.getWidth())/2,
				(int)(screenSize.getHeight()-this.getHeight())/2); 
		this.addWindowListener(new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) {
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window exits the JVM, which also ends an analysis thread that is
				// still running.
				System.exit(0);
				
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
			}
		});
		
		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		
		JMenu menuFile = new JMenu("文件");
		menuBar.add(menuFile);
		
		JMenu menuHelp = new JMenu("帮助");
		menuBar.add(menuHelp);
		
		JMenu menuAbout = new JMenu("关于");
		menuBar.add(menuAbout);
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		JPanel northPanel = new JPanel();
		getContentPane().add(northPanel, BorderLayout.NORTH);
		northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
		
		JToolBar toolBar = new JToolBar();
		northPanel.add(toolBar);
		
		JButton btnPreviousPage = new JButton("上一页");
		// These command strings are the keys actionPerformed switches on; "lastPage" moves one
		// page back from currentPage.
		btnPreviousPage.setActionCommand("lastPage");
		btnPreviousPage.addActionListener(this);
		toolBar.add(btnPreviousPage);
		
		progressBar = new JProgressBar();
		toolBar.add(progressBar);
		
		// Shows value/max; progress rewrites it each time the bar value changes.
		textProcess = new JLabel("(0/0)");
		toolBar.add(textProcess);
		
		JButton btnNextPage = new JButton("下一页");
		btnNextPage.setActionCommand("nextPage");
		btnNextPage.addActionListener(this);
		toolBar.add(btnNextPage);
		
		txtPage = new JTextField();
		// GO parses this only when it is all digits; any other text makes GO do nothing.
		txtPage.setText("1");
		toolBar.add(txtPage);
		txtPage.setColumns(10);
		
		JButton btnGo = new JButton("GO");
		btnGo.setActionCommand("go");
		btnGo.addActionListener(this);
		toolBar.add(btnGo);
		
		txtPath = new JTextField();
		// Default task file path; loadTask reads whatever this field holds when pressed.
		txtPath.setText("D:\\webpage\\www.tender-source.example\\tender\\table.txt");
		toolBar.add(txtPath);
		txtPath.setColumns(10);
		
		JButton btnLoadTask = new JButton("加载任务");
		btnLoadTask.setActionCommand("loadTask");
		btnLoadTask.addActionListener(this);
		toolBar.add(btnLoadTask);
		
		JButton btnLoadPattern = new JButton("重新加载方案");
		btnLoadPattern.setActionCommand("loadPattern");
		btnLoadPattern.addActionListener(this);
		toolBar.add(btnLoadPattern);
		
		JButton btnStart = new JButton("开始分析");
		btnStart.setActionCommand("start");
		btnStart.addActionListener(this);
		toolBar.add(btnStart);
		
		JLabel lblShowType = new JLabel("显示类型：");
		toolBar.add(lblShowType);
		
		comboBox = new JComboBox<String>();
		// Entry order matters: indexes 0 to 3 map to the per-file, package, item and other views
		// in every getShowType switch and in page.
		comboBox.setModel(new DefaultComboBoxModel<>(new String[] {"按篇显示", "包组表格", "采购表格", "其他表格"}));
		comboBox.setSelectedIndex(0);
		comboBox.setActionCommand("swType");
		// Selecting an entry fires swType, which resets the progress maximum for the new view and
		// shows its page 1.
		comboBox.addActionListener(this);
		toolBar.add(comboBox);
		
		JLabel lblPageSize = new JLabel("分页大小：");
		toolBar.add(lblPageSize);
		
		txtPageSize = new JTextField();
		// Only the paged views depend on page size. Per-file view (0) keeps its maximum, and
		// before the first analysis there is nothing to page.
		txtPageSize.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if(data == null) return;
				switch (getShowType()) {
				case 1:
					setProgressMax(getPageCount(packTables.size(), getPageSize()));
					break;
				case 2:
					setProgressMax(getPageCount(itemTables.size(), getPageSize()));
					break;
				case 3:
					setProgressMax(getPageCount(otherTables.size(), getPageSize()));
					break;

				default:
					break;
				}
			}
		});
		// Default page size; getPageSize falls back to 20 when the field is not a positive number.
		txtPageSize.setText("10");
		toolBar.add(txtPageSize);
		txtPageSize.setColumns(10);
		
		JPanel centerPanel = new JPanel();
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		
		JScrollPane scrollPane = new JScrollPane();
		centerPanel.add(scrollPane);
		
		contentPane = new JEditorPane();
		contentPane.setEditable(false);
		// HTML content type lets showMessage text and the getHtml pages render as markup.
		contentPane.setContentType("text/html");
		// Placeholder page built from the same cell style and table markup that getHtml produces;
		// the first showMessage call replaces it.
		contentPane.setText("<!DOCTYPE html>\r\n" + 
				"<html>\r\n" + 
				"	<head>\r\n" + 
				"		<meta charset=\"utf-8\">\r\n" + 
				"		<title></title>\r\n" + 
				"		<style type=\"text/css\">\r\n" + 
				"			.cell{\r\n" + 
				"				padding: 10px;\r\n" + 
				"				margin: 10px;\r\n" + 
				"				background: #FAFAFA;\r\n" + 
				"			}\r\n" + 
				"		</style>\r\n" + 
				"	</head>\r\n" + 
				"	<body>\r\n" + 
				"		\r\n" + 
				"		<div id=\"\" class=\"cell\" >\r\n" + 
				"			<p><strong>包组表格</strong></p>\r\n" + 
				"			<table border=\"1\" cellspacing=\"0\" cellpadding=\"0\">\r\n" + 
				"			<tbody>\r\n" + 
				"			<tr>\r\n" + 
				"				<td width=\"64\">\r\n" + 
				"				<p align=\"center\"><strong>包组号 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"190\">\r\n" + 
				"				<p align=\"center\"><strong>包组内容 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"123\">\r\n" + 
				"				<p align=\"center\"><strong>采购预算（万元） </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"124\">\r\n" + 
				"				<p align=\"center\"><strong>完成期 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"			</tr>\r\n" + 
				"			<tr>\r\n" + 
				"				<td width=\"64\">\r\n" + 
				"				<p align=\"center\">一 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"190\">\r\n" + 
				"				<p align=\"center\">云储存会议派车系统 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"123\">\r\n" + 
				"				<p align=\"center\">18万元 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td rowspan=\"2\" width=\"124\">\r\n" + 
				"				<p align=\"center\">合同签订后一个月内验收 </p>\r\n" + 
				"				</td>\r\n" + 
				"			</tr>\r\n" + 
				"			<tr>\r\n" + 
				"			<td width=\"64\">\r\n" + 
				"				<p align=\"center\">二 </p>\r\n" + 
				"			</td>\r\n" + 
				"			<td width=\"190\">\r\n" + 
				"				<p align=\"center\">VPN移动办公平台二期开发 </p>\r\n" + 
				"			</td>\r\n" + 
				"			<td width=\"123\">\r\n" + 
				"				<p align=\"center\">18万元 </p>\r\n" + 
				"			</td>\r\n" + 
				"		</tr>\r\n" + 
				"	</tbody>\r\n" + 
				"</table>\r\n" + 
				"		</div>\r\n" + 
				"		\r\n" + 
				"		<div id=\"\" class=\"cell\">\r\n" + 
				"			<p><strong>包组表格</strong></p>\r\n" + 
				"			<table border=\"1\" cellspacing=\"0\" cellpadding=\"0\">\r\n" + 
				"			<tbody>\r\n" + 
				"			<tr>\r\n" + 
				"				<td width=\"64\">\r\n" + 
				"				<p align=\"center\"><strong>包组号 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"190\">\r\n" + 
				"				<p align=\"center\"><strong>包组内容 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"123\">\r\n" + 
				"				<p align=\"center\"><strong>采购预算（万元） </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"124\">\r\n" + 
				"				<p align=\"center\"><strong>完成期 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"			</tr>\r\n" + 
				"			<tr>\r\n" + 
				"				<td width=\"64\">\r\n" + 
				"				<p align=\"center\">一 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"190\">\r\n" + 
				"				<p align=\"center\">云储存会议派车系统 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"123\">\r\n" + 
				"				<p align=\"center\">18万元 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td rowspan=\"2\" width=\"124\">\r\n" + 
				"				<p align=\"center\">合同签订后一个月内验收 </p>\r\n" + 
				"				</td>\r\n" + 
				"			</tr>\r\n" + 
				"			<tr>\r\n" + 
				"			<td width=\"64\">\r\n" + 
				"				<p align=\"center\">二 </p>\r\n" + 
				"			</td>\r\n" + 
				"			<td width=\"190\">\r\n" + 
				"				<p align=\"center\">VPN移动办公平台二期开发 </p>\r\n" + 
				"			</td>\r\n" + 
				"			<td width=\"123\">\r\n" + 
				"				<p align=\"center\">18万元 </p>\r\n" + 
				"			</td>\r\n" + 
				"		</tr>\r\n" + 
				"	</tbody>\r\n" + 
				"</table>\r\n" + 
				"		</div>\r\n" + 
				"		\r\n" + 
				"		<div id=\"\" class=\"cell\">\r\n" + 
				"			<p><strong>包组表格</strong></p>\r\n" + 
				"			<table border=\"1\" cellspacing=\"0\" cellpadding=\"0\">\r\n" + 
				"			<tbody>\r\n" + 
				"			<tr>\r\n" + 
				"				<td width=\"64\">\r\n" + 
				"				<p align=\"center\"><strong>包组号 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"190\">\r\n" + 
				"				<p align=\"center\"><strong>包组内容 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"123\">\r\n" + 
				"				<p align=\"center\"><strong>采购预算（万元） </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"124\">\r\n" + 
				"				<p align=\"center\"><strong>完成期 </strong></p>\r\n" + 
				"				</td>\r\n" + 
				"			</tr>\r\n" + 
				"			<tr>\r\n" + 
				"				<td width=\"64\">\r\n" + 
				"				<p align=\"center\">一 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"190\">\r\n" + 
				"				<p align=\"center\">云储存会议派车系统 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td width=\"123\">\r\n" + 
				"				<p align=\"center\">18万元 </p>\r\n" + 
				"				</td>\r\n" + 
				"				<td rowspan=\"2\" width=\"124\">\r\n" + 
				"				<p align=\"center\">合同签订后一个月内验收 </p>\r\n" + 
				"				</td>\r\n" + 
				"			</tr>\r\n" + 
				"			<tr>\r\n" + 
				"			<td width=\"64\">\r\n" + 
				"				<p align=\"center\">二 </p>\r\n" + 
				"			</td>\r\n" + 
				"			<td width=\"190\">\r\n" + 
				"				<p align=\"center\">VPN移动办公平台二期开发 </p>\r\n" + 
				"			</td>\r\n" + 
				"			<td width=\"123\">\r\n" + 
				"				<p align=\"center\">18万元 </p>\r\n" + 
				"			</td>\r\n" + 
				"		</tr>\r\n" + 
				"	</tbody>\r\n" + 
				"</table>\r\n" + 
				"		</div>\r\n" + 
				"		\r\n" + 
				"		\r\n" + 
				"	</body>\r\n" + 
				"</html>\r\n" + 
				"");
		// The scroll pane provides scrolling for long result pages.
		scrollPane.setViewportView(contentPane);
	}
	/**
	 * Mirrors the progress bar maximum so the label can print it; 100 until a run or view change
	 * sets it.
	 */
	private int processMaxValue = 100;
	/**
	 * One inner list per file that parsed without error, in directory listing order; null until
	 * the first run completes.
	 */
	private ArrayList<ArrayList<MatchResult>> data = null;
	/**
	 * Tables from all files grouped by type code 0, 1 and 2, each paired with the position of its
	 * source file.
	 */
	private ArrayList<IndexTable> packTables = null;
	private ArrayList<IndexTable> itemTables = null;
	private ArrayList<IndexTable> otherTables = null;
	private Task task;
	private JTextField txtPageSize;
	/**
	 * A table and the type code identifyType gave it; getHtml titles codes 0, 1 and 2 and leaves
	 * any other code untitled.
	 */
	class MatchResult{
		int type;
		Element table;
	}
	
	/**
	 * A table, the zero-based position of its source file among the regular files processed, and
	 * the HTML lines shown above it; getHtml wraps each line in a paragraph.
	 */
	class IndexTable{
		int index;
		Element table;
		String[] lines;
	}
	
	/**
	 * Defaults: the charset is GBK, patternId -1 means none was declared, which loadTask rejects,
	 * and sort 0 selects the first matching element.
	 */
	class Task{
		String dir = null;
		String code = "GBK";
		String key;
		String value;
		int sort;
		int patternId = -1;
		/**
		 * Reads key=value lines. A line with no '=' or with more than one is skipped, and a later
		 * key overrides an earlier one. A kv value without exactly one ':' is skipped too.
		 */
		public Task(File file) throws IOException {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = br.readLine()) != null){
				// split drops trailing empty strings, so a line such as "dir=" yields one part and
				// is skipped like a line without '='.
				String[] parts = line.split("=");
				if(parts.length != 2) continue;
				switch (parts[0]) {
				case "patternId":
					// Only a plain digit string is accepted, so a negative or non-numeric
					// patternId keeps -1.
					if(parts[1].matches("\\d+")) patternId = Integer.parseInt(parts[1]);
					break;
				case "dir":
					dir = parts[1];
					break;
				case "code":
					code = parts[1];
					break;
				case "kv":
					// For example "kv=class:content" sets key "class" and value "content", which
					// cutContent uses to pick elements carrying that attribute value.
					parts = parts[1].split(":");
					// This continue applies to the while loop, so the whole line is skipped and
					// key and value keep earlier values.
					if(parts.length != 2) continue;
					key = parts[0];
					value = parts[1];
					break;
				case "sort":
					if(parts[1].matches("\\d+")) sort = Integer.parseInt(parts[1]);
					break;
				}
			}
			br.close();
		}
		@Override
		public String toString() {
			return "Task\n [dir=" + dir + ", \ncode=" + code + ", \nkey=" + key + ", \nvalue=" + value 
					+ ", \nsort=" + sort + ", \npatternId=" + patternId + "]";
		}
	}
	
	/**
	 * Each run fills new lists and hands them to the window on the event thread when it ends,
	 * replacing data and the three table lists, so results from an earlier run are dropped.
	 * Progress and the summary are shown on the event thread too.
	 */
	@Override
	public void run() {
		File dir = new File(this.task.dir);
		File[] files = dir.listFiles();
		int failCounter = 0;
		int packageCounter = 0;
		int purCounter = 0;
		int otherCounter = 0;
		int tableCounter = 0;
		// Posted to the event thread because Swing components must only be touched there; the
		// count includes directories, which are skipped below and never advance progress.
		EventQueue.invokeLater(() -> setProgressMax(files.length));
		StringBuilder msg = new StringBuilder();
		int index = 0;
		// These locals shadow the fields so the event thread never sees half-filled lists; they
		// are installed in one step at the end.
		ArrayList<ArrayList<MatchResult>> data = new ArrayList<>();
		ArrayList<IndexTable> packTables = new ArrayList<>();
		ArrayList<IndexTable> itemTables = new ArrayList<>();
		ArrayList<IndexTable> otherTables = new ArrayList<>();
		
		for(File file:files){
			if(!file.isFile()) continue;
	
			try {
				String content = getContent(file);
				// Content is cut to the selected element only when the task gave both key and
				// value.
				if(this.task.key != null && this.task.value != null){
					content = cutContent(content);
				}
				Document doc = Jsoup.parse(content);
				
				Elements elements = doc.getElementsByTag("table");
				ArrayList<MatchResult> item = new ArrayList<>();
				for(Element element:elements){
					TableProcess tProcess = new TableProcess();
					// The type decides which category list gets the table; a code other than 0 to
					// 2 is kept in item and counted in tableCounter but joins no category list.
					int type = tProcess.identifyType(this.task.patternId, element);
					MatchResult matchResult = new MatchResult();
					matchResult.table = element;
					matchResult.type = type;
					item.add(matchResult);
					IndexTable indexTable = new IndexTable();
					indexTable.index = index;
					indexTable.table = element;
					switch (type) {
					case 0:
						Table table = new Table();
						table.parseTable(element);
						String packageIndex = tProcess.getPackageIndex(this.task.patternId, table);
						String headerMatch = tProcess.getHeaderMatch(this.task.patternId, table);
						// Package index, source path and header mapping; CRLF in the mapping
						// becomes <br/> so its lines break in the HTML view.
						indexTable.lines = new String[] {
								"<strong>包组号:</strong> " + packageIndex,
								"<strong>来源:</strong>" + file.getPath(),
								"<strong>映射:</strong><br/>" + headerMatch.replace("\r\n", "<br/>"),
						};
						packTables.add(indexTable);
						packageCounter++;
						break;
					case 1:
						table = new Table();
						table.parseTable(element);
						// Item tables carry no package index, so their header mapping comes from
						// the variant without index.
						headerMatch = tProcess.getHeaderMatchWithoutIndex(this.task.patternId, table);
						indexTable.lines = new String[] {
								"<strong>来源:</strong>" + file.getPath(),
								"<strong>映射:</strong><br/>" + headerMatch.replace("\r\n", "<br/>"),
						};
						itemTables.add(indexTable);
						purCounter++;
						break;
					case 2:
						indexTable.lines = new String[] {
								"<strong>来源:</strong>" + file.getPath(),
						};
						otherTables.add(indexTable);
						otherCounter++;
						break;
					default:
						break;
					}
					tableCounter++;
				}
				data.add(item);
			} catch (Exception e) {
				failCounter++;
				msg.append("Path:" + file.getPath() + "\r\n");
				msg.append("Msg:" + this.stackTrace.getStackTrace(e) + "\r\n");
			}
			index++;
			// Copied to an effectively final local so the lambda can capture it while index keeps
			// changing.
			int done = index;
			EventQueue.invokeLater(() -> progress(done));
		}
		// The summary lists the file count, failures, all tables, the three category counts, then
		// each failure's path and stack trace.
		String summary = "文件数:" + index + "\r\n" + 
					"失败数:" + failCounter + "\r\n" +
					"表格数:" + tableCounter + "\r\n" +
					"包组表格数:" + packageCounter + "\r\n" +
					"货物表格数:" + purCounter + "\r\n" +
					"其他表格:" + otherCounter + "\r\n" +
					msg.toString();
		EventQueue.invokeLater(() -> {
			this.data = data;
			this.packTables = packTables;
			this.itemTables = itemTables;
			this.otherTables = otherTables;
			showMessage(summary);
			// The progress maximum is set for whichever view is selected: the file count for view
			// 0, page counts for the others.
			switch (getShowType()) {
			case 0:
				setProgressMax(this.data.size());
				break;
			case 1:
				setProgressMax(getPageCount(packTables.size(), getPageSize()));
				break;
			case 2:
				setProgressMax(getPageCount(itemTables.size(), getPageSize()));
				break;
			case 3:
				setProgressMax(getPageCount(otherTables.size(), getPageSize()));
				break;
			default:
				break;
			}
			// Resets the bar to 0; currentPage is untouched until the user pages.
			progress(0);
		});
	}

	private JComboBox<String> comboBox;
	/**
	 * Last page that page rendered, 0 before any; next and previous are computed relative to it.
	 */
	private int currentPage = 0;
	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "go":
			String page = txtPage.getText();
			if(page == null) return;
			// Digits only; "0" passes here but page rejects it.
			if(!page.matches("\\d+")) return;
			page(Integer.parseInt(page));
			break;
		case "nextPage":
			page(this.currentPage + 1);
			break;
		case "lastPage":
			// From page 1 this requests page 0, which page ignores.
			page(this.currentPage - 1);
			
			break;
		case "loadTask":
			String path = txtPath.getText();
			if(path == null || path.equals("")) {showMessage("还没有输入文件路径");return;}
			try {
				// The new Task replaces this.task only after its dir and patternId pass the
				// checks, so a failed load keeps the previous task.
				Task task = new Task(new File(path));
				if(empty(task.dir) || task.patternId < 0) { showMessage("没有声明dir或者patternId");return;}
				File file = new File(task.dir);
				if(!file.exists() || !file.isDirectory()) {showMessage("路径" + task.dir + "不存在"); return;}
				showMessage(task.toString());
				this.task = task;
			} catch (IOException ioe) {
				showMessage(this.stackTrace.getStackTrace(ioe));
				return;
			}
			break;
		case "loadPattern":
			StringBuilder console = new StringBuilder();
			// reload writes its report into console, which is then displayed.
			TableProcess.reload(console);
			showMessage(console.toString());
			break;
		case "start":
			if(this.task == null) { showMessage("还没有加载任务");return;}
			showMessage("开始分析");
			// Analysis runs off the event thread so the window stays responsive while files are
			// parsed.
			Thread t = new Thread(this);
			t.start();
			break;
		case "swType":
			if(this.data == null) return;
			switch (getShowType()) {
			case 0:
				setProgressMax(this.data.size());
				break;
			case 1:
				setProgressMax(getPageCount(packTables.size(), getPageSize()));
				break;
			case 2:
				setProgressMax(getPageCount(itemTables.size(), getPageSize()));
				break;
			case 3:
				setProgressMax(getPageCount(otherTables.size(), getPageSize()));
				break;
			default:
				break;
			}
			// Shows the first page of the newly selected view.
			page(1);
			break;
		}
	}
	
	private boolean empty(String str){
		// Treats null and the empty string alike.
		if(str == null || str.equals("")) return true;
		return false;
	}
	
	private void showMessage(String msg){
		// CRLF becomes <br/> because the pane renders HTML; resetting the caret to 0 scrolls the
		// view back to the top.
		msg = msg.replace("\r\n", "<br/>");
		contentPane.setText(msg);
		contentPane.setCaretPosition(0);
	}
	
	private void progress(int value){
		progressBar.setValue(value);
        // Prints the current value over processMaxValue, for example "(3/12)".
        textProcess.setText("(" + value + "/" + this.processMaxValue + ")");
	}
	
	private void setProgressMax(int max){
		this.processMaxValue = max;
        progressBar.setMaximum(max);
	}
	
	private String cutContent(String content){
		Document document = Jsoup.parse(content);
		// Elements are matched on the task's attribute name and value; sort picks among them, so
		// sort 1 takes the second match.
		Elements elements = document.getElementsByAttributeValue(this.task.key, this.task.value);
		// With too few matches the file becomes the empty string, so it yields no tables and adds
		// an empty list to data.
		if(elements.size() <= this.task.sort) return "";
		return elements.get(this.task.sort).html();
	}
	
	private String getContent(File file) throws IOException {
        // Files are read in the task's charset. The line breaks that readLine strips are put back,
        // so a tag broken over two lines keeps its name.
        InputStreamReader fr = new InputStreamReader(new FileInputStream(file), this.task.code);
        BufferedReader br = new BufferedReader(fr);
        String line = null;
        StringBuilder builder = new StringBuilder();
        while((line = br.readLine()) != null) builder.append(line).append("\n");
        br.close();
        return builder.toString();
	}

	private int getShowType(){
		// Index 0 to 3 as ordered in the combo box model.
		return this.comboBox.getSelectedIndex();
	}
	
	private int getPageSize(){
		String txt = this.txtPageSize.getText();
		if(txt.matches("\\d+")){
			int pageSize = Integer.parseInt(txt);
			// For example "15" gives 15, while "0" or "abc" gives 20.
			return pageSize>0?pageSize:20;
		}
		return 20;
	}

	private int getPageCount(int total, int pageSize){
		// Ceiling division: 25 items at 10 per page give 2 + 1 = 3 pages, 20 give 2, and 0 give 0.
		return total / pageSize + (total % pageSize == 0? 0:1);
	}
	
	/**
	 * Renders len entries from start; callers must keep start + len within the list size, which
	 * page does by shrinking the last page.
	 */
	private String getHtml(ArrayList<IndexTable> data, int start, int len){
		String header = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title></title><style type=\"text/css\"> .cell{ padding: 10px; margin: 10px; background: #FAFAFA;}</style></head><body>";
		String content = "";
		String footer = "</body></html>";
		for(int i=0;i < len;i++){
			int index = start + i;
			String title = "";
			String table = "";
			String lines = "";
			IndexTable indexTable = data.get(index);
			// The title shows the source file position, not the table's place in this list.
			title = "序号:" + indexTable.index;
			// html() returns only the inner markup, so it is wrapped in a new bordered table tag,
			// replacing the original table's attributes.
			table = indexTable.table.html();
			if(indexTable.lines != null){
				for(String line:indexTable.lines){
					lines += "<p>" + line + "</p>";
				}
			}
			content += "<div class=\"cell\" >"
					+ "<p><strong>" + title + "</strong></p>" + lines + ""
					+ "<table  border=\"1\" cellspacing=\"0\" cellpadding=\"0\">"
					+ table
					+ "</table>"
					+ "</div>";
		}
		return header + content + footer;
		
	}
	
	
	/**
	 * Per-file view: every table of one file, each titled by its type code.
	 */
	private String getHtml(ArrayList<MatchResult> data){
		String header = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title></title><style type=\"text/css\"> .cell{ padding: 10px; margin: 10px; background: #FAFAFA;}</style></head><body>";
		String content = "";
		String footer = "</body></html>";
		for(MatchResult mr:data){
			String title = "";
			String table = "";
			switch (mr.type) {
			case 0:
				title = "包组表格";
				break;
			case 1:
				title = "采购表格";
				break;
			case 2:
				title = "其它表格";
				break;
			}
			table = mr.table.html();
			content += "<div class=\"cell\" >"
					+ "<p><strong>" + title + "</strong></p>"
					+ "<table  border=\"1\" cellspacing=\"0\" cellpadding=\"0\">"
					+ table
					+ "</table>"
					+ "</div>";
		}
		return header + content + footer;
	}
	
	private void page(int page){
		if(this.data == null) return;
		// Pages are 1-based; zero and negative requests are ignored.
		if(page <= 0) return;
		int pageSize = getPageSize();
		int start = (page - 1) * pageSize;
		String htmlContent = "";
		switch (getShowType()) {
		case 0:
			// Past the last file the request is clamped by recursing with the last file's page;
			// with no files that call becomes page(0) and returns.
			if(page > this.data.size()) {
				page(this.data.size());
				return;
			}
			htmlContent = getHtml(this.data.get(page - 1));
			break;
		case 1:
			// A start beyond the list leaves the current page and counter unchanged.
			if(start >= packTables.size()) return;
			if(start + pageSize > packTables.size()){
				// Shrinks the last partial page; with 25 tables and size 10, page 3 starts at 20
				// and shows 5.
				pageSize = packTables.size() - start;
			}
			htmlContent = getHtml(packTables, start, pageSize);
			break;
		case 2:
			if(start >= itemTables.size()) return;
			if(start + pageSize > itemTables.size()){
				pageSize = itemTables.size() - start;
			}
			htmlContent = getHtml(itemTables, start, pageSize);
			break;
		case 3:
			if(start >= otherTables.size()) return;
			if(start + pageSize > otherTables.size()){
				pageSize = otherTables.size() - start;
			}
			htmlContent = getHtml(otherTables, start, pageSize);
			break;
		}
		showMessage(htmlContent);
		// The bar value is the page number, and currentPage changes only after a page was
		// rendered.
		progress(page);
		currentPage = page;		
	}
}
