/*
 * Lets Cordova's web view start under Robolectric by replacing ServiceWorkerController.getInstance
 * with a controller that ignores its client and offers no settings.
 */
package com.alradex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider for ServiceWorkerController, which Cordova's
 * SystemWebViewClient asks for at start; this one accepts the client and does nothing with it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new anonymous controller is returned on every call, so no state is shared between
        // calls.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
