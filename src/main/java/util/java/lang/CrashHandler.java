/*
 * Handles crashes for the whole process once init installs it as the default uncaught-exception
 * handler. On a crash it writes device details, a timestamp and the stack trace to a file on
 * external storage, waits five seconds and then kills its own process. A private method can
 * assemble a similar report and pass it to ContextUtil.sendEmail. buildDebugInfo and ensureDir are
 * static and need no instance.
 */
package util.java.lang;

import android.content.Context;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.android.content.ContextUtil;
import util.android.content.pm.PackageUtil;
import util.java.text.TimeUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = CrashHandler.class.getSimpleName();
	
	private Context context = null;
	
	public CrashHandler(Context context) {
		this.context = context;
	}
	
	/**
	 * The handler has no effect until init runs, and it replaces any earlier default handler
	 * instead of passing crashes on to it.
	 */
	public void init() {
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is written first, so the file is complete before the pause and the process
		// kill.
		saveCrashReport(ex);
		sleep(5 * TimeUtil.SECOND);
		suiside();
	}
	
	private void sleep(long milseconds) {
		try {
			// An interruption only ends the wait early.
			Thread.sleep(milseconds);
		} catch (InterruptedException e) {
		}
	}
	
	private void suiside() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private void sendCrashReport(Throwable ex) {
		try {
			// The report is the date, the debug block, the exception message and one line per
			// stack frame; any failure while building or sending it is swallowed.
			StringBuffer report = new StringBuffer();
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String date = sdf.format (new Date ()).toString ();
			report.append(date);
			report.append(buildDebugInfo(context));
			report.append(ex.getMessage() + "\n");
			StackTraceElement[] elements = ex.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				report.append(elements[i].toString() + "\n");
			}
			ContextUtil.sendEmail(context, "crash-reports@mail.example", "Notification Plugin Crash Report", report.toString());
		} catch (Throwable e) {
		}
	}
	
	public void saveCrashReport(Throwable ex) {
		PrintWriter pw = null;
		try {
			String path = "/sdcard/Toolbox/NotificationPlugin/";
			String name = "crash.txt";
			String uri = path + name;
			File file = new File(uri);
			ensureDir(path);
			// FileWriter is opened without append, so each crash overwrites the file and only the
			// latest report is kept. Exceptions are swallowed, and the finally block closes the
			// writer when it was opened.
			pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			pw.println(buildDebugInfo(context));
			pw.println();
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String date = sdf.format (new Date ()).toString ();
			pw.println(date);
			pw.println();
			ex.printStackTrace(pw);
		} catch (Exception e) {
		} finally {
			if (pw != null) pw.close();
		}
	}	
	
	public static String buildDebugInfo(Context context) {
		return	"\n\n" + 
				"-----------------------------" + "\n" +
				"Manufacturer: " + Build.MANUFACTURER + "\n" +
				"Model: " + Build.MODEL + "\n" +
				"OS Version: " + Build.VERSION.RELEASE + "\n" +
				"ROM: " + Build.DISPLAY + "\n" +
				"Package Name: " + context.getPackageName() + "\n" +
				"Version Name: " + PackageUtil.getVersionName(context) +
				"(" + PackageUtil.getVersionCode(context) + ")" + "\n"+
				"\n" + 
				"-----------------------------" + "\n" +
				"\n";
	}
	
	public static boolean ensureDir(String path) {
		File file = new File(path);
		// Returns true when the path already exists; otherwise it returns whether mkdirs created
		// it along with any missing parents.
		return !file.exists() ? file.mkdirs() : true;
	}
}
