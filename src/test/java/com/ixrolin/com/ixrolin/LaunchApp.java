package com.ixrolin.com.ixrolin;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.WAKE_LOCK;

import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The start: Robolectric is the host. Run with mvn test -Dtest=LaunchApp [-Dclick_action=URL]. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /** Does what Android does for the app's launcher icon, or for a tap on a notification. */
    static MainActivity launch(String clickAction) {
        // Android grants the manifest's install-time permissions; the app asks for the others.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE, WAKE_LOCK);
        // Android creates content providers before the first activity, so setting up
        // FirebaseInitProvider first gives MainActivity an initialized Firebase. The authority is
        // the package name plus ".firebaseinitprovider".
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixrolin.com.ixrolin.firebaseinitprovider");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (clickAction != null) intent.putExtra("click_action", clickAction);
        // setup() drives create, start, resume and visible, so the activity returned is fully
        // started.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void start() {
        // Without -Dclick_action the property is null and this is a plain launcher start.
        MainActivity activity = launch(System.getProperty("click_action"));
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Permission asked: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
