/*
 * Checks how the chrome client answers a page's camera and microphone requests on a fully started
 * app. A page request is mapped to Android runtime permissions, and the runtime prompt is shown
 * only when those permissions are not already held. An in-app dialog then names who is asking, and
 * the page request is granted or denied. PageRequest records the final answer as text. The helpers
 * play the user's side by granting permissions, feeding back prompt results, clicking dialog
 * buttons and idling the main looper.
 */
package com.alradex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import com.lanvaria.cordova.webview.IonicWebChromeClient;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IonicWebChromeClientTest {

    /**
     * These are the WebView resource names a page asks for; the first test shows that video
     * capture is turned into Manifest.permission.CAMERA.
     */
    private static final String CAMERA = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String MICROPHONE = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /** Stands in for the web page's getUserMedia request and records how it was answered. */
    static class PageRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * This stays null until grant or deny is called, so a null answer means the request was
         * never answered, which the cancel-during-prompt test relies on.
         */
        String answer;

        PageRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] granted) {
            // Resources are joined with spaces in the order they are granted, so microphone then
            // camera gives "granted <mic> <cam>".
            answer = "granted " + String.join(" ", granted);
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }

    private MainActivity activity;
    private IonicWebChromeClient client;

    @Before
    public void setUp() {
        // Boots the real activity, so the client under test is the one the engine installed, not
        // one built here.
        SystemWebView webView = NativeTextToSpeechTest.startApp();
        activity = (MainActivity) webView.getContext();
        // The cast throws ClassCastException if the web view's chrome client is not an
        // IonicWebChromeClient.
        client = (IonicWebChromeClient) shadowOf(webView).getWebChromeClient();
    }

    private void grantHeld() {
        // Marks both permissions as held for the application, so later permission checks report
        // them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Plays the user's answer to the runtime permission prompt that is open. */
    private void answerPrompt(int... results) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Permissions are marked held only when the first result is a grant, so a denial or an
        // empty result array, like a dismissed prompt, leaves them missing.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            grantHeld();
        }
        // Passes back the request code and permissions that the client itself asked with, so its
        // result handling matches them, then idles the looper so the dialog or answer it posts has
        // run.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(getMainLooper()).idle();
    }

    private AlertDialog answerDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void anotherOriginGetsTheCameraOnceAllowed() {
        PageRequest request = new PageRequest("https://meet.example.org/room", CAMERA);

        client.onPermissionRequest(request);
        // Only CAMERA is asked for, because the page requested video capture alone.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPrompt(PackageManager.PERMISSION_GRANTED);

        AlertDialog dialog = answerDialog(DialogInterface.BUTTON_POSITIVE);
        // A page from another origin is named by its host, and the grant passes back exactly the
        // resources asked for.
        assertEquals("\"meet.example.org\" would like to access the camera.", shadowOf(dialog).getMessage().toString());
        assertEquals("granted " + CAMERA, request.answer);
    }

    @Test
    public void requestsForNeitherAudioNorVideoAreDenied() {
        PageRequest request = new PageRequest("https://localhost/", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);

        client.onPermissionRequest(request);

        assertEquals("denied", request.answer);
        // A resource that is neither audio nor video is denied at once, without a runtime prompt.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void heldPermissionsSkipThePromptAndTheLoadedPageIsNamedByTheAppLabel() {
        grantHeld();
        PageRequest request = new PageRequest("https://localhost/index.html", MICROPHONE, CAMERA);

        client.onPermissionRequest(request);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("\"Alradex\" would like to access the camera and microphone.", shadowOf(dialog).getMessage().toString());
        assertEquals("granted " + MICROPHONE + " " + CAMERA, request.answer);
    }

    @Test
    public void deniedOrEmptyPermissionResultsDeny() {
        PageRequest denied = new PageRequest("https://a.example/", CAMERA);
        client.onPermissionRequest(denied);
        answerPrompt(PackageManager.PERMISSION_DENIED);
        PageRequest empty = new PageRequest("https://b.example/", MICROPHONE);
        client.onPermissionRequest(empty);
        // No results at all, as when the prompt is dismissed, must also deny.
        answerPrompt();

        assertEquals("denied", denied.answer);
        assertEquals("denied", empty.answer);
        // A failed runtime prompt never goes on to the in-app dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dontAllowAndCancellingTheDialogDeny() {
        grantHeld();
        PageRequest refused = new PageRequest("https://a.example/", CAMERA);
        client.onPermissionRequest(refused);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        PageRequest cancelled = new PageRequest("https://b.example/", CAMERA);
        client.onPermissionRequest(cancelled);
        // Cancelling the dialog takes the same path as the negative button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();

        assertEquals("denied", refused.answer);
        assertEquals("denied", cancelled.answer);
    }

    @Test
    public void aRequestCancelledDuringTheRuntimePromptIsNotAnswered() {
        PageRequest request = new PageRequest("https://a.example/", CAMERA);
        client.onPermissionRequest(request);
        // Withdrawn while the runtime prompt is still open, so a later grant must neither answer
        // the request nor open the dialog.
        client.onPermissionRequestCanceled(request);

        answerPrompt(PackageManager.PERMISSION_GRANTED);

        assertNull(request.answer);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
