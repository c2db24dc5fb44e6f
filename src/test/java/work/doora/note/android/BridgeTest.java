/*
 * Drives MainActivity's page-facing __DooraNative object by reflection through
 * DooraTestSupport.bridge and checks two kinds of outcome: the scripts the activity evaluates back
 * into the page, collected in the static RecordingWebView.SCRIPTS list, and the effects on
 * Robolectric's shadowed system services, content providers and started intents. Runtime
 * permissions are either granted up front with grant() or answered through answerPrompt, which
 * takes the activity's pending permission request and feeds a result back to it. bridge() empties
 * SCRIPTS before each call and awaitScript polls it while idling the main looper, so a wait sees
 * only scripts from after the latest call unless bridgeKeepingScripts was used. The @After method
 * resets static microphone and FileProvider state that would otherwise carry into the next test.
 */
package work.doora.note.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.doora.note.android.DooraTestSupport.ORIGIN;
import static work.doora.note.android.DooraTestSupport.awaitScript;
import static work.doora.note.android.DooraTestSupport.bridge;
import static work.doora.note.android.DooraTestSupport.grant;
import static work.doora.note.android.DooraTestSupport.launchAccepted;
import static work.doora.note.android.DooraTestSupport.launchAcceptedController;
import static work.doora.note.android.DooraTestSupport.webView;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/** Jobs 10 to 17: what the page asks of the device through the __DooraNative bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DooraTestSupport.RecordingWebView.class)
public class BridgeTest {
    /**
     * Request code the activity uses for its runtime permission prompt; answerPrompt fails if a
     * pending request carries any other code.
     */
    private static final int REQ_RUNTIME = 1001;
    /**
     * The calendar kind asks for read and write together, so the prompt check and the later grant
     * both use this pair.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /** Answers the pending runtime permission prompt as the user would, and returns what it asked. */
    private static String[] answerPrompt(MainActivity activity, boolean granted) {
        // Robolectric records the permission request as an activity started for a result; this
        // throws a NullPointerException below if no prompt is pending.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQ_RUNTIME, prompt.requestCode);
        // Also takes the same intent off the plain started-activity queue, so a later
        // getNextStartedActivity, as in the share check, does not return the prompt.
        assertEquals(prompt.intent, shadowOf(activity).getNextStartedActivity());
        String[] asked = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting in the shadow before delivering the result keeps later permission checks in the
        // activity consistent with what the callback reports.
        if (granted) grant(asked);
        int[] results = new int[asked.length];
        // Every asked permission gets the same answer, so a kind that asks for two permissions is
        // granted or denied as a whole.
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Runs whatever the permission callback posted to the main looper before the caller starts
        // waiting for scripts.
        DooraTestSupport.idle();
        return asked;
    }

    @After
    public void clearMicrophoneAndFileRoots() throws Exception {
        // Removes the fake microphone source installed by the voice test so it cannot feed audio
        // into a later test.
        ShadowAudioRecord.clearSource();
        // FileProvider keeps its roots for the process; Robolectric gives each test a new data dir.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is read reflectively; clearing it makes the next
        // FileProvider lookup build its roots from this test's directories.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void permissionKindsPromptAndResolve() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        // Rows line up with kinds below: the permissions each kind is expected to prompt for, in
        // request order.
        String[][] expected = {
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.CAMERA},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            {Manifest.permission.POST_NOTIFICATIONS},
            CALENDAR,
        };
        String[] kinds = {"microphone", "camera", "location", "notification", "calendar"};
        // Even indexes are granted and odd ones denied, so microphone, location and calendar
        // resolve true while camera and notification resolve false.
        for (int i = 0; i < kinds.length; i++) {
            bridge(activity, "requestPermission", kinds[i]);
            assertArrayEquals(expected[i], answerPrompt(activity, i % 2 == 0));
            // The resolver script carries the boolean literally; for i = 1, camera is denied and
            // the script must contain r(false).
            awaitScript("__dooraPermResolve;if(r)r(" + (i % 2 == 0) + ")");
        }

        // A kind the app does not know resolves false without a prompt.
        bridge(activity, "requestPermission", "bluetooth");
        // An unknown kind still resolves the page's pending promise, with false.
        awaitScript("__dooraPermResolve;if(r)r(false)");
        // No permission request was started for the unknown kind.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void locationGivesTheLastFixOrAnErrorCode() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        // Without location permission, peeking reports the error code.
        bridge(activity, "peekLastLocation");
        awaitScript("location_not_granted");
        bridge(activity, "getCurrentLocation");
        // Asking for a current fix prompts first; a denied prompt gives the same error code.
        answerPrompt(activity, false);
        awaitScript("location_not_granted");

        // Granted directly in the shadow, so this call raises no prompt.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge(activity, "getCurrentLocation");
        // With permission but no known fix in the shadowed LocationManager, the code changes to
        // location_unavailable.
        awaitScript("location_unavailable");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setAccuracy(8f);
        fix.setTime(1_700_000_000_000L);
        // The fix is stored as the GPS provider's last known location, which is what the next peek
        // must report.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        bridge(activity, "peekLastLocation");
        String js = awaitScript("__dooraLocResolve");
        // Quotes appear backslash-escaped because the location JSON is embedded in the script as a
        // string literal; each field must match the fix set above.
        assertTrue(js, js.contains("\\\"ok\\\":true") && js.contains("\\\"lat\\\":31.25")
                && js.contains("\\\"lng\\\":121.5") && js.contains("\\\"accuracyM\\\":8")
                && js.contains("\\\"capturedAtMs\\\":1700000000000"));
    }

    /** The system calendar provider's part here: it numbers rows, and only a sync adapter may add a calendar. */
    public static class CalendarProviderDouble extends ContentProvider {
        /**
         * Every successful insert is appended here in call order, across all tables.
         */
        final List<Uri> inserts = new ArrayList<>();
        /**
         * Holds the values of each insert at the same index as its URI in inserts.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        final List<Uri> updates = new ArrayList<>();
        final List<Uri> deletes = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Mirrors the platform rule the class comment names: an insert into /calendars without
            // caller_is_syncadapter=true throws.
            if (uri.getPath().equals("/calendars") && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
                throw new IllegalArgumentException("only a sync adapter may add a calendar");
            }
            inserts.add(uri);
            inserted.add(values);
            // The new row id is the running insert count, so ids are shared across tables:
            // calendar 1, event 2, reminder 3 on the first sync; the query string is dropped from
            // the returned URI.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), inserts.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updates.add(uri);
            // Every update reports one affected row and is only recorded.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deletes.add(uri);
            // Every delete reports one affected row and is only recorded.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor at all.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }
    }

    @Test
    public void calendarEventsAreWrittenUpdatedAndDeleted() throws Exception {
        // Registers the double under the calendar authority so the activity's ContentResolver
        // calls on CalendarContract URIs reach it.
        CalendarProviderDouble provider = Robolectric.setupContentProvider(CalendarProviderDouble.class, CalendarContract.AUTHORITY);
        MainActivity activity = launchAccepted(new Intent());
        // The event has a start time and a 15-minute reminder but no end time.
        String event = "{\"id\":\"rec-a\",\"title\":\"看牙\",\"startTime\":1900000000000,\"reminderMinutesBefore\":15}";

        // Denied: the pending sync answers false and nothing is written.
        bridge(activity, "syncCalendarEvent", event);
        // Calendar permissions are not granted yet, so the sync prompts; denying it must leave the
        // provider untouched.
        answerPrompt(activity, false);
        awaitScript("__dooraSyncCalResolve;if(r)r(false)");
        assertTrue(provider.inserts.isEmpty());

        // The first event creates the app's own calendar, as that calendar's sync adapter, and lands in it.
        grant(CALENDAR);
        bridge(activity, "syncCalendarEvent", event);
        awaitScript("__dooraSyncCalResolve;if(r)r(true)");
        // The first insert goes to the calendars table, and only passes the double's check because
        // it is made as a sync adapter.
        assertEquals(CalendarContract.Calendars.CONTENT_URI.getPath(), provider.inserts.get(0).getPath());
        assertEquals("Doora", provider.inserts.get(0).getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME));
        // The event insert uses the plain events URI, with no sync-adapter query.
        assertEquals(CalendarContract.Events.CONTENT_URI, provider.inserts.get(1));
        ContentValues inserted = provider.inserted.get(1);
        // Calendar id 1 is the id the double handed back for the calendar insert.
        assertEquals(1L, (long) inserted.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("看牙", inserted.getAsString(CalendarContract.Events.TITLE));
        // With no end time given, the end is the start plus 1_800_000 ms, thirty minutes:
        // 1_900_000_000_000 + 1_800_000.
        assertEquals(1_900_001_800_000L, (long) inserted.getAsLong(CalendarContract.Events.DTEND));
        // The third insert is the reminder row, carrying reminderMinutesBefore as its minutes.
        assertEquals(15, (int) provider.inserted.get(2).getAsInteger(CalendarContract.Reminders.MINUTES));

        // The same id again updates the mapped event instead of inserting another.
        bridge(activity, "syncCalendarEvent", event.replace("看牙", "复诊"));
        awaitScript("__dooraSyncCalResolve;if(r)r(true)");
        // The event row got id 2 as the second insert of the first sync.
        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 2);
        assertEquals(List.of(eventUri), provider.updates);
        // The count only grows from three to four, so the second sync adds no calendar and no
        // event row.
        assertEquals(4, provider.inserts.size());

        // Deleting by the page's record id must reach the event row that id was mapped to.
        bridge(activity, "deleteCalendarEvent", "rec-a");
        awaitScript("__dooraDelCalResolve;if(r)r(true)");
        assertTrue(provider.deletes.contains(eventUri));

        // An event without a start time is refused with false.
        bridge(activity, "syncCalendarEvent", "{\"id\":\"rec-b\",\"title\":\"无时间\"}");
        awaitScript("__dooraSyncCalResolve;if(r)r(false)");
    }

    @Test
    public void voiceRecordingStartsStopsWithPcmAndCancels() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "beginVoiceRecording");
        answerPrompt(activity, false);
        // With the microphone denied, the start promise is rejected with the permission error.
        awaitScript("__dooraStartRecRej;if(j)j(new Error(\"未获得麦克风权限\"))");

        grant(Manifest.permission.RECORD_AUDIO);
        // A one-element array so the audio source lambda reads a flag the test can flip later.
        boolean[] silent = {false};
        // Fake microphone: each read blocks 40 ms and returns up to 640 bytes, or 0 bytes once
        // silent is set.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return silent[0] ? 0 : Math.min(size, 640);
            }
        });

        bridge(activity, "beginVoiceRecording");
        awaitScript("__dooraStartRecRes");
        // Gives the recorder time for a few 40 ms reads, so the take has audio.
        Thread.sleep(150);
        bridge(activity, "finishVoiceRecording");
        String stopped = awaitScript("__dooraStopRecRes");
        // The stop result carries base64 PCM and a duration.
        assertTrue(stopped, stopped.contains("pcmBase64") && stopped.contains("durationMs"));

        // A new take started right after a stop keeps its own audio, and the stopped one keeps its.
        bridge(activity, "beginVoiceRecording");
        awaitScript("__dooraStartRecRes");
        Thread.sleep(150);
        bridge(activity, "finishVoiceRecording");
        // The previous stop's result can arrive after this call, and bridge() would clear SCRIPTS
        // and lose it; this variant keeps it.
        DooraTestSupport.bridgeKeepingScripts(activity, "beginVoiceRecording");
        // The stopped take still delivers its own audio although a new take has already begun.
        awaitScript("pcmBase64");
        awaitScript("__dooraStartRecRes");
        Thread.sleep(150);
        bridge(activity, "finishVoiceRecording");
        awaitScript("pcmBase64");

        // From now on every read returns 0 bytes, so the next take captures no audio.
        silent[0] = true;
        bridge(activity, "beginVoiceRecording");
        awaitScript("__dooraStartRecRes");
        bridge(activity, "finishVoiceRecording");
        // A take with no audio is rejected with the too-short error instead of resolving.
        awaitScript("new Error(\"说太短了\")");

        bridge(activity, "beginVoiceRecording");
        awaitScript("__dooraStartRecRes");
        bridge(activity, "cancelVoiceRecording");
        // Cancelling resolves its own promise.
        awaitScript("__dooraCancelRecRes");
    }

    /**
     * Writes a 40 by 30 JPEG into the cache dir and returns a file URI, giving a landscape image
     * whose orientation tests can detect.
     */
    private static Uri jpeg(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void photoFromTheCameraReachesThePageAndADeniedCameraGivesAnError() throws Exception {
        // The controller is kept so the activity can be recreated while the camera is open.
        ActivityController<MainActivity> controller = launchAcceptedController(new Intent());
        MainActivity activity = controller.get();
        bridge(activity, "takePhoto");
        answerPrompt(activity, false);
        // A denied camera prompt reaches the page through the image error callback.
        awaitScript("__dooraNativeImageError;if(typeof fn==='function')fn(\"未获得所需权限\")");

        grant(Manifest.permission.CAMERA);
        bridge(activity, "takePhoto");
        // With camera permission granted, takePhoto goes straight to the capture intent with no
        // prompt.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera is told to write into a content URI from the app's FileProvider.
        assertEquals("work.doora.note.android.fileprovider", output.getAuthority());
        // A portrait shot: landscape pixels with the EXIF orientation "rotate 90".
        Uri shot = jpeg(activity, "shot.jpg");
        // Marks the landscape pixels as rotate 90, which a viewer shows as 30 wide by 40 tall.
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Copies the tagged JPEG into the output URI, as the camera app would.
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(shot);
             java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            in.transferTo(out);
        }
        // The activity is recreated while the camera is open, and the result reaches the new one.
        controller.recreate();
        // The result arrives at the new instance with request code 1002 and no data, since the
        // photo is already at the output URI.
        shadowOf(controller.get()).callOnActivityResult(1002, Activity.RESULT_OK, null);
        // The image reaches the page as a JPEG data URL; the slash is written as \/ inside the
        // script string.
        String js = awaitScript("window.__dooraNativeImage;if(typeof fn==='function')fn(\"data:image\\/jpeg;base64,");
        // Cuts the base64 payload from after base64, up to the closing quote.
        String data = js.substring(js.indexOf("base64,") + 7, js.indexOf('"', js.indexOf("base64,")));
        // The escaped slash is restored before decoding, because / is part of the base64 alphabet.
        byte[] sent = Base64.decode(data.replace("\\/", "/"), Base64.DEFAULT);
        Bitmap upright = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // Width 30 and height 40 prove the EXIF rotation was applied to the pixels sent.
        assertEquals(30, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }

    @Test
    public void picksStillBeingReadWhenTheScreenIsDestroyedAreDropped() throws Exception {
        // Both pickers are checked the same way: a result arrives, then the activity is destroyed
        // while it is still being read.
        for (String method : new String[] {"pickImage", "pickFile"}) {
            ActivityController<MainActivity> controller = launchAcceptedController(new Intent());
            MainActivity activity = controller.get();
            bridge(activity, method);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Delivering the picked file starts background reading of it.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(jpeg(activity, "late.jpg")));
            controller.destroy();
            // Waits up to 5 s for each thread whose name starts with doora- so its work finishes
            // after the destroy; the test passes only if nothing below throws.
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                if (worker.getName().startsWith("doora-")) worker.join(5000);
            }
            // Runs anything those threads posted to the main looper after the activity was gone.
            DooraTestSupport.idle();
        }
    }

    @Test
    public void galleryKeepsAtMostThreeAndACancelledPickSendsNothing() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        // The page asks for up to ten images.
        bridge(activity, "pickImage", 10);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery pick intent is wrapped inside a chooser, so it is read from EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ContentResolver cr = activity.getContentResolver();
        // Five images come back: p0 first, then p1 to p4 added in the loop.
        ClipData clip = ClipData.newUri(cr, "images", jpeg(activity, "p0.jpg"));
        for (int i = 1; i < 5; i++) {
            clip.addItem(new ClipData.Item(jpeg(activity, "p" + i + ".jpg")));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        String batch = awaitScript("__dooraNativeImageBatch");
        // Takes the image array between the batch call's opening fn([ and its over-limit trailer.
        String images = batch.substring(batch.indexOf("fn(["), batch.indexOf("],{overLimit:true,max:3})"));
        // Counts data URLs: split with limit -1 keeps trailing pieces, so pieces minus one is the
        // match count, here 3.
        assertEquals(3, images.split("data:image", -1).length - 1);
        // Five picked and ten asked for, yet only three are sent, and the page is told the limit
        // was passed and what it is.
        assertTrue(batch.contains("{overLimit:true,max:3}"));

        bridge(activity, "pickImage", 1);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Leaves time for any background work to post a script before checking that none arrived.
        Thread.sleep(200);
        DooraTestSupport.idle();
        // SCRIPTS was cleared by the bridge call, so empty means the cancelled pick sent the page
        // nothing.
        assertTrue(DooraTestSupport.RecordingWebView.SCRIPTS.isEmpty());
    }

    @Test
    public void pickedFileReachesThePageWithItsDisplayName() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "pickFile");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // FileProvider.getUriForFile throws for a file outside the provider's configured roots, so
        // the file goes in the cache's camera folder.
        File dir = new File(activity.getCacheDir(), "camera");
        dir.mkdirs();
        File file = new File(dir, "清单.txt");
        java.nio.file.Files.write(file.toPath(), "牛奶".getBytes("UTF-8"));
        // A content URI rather than a file URI, so the display name must come from the provider.
        Uri picked = FileProvider.getUriForFile(activity, "work.doora.note.android.fileprovider", file);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        String js = awaitScript("__dooraNativeFile");
        // The payload keeps the file's own name, and its data URL has the text/plain type with the
        // slash escaped twice, once for the JSON and once for the script string.
        assertTrue(js, js.contains("\"fileName\":\"清单.txt\"")
                && js.contains("data:text\\\\/plain;base64,54mb5aW2"));
    }

    @Test
    public void hapticsSignOutAndShare() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        bridge(activity, "triggerHaptic", "medium");
        // The medium strength vibrates for 36 ms.
        assertEquals(36, shadowOf(vibrator).getMilliseconds());
        bridge(activity, "triggerHaptic", "light");
        // The light strength vibrates for 18 ms.
        assertEquals(18, shadowOf(vibrator).getMilliseconds());

        CookieManager.getInstance().setCookie(ORIGIN, "sid=abc");
        bridge(activity, "signOut");
        // Signing out removes the origin's cookies and sends the WebView to the login page.
        assertNull(CookieManager.getInstance().getCookie(ORIGIN));
        assertEquals(ORIGIN + "/login", shadowOf(webView(activity)).getLastLoadedUrl());

        bridge(activity, "shareLink", "一条笔记", ORIGIN + "/s/1");
        // The share sheet is started without a result, so it is taken from the plain
        // started-activity queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ORIGIN + "/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The note title is the subject and the link is the text.
        assertEquals("一条笔记", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share carries text only, no attached stream.
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }
}
