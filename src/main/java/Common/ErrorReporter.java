/*
 * Builds exception-log text through the shared instance from getInstance: Init composes a header
 * with package, version and device, and processException puts the current time and that header
 * before each stack trace.
 */
package Common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Turns exceptions into text for the exception log. Init adds the application and device to each
 * report.
 */
public class ErrorReporter {
	private static ErrorReporter instance;

	/**
	 * Empty until Init runs, so reports made earlier hold only the time and the trace.
	 */
	private String environment = "";

	public static synchronized ErrorReporter getInstance() {
		if (instance == null) {
			instance = new ErrorReporter();
		}
		return instance;
	}

	public void Init(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("Package: ").append(pi.packageName).append(' ').append(pi.versionName).append('\n');
		} catch (Exception e) {
			sb.append("Package: ").append(context.getPackageName()).append('\n');
		}
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE).append('\n');
		environment = sb.toString();
	}

	public String processException(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(new Date());
		pw.print(environment);
		ex.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
