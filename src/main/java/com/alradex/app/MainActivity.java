/*
 * Starts the Cordova activity and, once the parent has finished creating it, loads the configured
 * start page.
 */
package com.alradex.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // launchUrl is read from config.xml's <content src>.
        loadUrl(launchUrl);
    }
}
