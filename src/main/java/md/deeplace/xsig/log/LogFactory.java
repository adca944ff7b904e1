/*
 * Builds a readable error report from an exception: its message followed by its full printed stack
 * trace.
 */
package md.deeplace.xsig.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogFactory {
	public static String formatException(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return "\nThe system has encountered an error.\n\tError Message: " + 
		       e.getMessage() + "\n" + "\tStack Trace: " + 
			   sw.toString();
	}

}
