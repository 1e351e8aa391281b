/*
 * Tests the MDK module library from a Caller activity that builds an MDK and registers it on its
 * WebView. The caller forwards activity results, permission results and its destroy to MDK. Calls
 * go by dotted names such as "win.toast", and answers come back as return values or as
 * "javascript:window.emitAppEvent(...)" URLs loaded in the WebView, which page() reads. A local
 * HttpServer on a free port backs the HTTP tests: "/moved" redirects to "/hello", "/missing"
 * answers 404, and any other path echoes the method and request body.
 */
package net.fennono.android.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

import net.fennono.android.mdk.activity.ActivityBase;
import net.fennono.android.mdk.activity.ActivityWebView;
import net.fennono.android.mdk.activity.PickerDate;
import net.fennono.android.mdk.activity.PickerDateTime;
import net.fennono.android.mdk.activity.PickerTime;
import net.fennono.android.mdk.context.ContextBase;
import net.fennono.android.mdk.network.HttpKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MDK as a caller app joins it: registered on its WebView, its activity's events forwarded. */
@RunWith(RobolectricTestRunner.class)
public class MdkTest {
    /** The caller, as the README's example writes it. */
    public static class Caller extends Activity {
        /**
         * Package-private so the tests can call MDK and read the WebView directly.
         */
        MDK mdk;
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            setContentView(webView);
            // MDK is built after the WebView is in place, and the "web" module is given that same
            // MDK so page events reach the WebView.
            mdk = new MDK(this);
            ((ActivityWebView) mdk.get("web")).configWebView(webView, mdk);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Without this forwarding the pickers' and scanner's results would never reach MDK or
            // the page.
            mdk.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            mdk.onRequestPermissionResult(requestCode, permissions, grantResults);
        }

