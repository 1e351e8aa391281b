/*
 * Sends HTTP requests over HttpURLConnection and hands back either the reply body or a map with
 * the body, the status and the headers. The GET, form POST and upload entry points all go through
 * request, and files alone decides the body: null gives a URL-encoded form, while any map (even an
 * empty one) gives multipart. Each call builds the request on one connection, reads the status,
 * then the headers, then the body, and disconnects in every case. An exception is logged and ends
 * the call, leaving whatever the result map held at that point.
 */
package net.fennono.android.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static HTTP helpers. Every request goes through {@link #request}, which answers a map with
 * "data" (the body of a 200 reply, else null), "code" (the status, 0 with no answer) and
 * "header" (the response headers, named in their usual form; repeated ones joined with "; ").
 */
public class MagicUtils {
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout, so a slow server can
	 * hold a call well beyond 16 s in total.
	 */
	private static final int TIMEOUT = 16000;

	/**
	 * GET sends no body, and passes no files to request. The answer is null for any status other
	 * than 200 and for a failure, so the two cannot be told apart here.
	 */
	public static String httpGet(String url, HashMap<String, String> header) {
		return (String) request("GET", url, null, header, null).get("data");
	}

	/**
	 * Drops the status and headers of httpPostX; callers that need cookies or the status should
	 * call httpPostX instead.
	 */
	public static String httpPost(String url, HashMap<String, String> params, HashMap<String, String> header) {
		return (String) httpPostX(url, params, header).get("data");
	}

	/**
	 * Sends params as a URL-encoded form and answers the whole result map from request.
	 */
	public static HashMap<String, Object> httpPostX(String url, HashMap<String, String> params, HashMap<String, String> header) {
		return request("POST", url, params, header, null);
	}

	/** A multipart POST: params as text fields, files as form field -> local path. */
	public static String upload(String url, HashMap<String, String> params, HashMap<String, String> header, HashMap<String, String> files) {
		// A null files map becomes an empty one so that request still builds a multipart body;
		// with no files that body holds only the text fields and the closing boundary.
		return (String) request("POST", url, params, header, files == null ? new HashMap<String, String>() : files).get("data");
	}

	/**
	 * The defaults are put in first so that a caller finds all three keys even when the URL is
	 * malformed or the connection fails before any reply.
	 */
	private static HashMap<String, Object> request(String method, String url, Map<String, String> params,
			Map<String, String> header, Map<String, String> files) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		HashMap<String, String> responseHeader = new HashMap<String, String>();
		result.put("data", null);
		result.put("code", 0);
		// The header map goes into the result while still empty, so headers copied before a later
		// failure (say, while reading the body) stay visible alongside the stored code.
		result.put("header", responseHeader);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			if (header != null) {
				for (Map.Entry<String, String> h : header.entrySet()) {
					// A null header value is sent as an empty string.
					conn.setRequestProperty(h.getKey(), h.getValue() == null ? "" : h.getValue());
				}
			}
			// The method is compared case-sensitively: only exactly "POST" writes a body.
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				byte[] body;
				if (files == null) {
					// This is set after the caller's headers, so it replaces any Content-Type the
					// caller gave.
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = formBody(params).getBytes("UTF-8");
				} else {
					// nanoTime makes the boundary differ from call to call.
					String boundary = "----MagicUtils" + System.nanoTime();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipartBody(boundary, params, files);
				}
				// The body is built whole in memory first and then written in one go. The stream
				// is closed before getResponseCode, which waits for the reply.
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// The code is stored before the headers and the body are read, so a failure in either
			// still leaves the status in the result.
			int code = conn.getResponseCode();
			result.put("code", code);
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key; skipping it keeps only
				// real headers.
				if (h.getKey() != null) {
					// Multiple values are joined, for example two Set-Cookie values "a=1" and
					// "b=2" become "a=1; b=2". Names differing only in case fold to the same key,
					// and the one iterated last wins.
					responseHeader.put(headerName(h.getKey()), TextUtils.join("; ", h.getValue()));
				}
			}
			// Only exactly 200 reads a body, so 201, 204 or a redirect leave data null. The body
			// is decoded as UTF-8 whatever charset the reply declares.
			if (code == HttpURLConnection.HTTP_OK) {
				result.put("data", new String(readAll(conn.getInputStream()), "UTF-8"));
			} else {
				Log.d("FennoNo!", "[MagicUtils] " + method + " " + url + " answered " + code);
			}
		} catch (Exception e) {
			Log.d("FennoNo!", "[MagicUtils] " + method + " " + url + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/** Header names are not case-sensitive: they are answered in their usual form ("Set-Cookie"). */
	private static String headerName(String name) {
		// The name is lowercased, then the first character and each character after a '-' are
		// uppercased. For example "CONTENT-md5" becomes "content-md5" and then "Content-Md5".
		StringBuilder sb = new StringBuilder(name.toLowerCase());
		for (int i = 0; i < sb.length(); i++) {
			if (i == 0 || sb.charAt(i - 1) == '-') {
				sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * Keys and values are URL-encoded as UTF-8 and joined with '&' in the map's iteration order; a
	 * null value counts as empty. For example {"name": "a b"} gives "name=a+b", and null or empty
	 * params give an empty body.
	 */
	private static String formBody(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Text fields come first, then one part per file, then the closing "--boundary--" line. Names
	 * and values are inserted as they are, and each file part's filename is the last segment of
	 * its local path.
	 */
	private static byte[] multipartBody(String boundary, Map<String, String> params, Map<String, String> files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
						+ (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
			}
		}
		for (Map.Entry<String, String> f : files.entrySet()) {
			File file = new File(f.getValue());
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory. A missing file throws here, before anything is
			// written to the connection, and the call ends with data null and code 0.
			out.write(readAll(new FileInputStream(file)));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads in 4096-byte chunks until read answers -1, then closes the stream; callers hand
		// over ownership of the stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
