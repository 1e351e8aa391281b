/*
 * Drives the media calls of the page's ESMS3Edu bridge from a logged-on main window and follows
 * each window they start: the picture window with pinch zoom and album button, the video and live
 * windows, voice playback, attachment opening, and the image picker with its uploads. Started
 * windows are taken with AppRun.opened, which checks their class and request code. Their results
 * are handed back to the caller by hand with receiveResult. Remote files come from the site's
 * files/ path, and device pictures from the Pictures provider registered under the MediaStore
 * authority.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.evmelin.android.edu.data.Video;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Pictures, the album, videos, voices, attachments and uploads, as the page opens them. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** The device's pictures, as the host's MediaStore gives them; a capture lands in camera.png. */
    public static class Pictures extends ContentProvider {
        /**
         * The test sets paths before it registers the provider; it is static so the instance
         * Robolectric creates sees it.
         */
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // A URI ending in "99", the one insert answers, gets only the last path, so a camera
            // capture resolves to camera.png; any other query lists every path. A "99" query needs
            // at least one path.
            for (String path : uri.getLastPathSegment().equals("99") ? new String[]{paths[paths.length - 1]} : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are ignored, and every insert answers the same "99" URI.
            return Uri.withAppendedPath(uri, "99");
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public final AppRun run = new AppRun();
    private MainActivity main;
    private Education edu;

    @Before
    public void setUp() throws Exception {
        // loggedOn drains the earlier starts, so opened sees only windows that the bridge calls
        // start.
        main = run.loggedOn();
        edu = (Education) AppRun.page(main, "ESMS3Edu");
    }

    private String file(String name) {
        return run.site.getUrl() + "files/" + name;
    }

    /**
     * Page events have the form javascript:window.emitAppEvent( followed by quoted arguments, so
     * the prefix matches the event name and its first arguments.
     */
    private boolean heardStart(String prefix) {
        return run.pageEvents().stream().anyMatch(e -> e.startsWith("javascript:window.emitAppEvent(" + prefix));
    }

    /** Two fingers on the view, span pixels apart. */
    private static MotionEvent fingers(int action, float span) {
        // Pointer ids 0 and 1, both at y 200, centred on x 160. For example, span 200 puts them at
        // x 60 and x 260.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 160 + (i == 0 ? -span : span) / 2;
            at[i].y = 200;
        }
        // Both down time and event time are 0; source is the touchscreen, precision is 1, and meta
        // state, button state, device id, edge flags and flags are all 0.
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * The scaling is uniform, so the X scale of the image matrix is enough.
     */
    private static float scaleOf(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void pictureShowsAndGoesIntoTheAlbum() throws Exception {
        edu.call("openimage", file("class-photo.png"), "TRUE");
        ImageActivity picture = AppRun.opened(main, ImageActivity.class, 1);
        ImageView image = picture.findViewById(R.id.image);
        AppRun.waitFor(() -> image.getDrawable() != null);
        float fitted = scaleOf(image);
        // Pointer 1 goes down with span 200, and the moves reach 250 and then 300. The expected
        // 1.2 is 300 / 250, so only the last move scales.
        image.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        image.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 250));
        image.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 300));
        assertEquals("two fingers zoom the picture", fitted * 1.2f, scaleOf(image), 0.01f);
        // A span of 3000 would be ten times 300, but the zoom stops at four times the fitted size.
        image.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 3000));
        assertEquals("at most four times the fitted size", fitted * 4, scaleOf(image), 0.01f);
        Button album = picture.findViewById(R.id.header_optionBtn);
        // The first click saves the picture and the second removes it. Each wait also requires the
        // button to be enabled again before the next click.
        album.performClick();
        AppRun.waitFor(() -> run.app.getString(R.string.btn_album_remove).contentEquals(album.getText()) && album.isEnabled());
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_album_saved)));
        album.performClick();
        AppRun.waitFor(() -> ShadowToast.showedToast(run.app.getString(R.string.msg_album_removed)) && album.isEnabled());
        picture.findViewById(R.id.header_exit).performClick();
        // The result code after a save and a removal; the full-album case below answers 30.
        assertEquals(32, shadowOf(picture).getResultCode());

        // Two other pictures are saved through the album RPC with alice's token; with these on the
        // site, the next save is refused as full.
        for (String other : new String[]{"a.png", "b.png"}) {
            java.util.HashMap<String, String> form = new java.util.HashMap<>();
            form.put("name", "alice");
            form.put("token", com.evmelin.android.edu.auth.Authentication.getInstance(run.app).getToken());
            form.put("src", file(other));
            net.fennono.android.utils.MagicUtils.httpPost(run.site.getUrl() + "rpc/album/save/", form, null);
        }
        edu.call("openimage", file("class-photo.png"), "TRUE");
        ImageActivity full = AppRun.opened(main, ImageActivity.class, 1);
        full.findViewById(R.id.header_optionBtn).performClick();
        AppRun.waitFor(() -> ShadowToast.showedToast(run.app.getString(R.string.msg_album_full)));
        full.findViewById(R.id.header_exit).performClick();
        assertEquals(30, shadowOf(full).getResultCode());

        // A picture that cannot be fetched still opens the picture window, then shows the
        // load-failure toast.
        edu.call("openimage", file("no-such.png"));
        AppRun.opened(main, ImageActivity.class, 1);
        AppRun.waitFor(() -> ShadowToast.showedToast(run.app.getString(R.string.msg_image_load_fail)));
    }

    @Test
    public void videoDownloadsIntoTheCacheAndLiveStreamsPlay() {
        // The download button turns into remove once the download ends; clicking it again and
        // idling the looper brings back download.
        edu.call("openvideo", "Lesson", file("lesson.mp4"));
        VideoActivity video = AppRun.opened(main, VideoActivity.class, 2);
        Button operate = video.findViewById(R.id.operateBtn);
        assertEquals(run.app.getString(R.string.btn_video_download), operate.getText().toString());
        operate.performClick();
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_download_doing)));
        AppRun.waitFor(() -> run.app.getString(R.string.btn_video_remove).contentEquals(operate.getText()));
        operate.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(run.app.getString(R.string.btn_video_download), operate.getText().toString());

        // Both an rtmp URL and an http .m3u8 URL open the live window, not the video window.
        edu.call("openvideo", "Live", "rtmp://127.0.0.1/live");
        AppRun.opened(main, VideoLiveActivity.class, 2);
        edu.call("openvideo", "Live", "http://127.0.0.1/live/index.m3u8");
        AppRun.opened(main, VideoLiveActivity.class, 2);

        // With a fourth argument of 1000, two seconds of idling close the window with the timeout
        // toast.
        edu.call("openvideo", "Lesson", file("lesson.mp4"), "1000");
        VideoActivity timed = AppRun.opened(main, VideoActivity.class, 2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(timed.isFinishing() && ShadowToast.showedToast(run.app.getString(R.string.msg_video_timeout)));
        // A video window started without any extras shows the bad-parameter toast.
        Robolectric.buildActivity(VideoActivity.class).setup();
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_bad_parameter)));
    }

    @Test
    public void streamsAreHttpPlaylistsOrAnythingNotHttp() {
        Video video = new Video(run.app);
        // An http URL to an .MP4 file, even with a query and in upper case, is not a stream; an
        // .m3u8 playlist, any non-http scheme, and the empty string are.
        assertFalse(video.isStreamVideo("http://host/a.MP4?x=1"));
        assertTrue(video.isStreamVideo("http://host/live.m3u8?token=1"));
        assertTrue(video.isStreamVideo("rtmp://host/live"));
        assertTrue(video.isStreamVideo(""));
    }

    @Test
    public void voicePlaysFromTheCacheAndStops() {
        // Every source is reported as 60000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        edu.call("openvoice", file("reading.mp3"));
        // The first open downloads into the voice cache and sends no stop event. Opening the same
        // file again sends stop_voice, and an empty URL sends a second one.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "com.evmelin.android.edu/voice/cache").list().length);
        assertFalse(heardStart("\"invokeAction\", \"stop_voice\""));
        edu.call("openvoice", file("reading.mp3"));
        assertTrue(heardStart("\"invokeAction\", \"stop_voice\""));
        edu.call("openvoice", "");
        assertEquals(2, run.pageEvents().stream().filter(e -> e.contains("stop_voice")).count());
    }

    @Test
    public void attachmentIsCachedAndOpened() {
        // The attachment is cached first and then opened with ACTION_VIEW; the asserts check the
        // PDF type and that the cached file exists.
        edu.call("openfile", "timetable.pdf", file("timetable.pdf"));
        AppRun.waitFor(() -> shadowOf(run.app).peekNextStartedActivity() != null);
        Intent open = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(new File(open.getData().getPath()).isFile());
    }

    @Test
    public void pickedAndTakenPicturesAreUploaded() throws Exception {
        // Three copies of class-photo.png go into DCIM/Camera. The provider registered under
        // MediaStore's authority answers queries with those paths, and mounting external storage
        // lets the picker list them.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        byte[] png = Files.readAllBytes(new File("stubs/standin/www/files/class-photo.png").toPath());
        Pictures.paths = new String[]{new File(camera, "a.png").getPath(), new File(camera, "b.png").getPath(), new File(camera, "camera.png").getPath()};
        for (String path : Pictures.paths) {
            Files.write(new File(path).toPath(), png);
        }
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The trailing "1" limits the pick to one picture. All three paths sit in one folder, so
        // the folder grid has a single entry, and the images grid opens with request code 2.
        edu.call("pickimage", "class-3", "t1", "1");
        ImagePickerActivity picker = AppRun.opened(main, ImagePickerActivity.class, 3);
        GridView folders = picker.findViewById(R.id.imagesGrid);
        AppRun.waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        ImagePickerGridsActivity grid = AppRun.opened(picker, ImagePickerGridsActivity.class, 2);
        GridView images = grid.findViewById(R.id.image_grid);
        images.performItemClick(null, 0, 0);
        images.performItemClick(null, 1, 1);
        grid.findViewById(R.id.header_confirmBtn).performClick();
        assertTrue(ShadowToast.showedToast(String.format(run.app.getString(R.string.msg_upload_too_many), 1)));
        // Clicking the first image again deselects it, leaving one, so the confirm succeeds.
        images.performItemClick(null, 0, 0);
        grid.findViewById(R.id.header_confirmBtn).performClick();
        // The grid's result goes to the picker and the picker's result goes to main, which starts
        // the upload. The page then hears send_img with errcode 0 and an event ending with "t1"
        // and "0:1".
        shadowOf(picker).receiveResult(grid.getIntent(), shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_uploading_image)));
        AppRun.waitFor(() -> heardStart("\"invokeAction\", \"send_img\", \"{\\\"errcode\\\":\\\"0\\\""));
        assertTrue(run.pageEvents().stream().anyMatch(e -> e.contains("ALICE") && e.endsWith("\"t1\", \"0:1\")")));

        // An upload by path skips the picker; its event for t2 ends with an empty string.
        edu.call("uploadimage", "class-3", "t2", Pictures.paths[0]);
        AppRun.waitFor(() -> run.pageEvents().stream().anyMatch(e -> e.endsWith("\"t2\", \"\")")));

        edu.call("pickimage", "class-3", "t3");
        ImagePickerActivity taking = AppRun.opened(main, ImagePickerActivity.class, 3);
        // The photo button starts a capture that carries an EXTRA_OUTPUT URI.
        taking.findViewById(R.id.header_photoBtn).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(taking).getNextStartedActivityForResult();
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bundle state = new Bundle();
        taking.onSaveInstanceState(state);
        // The picker is rebuilt from its saved state before the capture result arrives, so the
        // capture target has to survive recreation; the "99" URI then resolves to camera.png.
        taking = Robolectric.buildActivity(ImagePickerActivity.class, taking.getIntent()).setup(state).get();
        shadowOf(taking).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(taking.getIntent(), shadowOf(taking).getResultCode(), shadowOf(taking).getResultIntent());
        AppRun.waitFor(() -> run.pageEvents().stream().anyMatch(e -> e.endsWith("\"t3\", \"0:1\")")));
    }

    @Test
    public void pickerLimitsDefaultToThree() {
        // The grid is opened directly with four paths and no limit, and its toast shows the
        // default of three. Four selections keep it open, and deselecting the fourth lets the
        // confirm return three paths.
        Intent grid = new Intent(run.app, ImagePickerGridsActivity.class)
                .putStringArrayListExtra("ACTIVITY_DATA", new java.util.ArrayList<>(java.util.Arrays.asList("a", "b", "c", "d")));
        ImagePickerGridsActivity picker = Robolectric.buildActivity(ImagePickerGridsActivity.class, grid).setup().get();
        assertTrue(ShadowToast.showedToast(String.format(run.app.getString(R.string.msg_upload_how_many), 3)));
        GridView images = picker.findViewById(R.id.image_grid);
        for (int i = 0; i < 4; i++) {
            images.performItemClick(null, i, i);
        }
        picker.findViewById(R.id.header_confirmBtn).performClick();
        assertFalse(picker.isFinishing());
        images.performItemClick(null, 3, 3);
        picker.findViewById(R.id.header_confirmBtn).performClick();
        assertEquals(3, shadowOf(picker).getResultIntent().getStringArrayListExtra("ACTIVITY_DATA").size());
    }
}
