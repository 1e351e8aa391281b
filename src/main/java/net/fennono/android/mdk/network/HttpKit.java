/*
 * Makes blocking HTTP calls through Apache HttpClient. get and post build their input and hand it
 * to request, which returns a map with "data", "code" and "header" and follows 301/302 redirects
 * by calling itself. Each call gets a new client from getHttpClient, and requestHttp adds the
 * headers and runs the request. upload sends a multipart POST of text fields and files. download
 * copies a URL into a file under external storage. Most failures are caught and reported as null
 * data or false.
 */
package net.fennono.android.mdk.network;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fennono.android.mdk.MDKConfig;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpKit extends NetworkBase {
    /**
     * request stops at redirectCount 9, so a chain follows at most 9 redirects after the first
     * request (counts 0 to 9).
     */
    private static int maxRedirection = 9;

    public HttpKit(Activity activity) {
        super(activity);
    }


    public String get(String url) {
        return get(url, null, null);
    }

    public String get(String url, HashMap<String, String> data) {
        return get(url, data, null);
    }

    public String get(String url, HashMap<String, String> data, HashMap<String, String> header) {
        StringBuilder params = new StringBuilder();
        if (data != null) {
            String and = "?";
            if (url.indexOf("?") != -1) and = "&";
            for (String key : data.keySet()) {
                try {
                    params.append(and + URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(data.get(key), "utf-8"));
                    and = "&";
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            url += params.toString();
        }
        // Null data makes request send a GET.
        HashMap<String, Object> response = request(url, null, header, 0);
        // Holds the body only for a 200 response (or the end of a followed redirect); otherwise
        // null.
        return (String) response.get("data");
    }


    public String post(String url) {
        // An empty map rather than null, so request sends a POST with an empty form body instead
        // of a GET.
        return post(url, new HashMap<String, String>(), null);
    }

    public String post(String url, HashMap<String, String> data) {
        return post(url, data, null);
    }

    public String post(String url, HashMap<String, String> data, HashMap<String, String> header) {
        // Passing null data here makes request send a GET, not a POST.
        HashMap<String, Object> response=request(url, data, header, 0);
        return (String) response.get("data");
    }

    /**
     * Sets the fixed user-agent first so that a caller header of the same name replaces it.
     * Returns null if execution throws, after printing the exception.
     */
    private HttpResponse requestHttp(HttpClient httpClient, HttpRequestBase httpRequest, HashMap<String, String> header) {
        HttpResponse httpResponse = null;
        try {
            httpRequest.setHeader("user-agent", "Hi Magic! Android HTTP Client (MDK 1.0)");
            if (header != null) for (String key : header.keySet()) httpRequest.setHeader(key, header.get(key));
            httpResponse = httpClient.execute(httpRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpResponse;
    }

    /**
     * Sends a GET when data is null, otherwise a POST with data as a UTF-8 url-encoded form. The
     * map starts as data null, code 0 and empty headers, so code stays 0 when no client or
     * response was obtained.
     */
    public HashMap<String, Object> request(String url, HashMap<String, String> data, HashMap<String, String> header, int redirectCount) {
        HashMap<String, Object> results = new HashMap<String, Object>();
        results.put("data", null);
        results.put("code", 0);
        results.put("header", new HashMap<String, String>());

        try {
            HttpClient httpClient =getHttpClient();
            if (httpClient != null) {
                HttpResponse httpResponse = null;
                HttpRequestBase httpRequest;

                if (data == null) {
                    httpRequest = new HttpGet(url);
                } else {
                    httpRequest = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    for (String key : data.keySet()) {
                        params.add(new BasicNameValuePair(key, data.get(key)));
                    }
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                    ((HttpPost) httpRequest).setEntity(entity);
                }

                httpResponse = requestHttp(httpClient, httpRequest, header);
                if (httpResponse != null) {
                    Header[] respHeaders = httpResponse.getAllHeaders();
                    // Response headers go into a HashMap, so for a repeated header name only the
                    // last value is kept.
                    HashMap<String, String> headerResults = (HashMap<String, String>) results.get("header");
                    for (int i = 0; i < respHeaders.length; i++) {
                        Header hh = respHeaders[i];
                        headerResults.put(hh.getName(), hh.getValue());
                    }
                    int code = httpResponse.getStatusLine().getStatusCode();
                    results.put("code", code);
                    if (code == HttpStatus.SC_OK)
                        results.put("data", EntityUtils.toString(httpResponse.getEntity(), "UTF8").replaceAll("[\r]", "").replaceAll("[\t]", " "));
                    else if (code == HttpStatus.SC_MOVED_PERMANENTLY || code == HttpStatus.SC_MOVED_TEMPORARILY) {
                        if(redirectCount>=maxRedirection)results.put("data",null);//阻止無限導像
                        else {
                            // With a Location header, the redirect is requested with the same data
                            // and headers, so a POST is posted again. The deeper result map is
                            // returned in place of this one. With no Location header, the map
                            // keeps this code and null data.
                            Header locationHeader = httpResponse.getFirstHeader("Location");
                            if (locationHeader != null) {
                                return request(locationHeader.getValue(), data, header, redirectCount+1);
                            }
                        }
                    } else {
                        results.put("data", null);
                        Log.d(MDKConfig.APP_LOG_TAG, "[HttpKit:request]"+url+" response code : "+ code );
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception while building or reading clears data, but the code and headers
            // already stored stay in the map.
            results.put("data", null);
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Builds a new client each time: HTTP/1.1 with expect-continue, http on port 80 and https on
     * 443 using the default SSL socket factory, and 16000 ms connect and read timeouts. Returns
     * null if construction throws.
     */
    private HttpClient getHttpClient() {
        HttpClient httpClient = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setUseExpectContinue(httpParams, true);
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslFactory, 443));
            ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(manager, httpParams);
            HttpConnectionParams.setConnectionTimeout(httpParams, 16000);
            HttpConnectionParams.setSoTimeout(httpParams, 16000);
        } catch (Exception ex) {
            ;
        }
        return httpClient;
    }

    private boolean makeDir(String dir) {
        boolean result = false;
        File dirFile;
        try {
            dirFile = new File(dir);
            // True if the directory already exists or all missing parents were created; download
            // ignores this result.
            result = dirFile.exists() || dirFile.mkdirs();
        } catch (Exception ex) {
            ;
        }
        return result;
    }

    /**
     * Sends a browser-compatible multipart POST in UTF-8. Null or empty text values are sent as
     * empty strings, and files maps field names to local file paths. Returns the UTF-8 body on a
     * 200 response, otherwise null with a log entry.
     */
    public String upload(String url, HashMap<String, String> data, HashMap<String, String> header, HashMap<String, String> files) {
        String result = null;
        HttpClient httpClient = getHttpClient();
        if (httpClient != null) {
            HttpResponse httpResponse = null;
            HttpRequestBase httpRequest;
            HttpEntity entity;
            httpRequest = new HttpPost(url);
            org.apache.http.entity.mime.MultipartEntityBuilder multipartEntityBuilder = org.apache.http.entity.mime.MultipartEntityBuilder.create();
            org.apache.http.entity.mime.HttpMultipartMode mode = org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE;
            multipartEntityBuilder.setMode(mode);
            multipartEntityBuilder.setCharset(Charset.forName(HTTP.UTF_8));
            if (data != null) {
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    if (TextUtils.isEmpty(value)) value = "";
                    multipartEntityBuilder.addTextBody(key, value);
                }
            }
            if (files != null) {
                for (String key : files.keySet()) {
                    multipartEntityBuilder.addBinaryBody(key, new File(files.get(key)));
                }
            }
            entity = multipartEntityBuilder.build();
            ((HttpPost) httpRequest).setEntity(entity);
            httpResponse = requestHttp(httpClient, httpRequest, header);
            if (httpResponse != null) {
                int code = httpResponse.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    try {
                        result = EntityUtils.toString(httpResponse.getEntity(), "UTF8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.d(MDKConfig.APP_LOG_TAG, "[HttpKit:upload] code = " + code);
                }
            } else {
                Log.d(MDKConfig.APP_LOG_TAG, "[HttpKit:upload] httpResponse = null");
            }
        }
        return result;
    }

    /**
     * Resolves dir against the external storage root and adds a trailing slash if missing. For
     * example, dir "app/cache" and filename "a.png" give "<external root>/app/cache/a.png". It
     * uses HttpURLConnection directly, so none of getHttpClient's settings or requestHttp's
     * headers apply. Returns true only after the whole stream is copied; any exception returns
     * false.
     */
    public boolean download(String file_path, String dir, String filename) {
        boolean result = false;
        try {
            if (dir.endsWith("/") || dir.endsWith("\\")) {
                ;
            } else dir += "/";
            dir = Environment.getExternalStorageDirectory() + "/" + dir;
            makeDir(dir);
            File file = new File(dir + filename);
            // An existing file of that name is deleted and recreated empty before the connection
            // is opened.
            if (file.exists()) file.delete();
            file.createNewFile();
            URL url = new URL(file_path);
            InputStream is = ((HttpURLConnection) url.openConnection()).getInputStream();
            OutputStream os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            os.flush();
            os.close();
            is.close();
            result = true;
        } catch (Exception ex) {
            ;
        }
        return result;
    }
}
