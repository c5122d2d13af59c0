/*
 * Hosts the portal inside one WebView and links it to Android features. onCreate sets up the view
 * and sends phone, mail and chat links out to other apps. It passes file picks back to the page
 * through the stored filePathCallback, then opens either a notification's click_action URL or the
 * login page. It asks for notification permission; a grant, or an Android version below 13 that
 * needs none, fetches the Firebase messaging token, which is logged as an analytics event. Page
 * scripts can call printPage on the object exposed as Android.
 */
package com.ixrolin.com.ixrolin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {


    private static final int REQUEST_STORAGE_PERMISSION = 100;
    private Uri[] selectedFileUri;
    WebView webView;
    /**
     * Assigned at the start of onCreate, so every log method called later, including from the
     * permission callback, finds it set.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        webView = findViewById(R.id.webview);
        // DOM storage and JavaScript must both be on for the page's scripts and for the Android
        // bridge below to work.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);


        // Page scripts reach this object as window.Android; only its methods marked with
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links the WebView cannot show itself (dialer, mail, chat API host) are handed to
                // the system as ACTION_VIEW intents.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("https://api.whatsapp.com") || url.startsWith("http://api.whatsapp.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app handles this link
                    }
                    // Returning true keeps the WebView on the current page, even when no app could
                    // take the link and the exception was swallowed.
                    return true;
                }
                // Every other URL, including plain http(s) pages, is loaded by the WebView itself.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The intent is built from the page's file input, so it carries its accepted types
                // and its multiple-selection flag.
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, 4);
                // Stored so onActivityResult can deliver the picked URIs; returning true tells the
                // WebView a value will come later through this callback.
                MainActivity.this.filePathCallback = filePathCallback;
                return true;
            }
        });

        // Allows cookies from other domains inside this WebView, for embedded content that sets
        // them.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String click_action = bundle.getString("click_action");
            if (click_action != null && isWebUrl(click_action)) {
                webView.loadUrl(click_action);
            } else {
                webView.loadUrl("https://www.portal.example/mobileapplogin/login.php");
            }
        }else{
            webView.loadUrl("https://www.portal.example/mobileapplogin/login.php");
        }
        // Runs after the first load call; the permission request is asynchronous, so page loading
        // continues meanwhile.
        requestPermission();
        logAppOpenedEvent();
    }

    ValueCallback<Uri[]> filePathCallback;

    private static boolean isWebUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseResult turns the picker's result code and intent into a URI array; a cancelled
        // picker yields no URIs, and the value is passed to the page either way.
        Uri[] uriArray = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uriArray);
        }
    }


    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires. All four request methods share it, so a grant for any permission fetches the
     * token and logs a grant.
     */
    private ActivityResultLauncher<String> resultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            getDeviceToken();
            logPermissionGrantedEvent();
        } else {
            logPermissionDeniedEvent();
        }
    });

    /**
     * Notification permission is a runtime permission only from Android 13 on; older versions
     * fetch the token directly. If it is already granted, the already-granted event is logged and
     * no token fetch starts here.
     */
    public void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                logPermissionAlreadyGrantedEvent();
            } else {
                // When the system says a rationale should be shown, no request is made and nothing
                // is logged.
                if (!shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)) {
                    resultLauncher.launch(POST_NOTIFICATIONS);
                }
            }
        } else {
            getDeviceToken();
        }
    }
    /**
     * Same check-then-request pattern as requestPermission, for READ_EXTERNAL_STORAGE, without the
     * version check.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            logPermissionAlreadyGrantedEvent();
        } else {
            if (!shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                resultLauncher.launch(READ_EXTERNAL_STORAGE);
            }
        }
    }
    public void requestStorageMediaImagesPermission() {
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            logPermissionAlreadyGrantedEvent();
        } else {
            if (!shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                resultLauncher.launch(WRITE_EXTERNAL_STORAGE);
            }
        }
    }
    public void requestStorageCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED) {
            logPermissionAlreadyGrantedEvent();
        } else {
            if (!shouldShowRequestPermissionRationale(CAMERA)) {
                resultLauncher.launch(CAMERA);
            }
        }
    }


    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first; the activity closes only when the page has
        // nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void getDeviceToken() {
        // The token arrives asynchronously; a failed task is logged with its exception and
        // produces no analytics event.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.e("FireBaseLogs", "Fetching Token Failed" + task.getException());
                    return;
                }
                String deviceToken = task.getResult();
                Log.v("FireBaseLogs", "Device Token received");
                Bundle bundle = new Bundle();
                // The token itself goes into the event as its ITEM_ID parameter, tagged with
                // content type device_token.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, deviceToken);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "device_token");
                mFirebaseAnalytics.logEvent("receive_token", bundle);
            }
        });
    }

    /**
     * Each log method sends a bundle whose METHOD parameter repeats the event name.
     */
    public void logAppOpenedEvent() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "app_open");
        mFirebaseAnalytics.logEvent("app_open", bundle);
    }

    public void logPermissionGrantedEvent() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "permission_granted");
        mFirebaseAnalytics.logEvent("permission_granted", bundle);
    }

    public void logPermissionDeniedEvent() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "permission_denied");
        mFirebaseAnalytics.logEvent("permission_denied", bundle);
    }

    public void logPermissionAlreadyGrantedEvent() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "permission_already_granted");
        mFirebaseAnalytics.logEvent("permission_already_granted", bundle);
    }


    public class WebAppInterface {

        @android.webkit.JavascriptInterface
        public void printPage() {
            // Bridge methods are called on a WebView background thread, while the print call and
            // webView access belong on the main thread, hence runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

                    if (printManager != null) {
                        try {
                            // The adapter prints the page currently shown in the WebView.
                            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("MyDocument");

                            PrintAttributes.Builder builder = new PrintAttributes.Builder();
                            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                            // Asks for 300 by 300 dpi, with A4 paper and colour set alongside.
                            builder.setResolution(new PrintAttributes.Resolution("my_resolution", "printer", 300, 300));
                            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);

                            PrintJob printJob = printManager.print("My Document", printAdapter, builder.build());

                            // These states are read right after print returns, so each toast shows
                            // only the job's state at that moment.
                            if (printJob.isStarted()) {
                                // Yazdırma işlemi başladığında yapılacak işlemler
                                Toast.makeText(MainActivity.this, "Yazdırma başlatıldı.", Toast.LENGTH_SHORT).show();
                            }

                            if (printJob.isCompleted()) {
                                // Yazdırma işlemi tamamlandığında yapılacak işlemler
                                Toast.makeText(MainActivity.this, "Yazdırma tamamlandı.", Toast.LENGTH_SHORT).show();
                            } else if (printJob.isFailed()) {
                                // Yazdırma işlemi başarısız olduğunda yapılacak işlemler
                                Toast.makeText(MainActivity.this, "Yazdırma başarısız oldu.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any exception while building or submitting the job shows the failure
                            // toast instead of reaching the page's script.
                            e.printStackTrace();
                            // Hata durumunda yapılacak işlemler
                            Toast.makeText(MainActivity.this, "Yazdırma işlemi başlatılamadı.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Yazıcı servisi bulunamadığında yapılacak işlemler
                        Toast.makeText(MainActivity.this, "Yazıcı servisi bulunamadı.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
