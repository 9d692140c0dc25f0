/*
 * Exposes Android's TextToSpeech engine to Cordova as two actions, speak and stop. The engine is
 * created on the UI thread when the plugin starts and reports readiness later through onInit.
 * Until then, execute queues each command together with its callback. A successful init runs the
 * queued commands, a failed one errors every queued callback, and later calls either run on the UI
 * thread or fail at once. Synchronizing on the plugin instance keeps the flags and both queues
 * consistent between execute and onInit.
 */
package com.renbevo.moodlemobile;

import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeTextToSpeech extends CordovaPlugin implements TextToSpeech.OnInitListener {

    /**
     * Null until the Runnable posted in pluginInitialize has run.
     */
    private TextToSpeech textToSpeech;
    /**
     * Both flags are false while init is pending; once onInit has run, exactly one of them is
     * true.
     */
    private boolean ready = false;
    private boolean failed = false;
    private final List<Runnable> pendingActions = new ArrayList<>();
    /**
     * Runs in step with pendingActions, holding each queued command's callback so it can be
     * errored if init fails.
     */
    private final List<CallbackContext> pendingCallbacks = new ArrayList<>();

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textToSpeech = new TextToSpeech(cordova.getContext(), NativeTextToSpeech.this);
            }
        });
    }

    @Override
    public synchronized void onInit(int status) {
        // Any status other than SUCCESS counts as failure.
        ready = status == TextToSpeech.SUCCESS;
        failed = !ready;

        if (ready) {
            for (Runnable action : pendingActions) {
                action.run();
            }
        } else {
            for (CallbackContext callbackContext : pendingCallbacks) {
                callbackContext.error("Android Text-to-Speech could not be initialized. Install or enable a TTS voice in Android settings.");
            }
        }

        // Both queues are emptied in either outcome, so each queued command is run or failed
        // exactly once.
        pendingActions.clear();
        pendingCallbacks.clear();
    }

    @Override
    public synchronized boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false for unknown actions lets Cordova report them as invalid.
        if (!"speak".equals(action) && !"stop".equals(action)) {
            return false;
        }

        Runnable command = new Runnable() {
            @Override
            public void run() {
                if ("speak".equals(action)) {
                    speak(args, callbackContext);
                } else {
                    textToSpeech.stop();
                    callbackContext.success();
                }
            }
        };

        // Ready runs the command on the UI thread, failed errors immediately, and pending queues
        // it for onInit.
        if (ready) {
            cordova.getActivity().runOnUiThread(command);
        } else if (failed) {
            callbackContext.error("Android Text-to-Speech is unavailable. Install or enable a TTS voice in Android settings.");
        } else {
            pendingActions.add(command);
            pendingCallbacks.add(callbackContext);
        }

        return true;
    }

    private void speak(JSONArray args, CallbackContext callbackContext) {
        // Arguments are the text, a language tag (default en-US) and a rate (default 1.0).
        // Trimming makes whitespace-only text count as empty.
        String text = args.optString(0, "").trim();
        String language = args.optString(1, "en-US");
        float rate = (float) args.optDouble(2, 1.0d);

        if (text.length() == 0) {
            callbackContext.error("There is no text to read.");
            return;
        }

        // A tag such as "en-US" becomes a Locale. Missing voice data or an unsupported language
        // stops the call before anything is spoken.
        Locale locale = Locale.forLanguageTag(language);
        int languageResult = textToSpeech.setLanguage(locale);
        if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            callbackContext.error("The selected Text-to-Speech language is not installed on this device.");
            return;
        }

        // Clamps the rate to 0.5–2.0: 3.0 becomes 2.0, 0.2 becomes 0.5, and 1.0 is left unchanged.
        textToSpeech.setSpeechRate(Math.max(0.5f, Math.min(rate, 2.0f)));

        // QUEUE_FLUSH drops anything currently being spoken; the utterance id comes from the
        // current time. Success here means only that speech was queued, not that it finished.
        int result = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alradex-" + System.currentTimeMillis());
        if (result == TextToSpeech.ERROR) {
            callbackContext.error("Android Text-to-Speech could not start.");
            return;
        }

        callbackContext.success();
    }

    @Override
    public void onDestroy() {
        // Guards against destroy happening before the engine was created on the UI thread.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }
}
