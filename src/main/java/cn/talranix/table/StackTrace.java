/*
 * Renders a throwable's whole printed stack trace, causes included as printStackTrace writes them,
 * into a string through an in-memory writer.
 */
package cn.talranix.table;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into the text of its printed stack trace, for showing in the window.
 */
public class StackTrace {

	public String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
