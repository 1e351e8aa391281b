package com.sina.push.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The event log the client keeps (file sina_push.log in the app's files): a line of fields a record. */
public class PushLogMgr {
	private final File file;

	public PushLogMgr(Context context) {
		file = new File(context.getFilesDir(), "sina_push.log");
	}

	public synchronized void writeLog(String... fields) {
		// The file is opened to append and closed after each record, so every line is written out
		// before the next starts.
		try (FileWriter out = new FileWriter(file, true)) {
			// Each line starts with the time in ms, followed by the fields joined with |.
			out.write(System.currentTimeMillis() + "|" + TextUtils.join("|", fields) + "\n");
		} catch (IOException e) {
			LogUtil.error("log not written: " + e.getMessage());
		}
	}

	/** An I/O failure: code 13, where it happened and what it was. */
	public void writeIOExLog(Exception e, String where) {
		writeLog("13", where, String.valueOf(e.getMessage()));
	}
}