        @Override
        protected void onDestroy() {
            // MDK is torn down before the activity's own destroy runs.
            mdk.onDestroy();
            super.onDestroy();
        }
    }

    private Caller caller;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        caller = Robolectric.buildActivity(Caller.class).setup().get();
        // Port 0 lets the system pick a free port; the URL is built only after start, from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The request body is read as ISO-8859-1 and written back the same way, so every byte
            // maps to one character; "/moved" gets an empty body.
            byte[] body = path.equals("/moved") ? new byte[0]
                    : ("hello " + ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
            if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", url + "hello");
            }
            // "/moved" answers 302 with a Location of url plus "hello", "/missing" answers 404,
            // and all other paths answer 200.
            ex.sendResponseHeaders(path.equals("/moved") ? 302 : path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Idling the main looper first lets any posted loadUrl run before the last loaded URL is read.
     */
    private String page() {
        ShadowLooper.idleMainLooper();
        return shadowOf(caller.webView).getLastLoadedUrl();
    }

    @Test
    public void callsGoToTheLongestRegisteredPrefix() {
        caller.mdk.call("win.toast", "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:window.emitAppEvent(\"activity\", \"toast\", \"hi\", \"false\")", page());
        caller.mdk.call("win.println", "to the console");
        // Name lookup goes by the longest registered prefix, so "win.locate.now" resolves to
        // another module than plain "win".
        assertTrue(caller.mdk.get("win.locate.now") != caller.mdk.get("win"));
        // An unknown module and an unknown method on a known module both answer "".
        assertEquals("", caller.mdk.call("nothing.here", "x"));
        assertEquals("", caller.mdk.call("win.noSuchMethod", "x"));
        caller.mdk.call("win.dialPhone", "12345");
        assertEquals("tel:12345", shadowOf(caller).getNextStartedActivity().getDataString());
        assertEquals("a window-less MDK builds", "", new MDK(caller.getApplicationContext()).call("nothing.here"));
    }

    @Test
    public void permissionResultsReachTheWindow() {
        int[] heard = {0};
        String[] camera = {Manifest.permission.CAMERA};
        ((ActivityBase) caller.mdk.get("win")).handlePermission("", camera, new String[0], new Handler(Looper.getMainLooper(), m -> ++heard[0] > 0));
        caller.onRequestPermissionsResult(shadowOf(caller).getLastRequestedPermission().requestCode, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard[0]);
    }

    @Test
    public void dialogButtonsAnswerThePage() {
        caller.mdk.call("win.alert", "Title", "Message", "a1", "OK");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:window.emitAppEvent(\"invokeAction\", \"alert\", \"a1\")", page());

        caller.mdk.call("win.confirm", "Title", "Sure?", "c1", "Yes", "No");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:window.emitAppEvent(\"invokeAction\", \"confirm\", \"c1\", \"No\")", page());

        caller.mdk.call("win.loading", "Wait", "Loading");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The picker the page opened, its confirm pressed, its result handed to the caller. */
    private <T extends Activity> T pick(Class<T> picker) {
        // Each started-for-result entry is consumed here, so pick must be called exactly once per
        // picker the page opened.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(picker, started).setup().get();
    }

    private void confirm(Activity picker) {
        picker.findViewById(R.id.confirmBtn).performClick();
        // The picker's result code and intent go back through the shadow, which runs
        // Caller.onActivityResult and so reaches MDK.
        shadowOf(caller).receiveResult(new Intent(caller, picker.getClass()), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void pickersFillThePage() {
        // The preset "2024/03/05" is returned unchanged when confirmed without edits.
        caller.mdk.call("win.pickDate", "d1", "2024/03/05");
        PickerDate date = pick(PickerDate.class);
        confirm(date);
        assertEquals("javascript:window.emitAppEvent(\"invokeAction\", \"fill_date\", \"d1\", \"2024/03/05\")", page());

        caller.mdk.call("win.pickTime", "t1");
        PickerTime time = pick(PickerTime.class);
        TimePicker clock = time.findViewById(R.id.timePicker);
        // Hour 8 and minute 30 come back as "08:30", zero-padded.
        clock.setHour(8);
        clock.setMinute(30);
        confirm(time);
        assertEquals("javascript:window.emitAppEvent(\"invokeAction\", \"fill_time\", \"t1\", \"08:30\")", page());

        caller.mdk.call("win.pickDateTime", "dt1", "2024/03/05 08:30");
        confirm(pick(PickerDateTime.class));
        assertEquals("javascript:window.emitAppEvent(\"invokeAction\", \"fill_datetime\", \"dt1\", \"2024/03/05 08:30\")", page());
        // Page events travel as broadcasts carrying MDKConfig.APP_WEBVIEW_BUNDLE, so counting the
        // "fill_" ones shows no value was sent twice.
        assertEquals("each value reaches the page once", 3, shadowOf(caller.getApplication()).getBroadcastIntents().stream()
                .filter(i -> String.valueOf(i.getStringExtra(MDKConfig.APP_WEBVIEW_BUNDLE)).contains("fill_")).count());
    }

    @Test
    public void scanAndLocateAnswerThePage() {
        // Coarse location is granted first, so locate can read the location manager.
        shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The scanner's result is set to "CODE-7", which comes back to the page with the request
        // id "s1".
        CaptureActivity.inFrontOfCamera = "CODE-7";
        caller.mdk.call("win.scanCode", "s1");
        CaptureActivity scanner = pick(CaptureActivity.class);
        shadowOf(caller).receiveResult(new Intent(caller, CaptureActivity.class), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:window.emitAppEvent(\"scanCode\", \"CODE-7\", \"s1\")", page());

        LocationManager locations = (LocationManager) caller.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(117.2);
        here.setLatitude(39.1);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // "once" answers the last known fix at once as "longitude:latitude" and then listens for
        // just one more fix.
        assertEquals("117.2:39.1", caller.mdk.call("win.locate", "once"));
        here.setLongitude(117.3);
        shadowOf(locations).simulateLocation(here);
        assertEquals("javascript:window.emitAppEvent(\"location\", \"117.3\", \"39.1\")", page());
        here.setLongitude(117.4);
        shadowOf(locations).simulateLocation(here);
        assertFalse("once listens for one fix", page().contains("117.4"));
        // Calling locate with null starts listening again, so the next fix reaches the page.
        caller.mdk.call("win.locate", (String) null);
        shadowOf(locations).simulateLocation(here);
        assertTrue(page().contains("117.4"));
        Intent event = shadowOf(caller.getApplication()).getBroadcastIntents().get(shadowOf(caller.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("the event stays in this app", caller.getPackageName(), event.getPackage());
    }

    @Test
    public void hiddenDatePartsKeepTheOthers() {
        // "--" for month and day hides those parts of the picker while the year 2024 is still set.
        caller.mdk.call("win.pickDate", "d2", "2024/--/--");
        PickerDate date = pick(PickerDate.class);
        DatePicker picker = date.findViewById(R.id.datePicker);
        assertEquals(2024, picker.getYear());
        // The day spinner's id comes from the platform's resources; a missing view also counts as
        // hidden.
        int day = date.getResources().getSystem().getIdentifier("day", "id", "android");
        View dayView = picker.findViewById(day);
        assertTrue(dayView == null || dayView.getVisibility() == View.GONE);
    }

    @Test
    public void httpCallsAnswerBodiesAndFiles() throws Exception {
        assertEquals("hello GET ", caller.mdk.call("net.http.get", url + "hello"));
        // The 302 is followed to "/hello", so the redirected body is returned.
        assertEquals("hello GET ", caller.mdk.call("net.http.get", url + "moved"));
        assertNull(caller.mdk.call("net.http.get", url + "missing"));
        // Port 1 refuses the connection, which gives null like the 404 does.
        assertNull("no answer is no body", caller.mdk.call("net.http.get", "http://127.0.0.1:1/"));
        HttpKit http = (HttpKit) caller.mdk.get("net.http");
        HashMap<String, String> form = new HashMap<>();
        form.put("q", "1");
        assertEquals("hello POST q=1", http.post(url + "hello", form));
        // A post called with no form sends an empty body.
        assertEquals("hello POST ", caller.mdk.call("net.http.post", url + "hello"));

        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "file text".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> files = new HashMap<>();
        files.put("attachment", file.getPath());
        // The upload sends a multipart body, which the server echoes back; the form field, the
        // file's name and its text all appear in it.
        String sent = http.upload(url + "hello", form, null, files);
        assertTrue(sent.contains("name=\"q\"") && sent.contains("filename=\"" + file.getName() + "\"") && sent.contains("file text"));

        // The download is written under external storage at "mdk/got.txt", which holds the GET
        // echo.
        assertTrue(http.download(url + "hello", "mdk", "got.txt"));
        assertEquals("hello GET ", new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "mdk/got.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void contextCallsAnswerAndKeepValues() {
        assertEquals(Locale.getDefault().getCountry(), caller.mdk.call("sys.getLocaleCountry"));
        assertEquals("http://127.0.0.1:8880/", caller.mdk.call("sys.getMeta", "MAIN_SITE"));
        ((ContextBase) caller.mdk.get("sys")).appStoreage("MDK", Context.MODE_PRIVATE);
        // Set answers the string "true"; get falls back to its second argument when the key is
        // missing.
        assertEquals("true", caller.mdk.call("sys.appStorageSet", "k", "v"));
        assertEquals("v", caller.mdk.call("sys.appStorageGet", "k", "none"));
        caller.mdk.call("sys.appStorageRemove", "k");
        assertEquals("none", caller.mdk.call("sys.appStorageGet", "k", "none"));
        caller.mdk.call("sys.appStorageSet", "k2", "v2");
        caller.mdk.call("sys.appStorageClear");
        assertEquals("none", caller.mdk.call("sys.appStorageGet", "k2", "none"));
    }

    @Test
    public void commandsRoundTripFilesAndAnswerFailures() throws Exception {
        File dir = Files.createTempDirectory("mdk").toFile();
        String name = new File(dir, "a/b.txt").getPath();
        // The parent folder "a" does not exist yet, so saveFile must create it; saving onto a
        // folder path answers "false".
        assertEquals("true", caller.mdk.call("sys.command.saveFile", name, "saved text"));
        assertEquals("false", caller.mdk.call("sys.command.saveFile", dir.getPath(), "a folder is no file"));
        assertEquals("saved text", caller.mdk.call("sys.command.loadFile", name));
        // echo prints "hi" followed by a line break, yet the answer is just "hi", so the trailing
        // line break is not returned.
        assertEquals("the command's output", "hi", caller.mdk.call("sys.command.su", "echo hi"));
        assertEquals("more output than a pipe holds", 70000, caller.mdk.call("sys.command.su", "head -c 70000 /dev/zero | tr '\\0' x").length());
    }
}
