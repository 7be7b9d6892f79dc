/*
 * Finds a storage root, makes a "NotificationManager" directory in it and appends debug log lines
 * to log.txt there. The root comes from running "mount" and scanning its output for sdcard-like
 * mount points, cached in a static field; when nothing matches, Environment's external storage
 * directory is used.
 */
package com.lanbetra.quietnotification_plugin.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: FileUtils
 * @Description: 存储路径, if need show data,very simple implement.
 *
 */
public class FileUtils {

	public static final String mExternalDir = "NotificationManager";
    private static final String LOG_FILE = "log.txt";

    /**
	 * @Description:  优先使用从mount中找到的sdcard路径,找不到时使用外部存储目录
	 */
	public static String getSdcardPath(){
		String sdcardPath = getsdcard();
		// An empty mount scan falls back to the standard external storage directory.
		if(TextUtils.isEmpty(sdcardPath)){
			sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(sdcardPath==null){
				sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}

		return sdcardPath;
	}

	private static String external_SdcardPath = "";
	public static String getsdcard(){
		// Only a non-empty result is cached, so when mount finds nothing the command runs again on
		// every call.
		if(TextUtils.isEmpty(external_SdcardPath)){
			String[] cmmand={"mount"};
			String directory ="/";
			String inputString = execute(cmmand,directory);
			Log.i("===========", inputString);
			external_SdcardPath = inputString.trim();
		}
		return external_SdcardPath;
	}
	public static String execute(String[] cmmand,String directory) {
		String resultValue="";
		Process process=null;
		try {
			ProcessBuilder builder =new ProcessBuilder(cmmand);
			if (directory!=null) {
				builder.directory(new File(directory));
			}
			builder.redirectErrorStream(true);
			process=builder.start();
			InputStream is = process.getInputStream();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
			String line;
			// The first output line is read and discarded before matching starts.
			buffer.readLine();
			// p captures a path starting with /mnt/sdcard together with the whitespace after it,
			// which is why the checks below compare against strings with a trailing space and
			// getsdcard trims.
			Pattern p = Pattern.compile("/mnt/sdcard\\S*?\\s");
			Pattern p1 = Pattern.compile("/mnt/\\S*?_sd");
            // Later matches overwrite earlier ones, so the last matching line wins; for example
            // "... /mnt/sdcard/external_sd vfat ..." yields "/mnt/sdcard/external_sd ".
            while ((line = buffer.readLine()) != null) {
				Matcher matcher =p.matcher(line);
				Matcher matcher1=p1.matcher(line);
				if(matcher.find())
				{
					String s = matcher.group();
					// The plain /mnt/sdcard mount and any .android_secure path are excluded,
					// leaving only other mounts under /mnt/sdcard.
					if(!s.equals("/mnt/sdcard/.android_secure ")&&!s.equals("/mnt/sdcard ")){
						if (!s.contains(".android_secure")) {
							resultValue=s;
						}
					}
				}else if(matcher1.find())
				{
					resultValue=matcher1.group();
				}
			}
			is.close();
		} catch (Exception e) {
			 // On any exception the method returns whatever was matched so far, or "" if nothing
			 // was.
			 e.printStackTrace();
		} finally {
			// Ends the command and closes its streams, also when reading its output failed.
			if (process!=null) {
				process.destroy();
			}
		}
		return resultValue;
	}

	public static String getSdcardDir(){

		String sdcardPath = getSdcardPath();

		File f = new File(addSlash(sdcardPath) + mExternalDir);
 		// A plain file sitting at the directory's path is deleted and replaced by a directory;
 		// mkdir creates only the last level.
 		if(!f.exists()||f.isFile()){
			f.delete();
			f.mkdir();
		}
		if(f.exists()&&f.isDirectory()){
			return f.getAbsolutePath();
		}

		// Null means the directory could not be created, and writeLog then skips writing.
		return null;
	}

	public static void writeLog(String content) {
		if (Logger.isDEG()) {
			String file = getSdcardDir();

			if (TextUtils.isEmpty(file)) return;

			File logFile = new File(file + File.separator + LOG_FILE);
			// Opened in append mode, and each entry is followed by a blank line.
			try (FileWriter writer = new FileWriter(logFile, true)) {
				writer.write(content);
				writer.write("\r\n");
				writer.write("\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** add a '/' at the end of a String. */
	public static String addSlash(String path) {
		// An empty path becomes the bare separator, so the directory lands at the filesystem root.
		if (TextUtils.isEmpty(path)) {
			path = File.separator;
		} else if (path.charAt(path.length() - 1) != File.separatorChar) {
			path = path + File.separatorChar;
		}
		return path;
	}
}
