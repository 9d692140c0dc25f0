/*
 * Bridges WebView requests for camera and microphone capture to Android runtime permissions and
 * then to an in-app consent dialog. onPermissionRequest turns the requested resources into a
 * display name and denies any request that includes neither audio nor video. If Android
 * permissions are missing, it asks Cordova for them under a fresh request code and parks the
 * PermissionRequest in a map until onPermissionRequestResult removes it. Once every permission is
 * held, showMediaCapturePrompt shows an Allow / Don't Allow dialog on the UI thread, naming the
 * requesting host or the app's label. Cancellation from the WebView drops parked requests, so a
 * late permission result is ignored.
 */
package com.lanvaria.cordova.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;

 public class IonicWebChromeClient extends SystemWebChromeClient {

     private static final String LOG_TAG = "IonicWebChromeClient";

     /**
      * Starting value for request codes. Each request that needs OS permissions takes the next
      * integer (1714, 1715, ...), so overlapping requests get distinct keys in
      * pendingPermissionRequests.
      */
     private static final int PERMISSIONS_REQUEST_CODE_BASE = 1714;

     private final SystemWebViewEngine parentEngine;
     private final CordovaInterface cordova;
     private final AtomicInteger nextPermissionsRequestCode = new AtomicInteger(PERMISSIONS_REQUEST_CODE_BASE);
     /**
      * Maps a request code to the WebView request waiting on the Android permission result. Each
      * entry is taken out by whichever comes first: the result handler, the error path or
      * cancellation.
      */
     private final Map<Integer, PermissionRequest> pendingPermissionRequests = new ConcurrentHashMap<>();

     public IonicWebChromeClient(SystemWebViewEngine parentEngine, CordovaInterface cordova) {
         super(parentEngine);
         this.parentEngine = parentEngine;
         this.cordova = cordova;
     }

     @Override
     public void onPermissionRequest(PermissionRequest request) {
         Log.d(LOG_TAG, "onPermissionRequest: " + Arrays.toString(request.getResources()));
         // A null name means neither audio nor video capture was asked for, so the request is
         // denied outright.
         String mediaName = getRequestedMediaName(request);
         if (mediaName == null) {
             request.deny();
             return;
         }

         // Without an activity, neither the OS permission dialog nor the consent prompt can be
         // shown.
         if (cordova == null || cordova.getActivity() == null) {
             request.deny();
             return;
         }

         List<String> missingPermissions = getMissingAndroidPermissions(request);
         // When every needed OS permission is already held, the flow skips straight to the in-app
         // consent dialog.
         if (missingPermissions.isEmpty()) {
             showMediaCapturePrompt(request, mediaName);
             return;
         }

         // The request is stored before requestPermissions is called, so even an immediate
         // callback finds it under this code.
         int requestCode = nextPermissionsRequestCode.getAndIncrement();
         String[] permissions = missingPermissions.toArray(new String[0]);
         pendingPermissionRequests.put(requestCode, request);
         try {
             // This anonymous plugin only receives the result. Both spellings of the result
             // callback forward to the same handler using the captured requestCode rather than the
             // callback's code, because the instance serves exactly this one request.
             cordova.requestPermissions(new CordovaPlugin() {
                 @Override
                 public void onRequestPermissionResult(int callbackRequestCode, String[] grantedPermissions, int[] grantResults) throws JSONException {
                     onPermissionRequestResult(requestCode, grantResults, mediaName);
                 }

                 @Override
                 public void onRequestPermissionsResult(int callbackRequestCode, String[] grantedPermissions, int[] grantResults) throws JSONException {
                     onPermissionRequestResult(requestCode, grantResults, mediaName);
                 }
             }, requestCode, permissions);
         } catch (Throwable e) {
             // On failure, the parked entry is removed so it cannot linger, and the WebView
             // request is denied at once.
             Log.e(LOG_TAG, "Error requesting runtime permissions for WebView media capture", e);
             pendingPermissionRequests.remove(requestCode);
             request.deny();
         }
     }

     @Override
     public void onPermissionRequestCanceled(PermissionRequest request) {
         // Matches by object identity and removes every entry holding this request. A permission
         // result that arrives later then finds nothing under its code and returns early.
         Iterator<Map.Entry<Integer, PermissionRequest>> iterator = pendingPermissionRequests.entrySet().iterator();
         while (iterator.hasNext()) {
             Map.Entry<Integer, PermissionRequest> entry = iterator.next();
             if (entry.getValue() == request) {
                 iterator.remove();
             }
         }

         super.onPermissionRequestCanceled(request);
     }

     /**
      * Maps each requested resource to its Android permission (audio to RECORD_AUDIO, video to
      * CAMERA), ignores other resources, then keeps only the permissions Cordova reports as not
      * held. For example, resources [audio, video] with the camera already granted give
      * [RECORD_AUDIO].
      */
     private List<String> getMissingAndroidPermissions(PermissionRequest request) {
         List<String> requiredPermissions = new ArrayList<>();

         for (String resource : request.getResources()) {
             switch (resource) {
                 case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                     addPermissionIfMissing(requiredPermissions, Manifest.permission.RECORD_AUDIO);
                     break;
                 case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                     addPermissionIfMissing(requiredPermissions, Manifest.permission.CAMERA);
                     break;
                 default:
                     break;
             }
         }

         List<String> missingPermissions = new ArrayList<>();
         for (String permission : requiredPermissions) {
             if (!cordova.hasPermission(permission)) {
                 missingPermissions.add(permission);
             }
         }
         return missingPermissions;
     }

     /**
      * Keeps the list free of duplicates when a resource is listed more than once.
      */
     private void addPermissionIfMissing(List<String> permissions, String permission) {
         if (!permissions.contains(permission)) {
             permissions.add(permission);
         }
     }

     private void onPermissionRequestResult(int requestCode, int[] grantResults, String mediaName) {
         // remove returns null when cancellation or an earlier callback has already consumed this
         // code; nothing more is done then.
         PermissionRequest permissionRequest = pendingPermissionRequests.remove(requestCode);
         if (permissionRequest == null) {
             return;
         }

         // Counts as granted only if there is at least one result and every result is
         // PERMISSION_GRANTED. An empty array therefore counts as denied.
         boolean isGranted = grantResults.length > 0;
         for (int grantResult : grantResults) {
             if (grantResult != PackageManager.PERMISSION_GRANTED) {
                 isGranted = false;
                 break;
             }
         }

         // The activity may have gone away while the OS dialog was open; the request is then
         // denied without posting anything.
         if (cordova == null || cordova.getActivity() == null) {
             permissionRequest.deny();
             return;
         }

         // Copied into an effectively final local so the Runnable can capture it.
         boolean finalIsGranted = isGranted;
         cordova.getActivity().runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 if (finalIsGranted) {
                     showMediaCapturePrompt(permissionRequest, mediaName);
                 } else {
                     permissionRequest.deny();
                 }
             }
         });
     }

     /**
      * Builds the phrase used in the dialog text. For example, [video, audio] gives "camera and
      * microphone", [video] gives "camera", and a request with neither gives null, which callers
      * treat as a denial.
      */
     private String getRequestedMediaName(PermissionRequest request) {
         boolean hasAudio = false;
         boolean hasVideo = false;

         for (String resource : request.getResources()) {
             if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                 hasAudio = true;
             } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                 hasVideo = true;
             }
         }

         if (hasAudio && hasVideo) {
             return "camera and microphone";
         }
         if (hasVideo) {
             return "camera";
         }
         if (hasAudio) {
             return "microphone";
         }

         return null;
     }

     private void showMediaCapturePrompt(PermissionRequest request, String mediaName) {
         if (cordova == null || cordova.getActivity() == null) {
             request.deny();
             return;
         }

         Activity activity = cordova.getActivity();
         String host = getDisplayHostForRequest(request);
         // Built before switching threads; a host h and the name "camera" give the text "h" would
         // like to access the camera. with the host in quotes.
         String message = "\"" + host + "\" would like to access the " + mediaName + ".";

         activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 // The activity can finish between scheduling and running this Runnable; the
                 // request is then denied instead of showing a dialog on it.
                 if (activity.isFinishing() || activity.isDestroyed()) {
                     request.deny();
                     return;
                 }

                 // All three outcomes answer the request: Allow grants exactly the originally
                 // requested resources, while Don't Allow and cancelling the dialog both deny.
                 AlertDialog dialog = new AlertDialog.Builder(activity)
                     .setMessage(message)
                     .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int which) {
                             request.grant(request.getResources());
                         }
                     })
                     .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int which) {
                             request.deny();
                         }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialogInterface) {
                             request.deny();
                         }
                     })
                     .create();

                 dialog.show();
                 // Replaces the plain window background with a rounded one in the theme's colour.
                 applyRoundedCorners(dialog, activity);
             }
         });
     }

     /**
      * Does nothing if the dialog has no window. The 20 dp corner radius is converted to pixels,
      * e.g. 60 px at density 3.0.
      */
     private void applyRoundedCorners(AlertDialog dialog, Activity activity) {
         if (dialog.getWindow() == null) {
             return;
         }

         GradientDrawable background = new GradientDrawable();
         background.setShape(GradientDrawable.RECTANGLE);
         background.setColor(resolveDialogBackgroundColor(activity));
         background.setCornerRadius(dpToPx(activity, 20));
         dialog.getWindow().setBackgroundDrawable(background);
     }

     /**
      * Tries colorBackgroundFloating first, then colorBackground, and falls back to white if the
      * theme defines neither. Passing true makes resolveAttribute follow references down to the
      * final value.
      */
     private int resolveDialogBackgroundColor(Activity activity) {
         TypedValue typedValue = new TypedValue();
         if (activity.getTheme().resolveAttribute(android.R.attr.colorBackgroundFloating, typedValue, true)) {
             return typedValue.data;
         }
         if (activity.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true)) {
             return typedValue.data;
         }

         return Color.WHITE;
     }

     /**
      * applyDimension scales dp by the display density; for example, 20 dp at density 2.0 gives 40
      * px.
      */
     private float dpToPx(Activity activity, float valueInDp) {
         return TypedValue.applyDimension(
             TypedValue.COMPLEX_UNIT_DIP,
             valueInDp,
             activity.getResources().getDisplayMetrics()
         );
     }

     /**
      * A request whose origin host matches the loaded page's host (ignoring case) is shown under
      * the app's label. Any other non-empty origin host is shown as is, and a missing or empty
      * origin host also falls back to the app's label.
      */
     private String getDisplayHostForRequest(PermissionRequest request) {
         String requestHost = request.getOrigin() == null ? null : request.getOrigin().getHost();
         String webViewHost = getCurrentWebViewHost();

         if (requestHost != null && requestHost.length() > 0 && webViewHost != null && requestHost.equalsIgnoreCase(webViewHost)) {
             return getAppName();
         }

         if (requestHost != null && requestHost.length() > 0) {
             return requestHost;
         }

         return getAppName();
     }

     /**
      * Host of the URL currently loaded in the engine's WebView. Returns null when there is no
      * WebView, no URL or no host, or when anything throws; errors are logged as warnings rather
      * than passed on.
      */
     private String getCurrentWebViewHost() {
         try {
             if (parentEngine == null || parentEngine.getView() == null || !(parentEngine.getView() instanceof WebView)) {
                 return null;
             }

             WebView webView = (WebView) parentEngine.getView();
             String currentUrl = webView.getUrl();
             if (currentUrl == null || currentUrl.length() == 0) {
                 return null;
             }

             Uri currentUri = Uri.parse(currentUrl);
             return currentUri.getHost();
         } catch (Throwable e) {
             Log.w(LOG_TAG, "Unable to resolve current WebView host", e);
             return null;
         }
     }

     /**
      * Uses the application label from the package manager, trimmed. Falls back to the literal
      * "this app" when there is no activity or the label is null or blank.
      */
     private String getAppName() {
         if (cordova == null || cordova.getActivity() == null) {
             return "this app";
         }

         CharSequence label = cordova.getActivity().getApplicationInfo().loadLabel(cordova.getActivity().getPackageManager());
         if (label != null) {
             String appName = label.toString().trim();
             if (appName.length() > 0) {
                 return appName;
             }
         }

         return "this app";
     }
 }
