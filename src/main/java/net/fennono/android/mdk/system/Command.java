/*
 * Runs a shell command through a root shell and reads or writes whole files as UTF-8 text. Each
 * helper catches its own exceptions and returns a fallback value instead of throwing: an error
 * string, an empty string or false.
 */
package net.fennono.android.mdk.system;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import net.fennono.android.mdk.MDKHtml;

public class Command extends MDKHtml {
	public Command(Activity act) {
		super(act);
	}

	/**
	 * Starts "su", writes the command and then "exit" to its stdin, and joins every stdout line
	 * with no separator before waiting for the process to end. A failure replaces the result with
	 * a "failure of process:" message, and a failed close overwrites even a successful result.
	 */
	public String su(String cmd) {
		String result = "";
		DataOutputStream outputStream = null;
		try {
			Process process = Runtime.getRuntime().exec("su");
			outputStream = new DataOutputStream(process.getOutputStream());
			outputStream.write((cmd + " \n").getBytes(Charset.forName("utf-8")));
			outputStream.flush();

			// Stdin stays open until the finally block, so without "exit" the shell would keep
			// waiting for input and readLine would never return null.
			outputStream.writeBytes("exit\n");
			outputStream.flush();
			BufferedReader successResult = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String res;
			while ((res = successResult.readLine()) != null) {
				result += res;
			}
			process.waitFor();
		} catch (Exception e) {
			result = "failure of process:" + e.getMessage();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					result = "failure of close outputStream:" + e.getMessage();
				}
			}
		}
		return result;
	}

	public boolean saveFile(String filename, String content) {
		try {
			// A name with no "/" makes lastIndexOf return -1, so substring throws, the exception
			// is caught and false is returned.
			File folder = new File(filename.substring(0, filename.lastIndexOf("/")));
			File file = new File(filename);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(content.getBytes("UTF-8"));
			fos.flush();
			fos.close();
			return file.exists();
		} catch (Exception e) {}
		
		return false;
	}
	
	public String loadFile(String filename) {
		String content = "";
		try {
			File file = new File(filename);
			FileInputStream fs = new FileInputStream(file);
			// The buffer is sized from available() and filled by one read, and any exception
			// leaves the result as "".
			byte[] bs = new byte[fs.available()];
			fs.read(bs);
			fs.close();
			
			content = new String(bs, "UTF-8");
		} catch (Exception e) {

		}
		
		return content;
	}


}
