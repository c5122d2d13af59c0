/*
 * Robolectric tests of MainActivity, each starting it through LaunchApp.launch and then checking
 * the WebView setup, link routing, file upload, runtime permissions, back navigation and printing.
 * A listener registered before each test collects analytics event names into events, and await
 * polls for asynchronous results while running the main looper's queued work. Two shadow classes,
 * enabled per test through @Config, replace parts of the WebView and print framework that
 * Robolectric lacks or that the tests need to control.
 */
package com.ixrolin.com.ixrolin;

import static android.Manifest.permission.*;
import static com.ixrolin.com.ixrolin.LaunchApp.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.print.*;
import android.webkit.*;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page every launch falls back to when no usable web click_action is given.
     */
    private static final String LOGIN = "https://www.portal.example/mobileapplogin/login.php";
    /**
     * Copy-on-write, so await can call contains while the listener appends names.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void listenToAnalytics() {
        // Registered before launch so an event logged during activity startup is captured; JUnit
        // builds a new test instance per test, so events starts empty each time.
        AppMeasurementSdk.getInstance(RuntimeEnvironment.getApplication())
                .registerOnMeasurementEventListener((origin, name, params, time) -> events.add(name));
    }

    /**
     * Tries at most 100 times, sleeping 50 ms and idling the main looper between checks, so it
     * waits about 5 seconds at most; a condition already true returns at once without sleeping.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static boolean tokenFailureLogged() {
        // Matches by message prefix only, under the FireBaseLogs tag.
        return ShadowLog.getLogsForTag("FireBaseLogs").stream().anyMatch(l -> l.msg.startsWith("Fetching Token Failed"));
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static String lastAsked(MainActivity activity) {
        // Null when the activity has asked for nothing, which lets tests assert that no request
        // was made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first permission of the most recent request is reported.
        return request == null ? null : request.requestedPermissions[0];
    }

    private static void answer(MainActivity activity, int result) {
        // Expects a pending request and answers it with a single result, so it fits one-permission
        // requests only.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void opensThePortalWithScriptsOnAndLogsTheStart() throws Exception {
        MainActivity activity = launch(null);
        WebSettings settings = activity.webView.getSettings();
        // All three settings must be on for the test to pass.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(LOGIN, shadowOf(activity.webView).getLastLoadedUrl());
        // The page reaches the bridge under the name Android.
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        assertTrue(await(() -> events.contains("app_open")));
    }

    @Test
    public void opensANotificationsWebLinkElseTheLoginPage() {
        // Both https and http links are loaded exactly as given.
        for (String url : new String[] {"https://www.portal.example/news.php?id=7", "http://portal.example/a"}) {
            assertEquals(url, shadowOf(launch(url).webView).getLastLoadedUrl());
        }
        // A plain action name and a non-web scheme both fall back to LOGIN.
        for (String notWeb : new String[] {"OPEN_MAIN", "ftp://host/x"}) {
            assertEquals(LOGIN, shadowOf(launch(notWeb).webView).getLastLoadedUrl());
        }
    }

    @Test
    public void sendsPhoneMailAndWhatsAppLinksOutAndLoadsOthers() {
        // Granted ahead of launch so the activity does not ask for notification permission.
        grant(POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each of these, including WhatsApp over http or https, must be consumed and started as an
        // ACTION_VIEW intent carrying the same URI.
        for (String url : new String[] {"tel:+905551112233", "mailto:a@portal.example", "https://api.whatsapp.com/send?phone=1", "http://api.whatsapp.com/send"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
        // Returning false lets the WebView load the page itself, so no activity may be started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.portal.example/profile.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // From here startActivity fails when no app resolves the intent; the tel: link must still
        // be reported as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:1"));
    }

    /** Stands for the system WebView's parseResult, which Robolectric does not have. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class SystemWebViewParseResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // One Uri only for RESULT_OK with data; a cancel or empty result gives null, which the
            // page receives as no file.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = SystemWebViewParseResult.class)
    public void fileUploadHandsThePageTheChosenFileOrNullWhenCancelled() {
        MainActivity activity = launch(null);
        // A result for request 4 arrives before any chooser is open, so the activity must cope
        // with no waiting callback.
        shadowOf(activity).callOnActivityResult(4, Activity.RESULT_CANCELED, null);
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // createIntent returns the chooser instance, letting assertSame prove the activity starts
        // that very intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return chooser; }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        Uri file = Uri.parse("content://media/external/images/1");
        List<Uri[]> received = new ArrayList<>();
        // First round picks a file with RESULT_OK, second cancels with null data; received
        // therefore holds [file] then null.
        for (Intent result : new Intent[] {new Intent().setData(file), null}) {
            // True means the activity took over the callback.
            assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, received::add, params));
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(4, started.requestCode);
            assertSame(chooser, started.intent);
            shadowOf(activity).callOnActivityResult(4, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[] {file}, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void grantedNotificationsFetchTheTokenWhichFailsWithoutPlayServices() throws Exception {
        MainActivity activity = launch(null);
        // Without a prior grant, launch asks for POST_NOTIFICATIONS.
        assertEquals(POST_NOTIFICATIONS, lastAsked(activity));
        // Granted in the shadow before the answer so later permission checks also see it.
        grant(POST_NOTIFICATIONS);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(await(() -> events.contains("permission_granted")));
        // Robolectric has no Play Services, so the token fetch ends in the failure log.
        assertTrue(await(MainActivityTest::tokenFailureLogged));
    }

    @Test
    public void deniedNotificationsLogTheDenialAndFetchNoToken() throws Exception {
        answer(launch(null), PackageManager.PERMISSION_DENIED);
        assertTrue(await(() -> events.contains("permission_denied")));
        // Waits the full polling time before concluding no fetch was attempted.
        assertFalse(await(MainActivityTest::tokenFailureLogged));
    }

    @Test
    public void storageMediaAndCameraPermissionsAreAskedWhenNotGranted() {
        grant(POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        // Each request method asks for the one permission checked right after it.
        activity.requestStoragePermission();
        assertEquals(READ_EXTERNAL_STORAGE, lastAsked(activity));
        activity.requestStorageMediaImagesPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, lastAsked(activity));
        activity.requestStorageCameraPermission();
        assertEquals(CAMERA, lastAsked(activity));
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        grant(POST_NOTIFICATIONS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        MainActivity activity = launch(null);
        activity.requestStoragePermission();
        activity.requestStorageMediaImagesPermission();
        activity.requestStorageCameraPermission();
        // No call asks when all permissions are already held.
        assertNull(lastAsked(activity));
    }

    @Test
    public void backGoesBackAPageElseLeaves() {
        MainActivity activity = launch(null);
        // Two history entries, so the first back press has a page to return to.
        shadowOf(activity.webView).pushEntryToHistory(LOGIN);
        shadowOf(activity.webView).pushEntryToHistory("https://www.portal.example/profile.php");
        activity.onBackPressed();
        assertEquals(LOGIN, activity.webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
        // With no earlier page left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Stands for the device's print service: print() answers with a started job. */
    @Implements(PrintManager.class)
    public static class StartedPrintService {
        /**
         * Static so the test can read what the last print call received.
         */
        static String jobName;
        static PrintAttributes attributes;
        /**
         * The real manager, passed on to the constructed PrintJob.
         */
        @RealObject PrintManager manager;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            jobName = name;
            attributes = attrs;
            // PrintJob's constructor is not public, so reflection builds one whose info comes from
            // getPrintJobInfo below.
            return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, getPrintJobInfo(null)), ClassParameter.from(PrintManager.class, manager));
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
            PrintJobInfo info = new PrintJobInfo();
            info.setState(PrintJobInfo.STATE_STARTED);
            return info;
        }
    }

    private static String printPage(MainActivity activity) {
        ((MainActivity.WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android")).printPage();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @Config(shadows = StartedPrintService.class)
    public void printsThePageOnA4InColourAt300Dpi() {
        assertEquals("Yazdırma başlatıldı.", printPage(launch(null)));
        assertEquals("My Document", StartedPrintService.jobName);
        // The attributes must request ISO A4, colour and 300 dpi horizontally.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, StartedPrintService.attributes.getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, StartedPrintService.attributes.getColorMode());
        assertEquals(300, StartedPrintService.attributes.getResolution().getHorizontalDpi());
    }

    @Test
    public void printingThatCannotStartSaysSo() {
        // Without the print shadow, printing cannot start and the activity shows this message.
        assertEquals("Yazdırma işlemi başlatılamadı.", printPage(launch(null)));
    }

    @Test
    public void printingWithoutAPrintServiceSaysSo() {
        // Reporting the printing feature changes which message the activity shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        assertEquals("Yazıcı servisi bulunamadı.", printPage(launch(null)));
    }
}
