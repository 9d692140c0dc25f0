/*
 * Extends Cordova's system web view engine and changes one step of its setup: after the parent
 * engine's init has run, the web view's chrome client is replaced by an IonicWebChromeClient built
 * from this engine and the Cordova interface. Everything else, including how pages are loaded and
 * how plugins are reached, stays with SystemWebViewEngine.
 */
package com.lanvaria.cordova.webview;

import android.content.Context;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Web view engine named by config.xml's "webview" preference; it hands the web view an
 * IonicWebChromeClient so that a page's camera and microphone requests reach it.
 */
public class IonicWebViewEngine extends SystemWebViewEngine {

    public IonicWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        // This must come after super.init, because the parent's init prepares webView and installs
        // its own chrome client, so a client set earlier would not be the one left in place.
        webView.setWebChromeClient(new IonicWebChromeClient(this, cordova));
    }
}
