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
import static work.doora.note.android.DooraTestSupport.launchAccepted;
import static work.doora.note.android.DooraTestSupport.webView;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs 10 to 17: what the page asks of the device through the __DooraNative bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DooraTestSupport.RecordingWebView.class)
public class BridgeTest {
    private static final int REQ_RUNTIME = 1001;
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Answers the pending runtime permission prompt as the user would, and returns what it asked. */
    private static String[] answerPrompt(MainActivity activity, boolean granted) {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQ_RUNTIME, prompt.requestCode);
        assertEquals(prompt.intent, shadowOf(activity).getNextStartedActivity());
        String[] asked = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (granted) grant(asked);
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        DooraTestSupport.idle();
        return asked;
    }

    @After
    public void clearMicrophoneAndFileRoots() throws Exception {
        ShadowAudioRecord.clearSource();
        // FileProvider keeps its roots for the process; Robolectric gives each test a new data dir.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void permissionKindsPromptAndResolve() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        String[][] expected = {
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.CAMERA},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            {Manifest.permission.POST_NOTIFICATIONS},
            CALENDAR,
        };
        String[] kinds = {"microphone", "camera", "location", "notification", "calendar"};
        for (int i = 0; i < kinds.length; i++) {
            bridge(activity, "requestPermission", kinds[i]);
            assertArrayEquals(expected[i], answerPrompt(activity, i % 2 == 0));
            awaitScript("__dooraPermResolve;if(r)r(" + (i % 2 == 0) + ")");
        }

        // A kind the app does not know resolves false without a prompt.
        bridge(activity, "requestPermission", "bluetooth");
        awaitScript("__dooraPermResolve;if(r)r(false)");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

    }

    @Test
    public void locationGivesTheLastFixOrAnErrorCode() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "peekLastLocation");
        awaitScript("location_not_granted");

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge(activity, "getCurrentLocation");
        awaitScript("location_unavailable");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setAccuracy(8f);
        fix.setTime(1_700_000_000_000L);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        bridge(activity, "peekLastLocation");
        String js = awaitScript("__dooraLocResolve");
        assertTrue(js, js.contains("\\\"ok\\\":true") && js.contains("\\\"lat\\\":31.25")
                && js.contains("\\\"lng\\\":121.5") && js.contains("\\\"accuracyM\\\":8")
                && js.contains("\\\"capturedAtMs\\\":1700000000000"));
    }

    @Test
    public void calendarEventsAreWrittenUpdatedAndDeleted() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        String event = "{\"id\":\"rec-a\",\"title\":\"看牙\",\"startTime\":1900000000000,\"reminderMinutesBefore\":15}";

        // Denied: the pending sync answers false and nothing is written.
        bridge(activity, "syncCalendarEvent", event);
        answerPrompt(activity, false);
        awaitScript("__dooraSyncCalResolve;if(r)r(false)");
        assertTrue(resolver.getInsertStatements().isEmpty());

        grant(CALENDAR);
        bridge(activity, "syncCalendarEvent", event);
        awaitScript("__dooraSyncCalResolve;if(r)r(true)");
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        ShadowContentResolver.InsertStatement inserted = inserts.get(1);
        assertEquals(CalendarContract.Events.CONTENT_URI, inserted.getUri());
        assertEquals("看牙", inserted.getContentValues().getAsString(CalendarContract.Events.TITLE));
        assertEquals(1_900_001_800_000L, (long) inserted.getContentValues().getAsLong(CalendarContract.Events.DTEND));
        assertEquals(15, (int) inserts.get(2).getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES));

        // The same id again updates the mapped event instead of inserting another.
        bridge(activity, "syncCalendarEvent", event.replace("看牙", "复诊"));
        awaitScript("__dooraSyncCalResolve;if(r)r(true)");
        assertEquals(1, resolver.getUpdateStatements().size());
        Uri eventUri = resolver.getUpdateStatements().get(0).getUri();
        assertEquals(CalendarContract.Events.CONTENT_URI.getPath(), eventUri.getPath().replaceAll("/\\d+$", ""));
        assertEquals(4, resolver.getInsertStatements().size());

        bridge(activity, "deleteCalendarEvent", "rec-a");
        awaitScript("__dooraDelCalResolve;if(r)r(true)");
        assertTrue(resolver.getDeletedUris().contains(eventUri));

        bridge(activity, "syncCalendarEvent", "{\"id\":\"rec-b\",\"title\":\"无时间\"}");
        awaitScript("__dooraSyncCalResolve;if(r)r(false)");
    }

    @Test
    public void voiceRecordingStartsStopsWithPcmAndCancels() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "beginVoiceRecording");
        answerPrompt(activity, false);
        awaitScript("__dooraStartRecRej;if(j)j(new Error(\"未获得麦克风权限\"))");

        grant(Manifest.permission.RECORD_AUDIO);
        boolean[] silent = {false};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return silent[0] ? 0 : Math.min(size, 320);
            }
        });

        bridge(activity, "beginVoiceRecording");
        awaitScript("__dooraStartRecRes");
        Thread.sleep(150);
        bridge(activity, "finishVoiceRecording");
        String stopped = awaitScript("__dooraStopRecRes");
        assertTrue(stopped, stopped.contains("pcmBase64") && stopped.contains("durationMs"));

        silent[0] = true;
        bridge(activity, "beginVoiceRecording");
        awaitScript("__dooraStartRecRes");
        bridge(activity, "finishVoiceRecording");
        awaitScript("new Error(\"说太短了\")");

        bridge(activity, "beginVoiceRecording");
        awaitScript("__dooraStartRecRes");
        bridge(activity, "cancelVoiceRecording");
        awaitScript("__dooraCancelRecRes");
    }

    private static Uri jpeg(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void photoFromTheCameraReachesThePageAndADeniedCameraGivesAnError() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "takePhoto");
        answerPrompt(activity, false);
        awaitScript("__dooraNativeImageError;if(typeof fn==='function')fn(\"未获得所需权限\")");

        grant(Manifest.permission.CAMERA);
        bridge(activity, "takePhoto");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("work.doora.note.android.fileprovider", output.getAuthority());
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(jpeg(activity, "shot.jpg"));
             java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            in.transferTo(out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        awaitScript("window.__dooraNativeImage;if(typeof fn==='function')fn(\"data:image\\/jpeg;base64,");
    }

    @Test
    public void galleryKeepsAtMostThreeAndACancelledPickSendsNothing() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "pickImage", 10);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ContentResolver cr = activity.getContentResolver();
        ClipData clip = ClipData.newUri(cr, "images", jpeg(activity, "p0.jpg"));
        for (int i = 1; i < 5; i++) {
            clip.addItem(new ClipData.Item(jpeg(activity, "p" + i + ".jpg")));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        String batch = awaitScript("__dooraNativeImageBatch");
        String images = batch.substring(batch.indexOf("fn(["), batch.indexOf("],{overLimit:true,max:3})"));
        assertEquals(3, images.split("data:image", -1).length - 1);
        assertTrue(batch.contains("{overLimit:true,max:3}"));

        bridge(activity, "pickImage", 1);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        Thread.sleep(200);
        DooraTestSupport.idle();
        assertTrue(DooraTestSupport.RecordingWebView.SCRIPTS.isEmpty());
    }

    @Test
    public void pickedFileReachesThePageWithItsDisplayName() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "pickFile");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File dir = new File(activity.getCacheDir(), "camera");
        dir.mkdirs();
        File file = new File(dir, "清单.txt");
        java.nio.file.Files.write(file.toPath(), "牛奶".getBytes("UTF-8"));
        Uri picked = FileProvider.getUriForFile(activity, "work.doora.note.android.fileprovider", file);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        String js = awaitScript("__dooraNativeFile");
        assertTrue(js, js.contains("\"fileName\":\"清单.txt\"")
                && js.contains("data:text\\\\/plain;base64,54mb5aW2"));
    }

    @Test
    public void hapticsSignOutAndShare() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        bridge(activity, "triggerHaptic", "medium");
        assertEquals(36, shadowOf(vibrator).getMilliseconds());
        bridge(activity, "triggerHaptic", "light");
        assertEquals(18, shadowOf(vibrator).getMilliseconds());

        CookieManager.getInstance().setCookie(ORIGIN, "sid=abc");
        bridge(activity, "signOut");
        assertNull(CookieManager.getInstance().getCookie(ORIGIN));
        assertEquals(ORIGIN + "/login", shadowOf(webView(activity)).getLastLoadedUrl());

        bridge(activity, "shareLink", "一条笔记", ORIGIN + "/s/1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ORIGIN + "/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("一条笔记", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }
}
