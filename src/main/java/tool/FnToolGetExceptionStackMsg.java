package tool;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FnToolGetExceptionStackMsg {

	/** The exception's stack trace as text, for the log. */
	public static String getStackMsg(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
