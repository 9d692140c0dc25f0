/*
 * Drives the NativeTextToSpeech plugin through Cordova's plugin manager on a fully started app,
 * with Robolectric's text-to-speech shadow standing in for the engine. Each test decides when
 * engine initialization finishes by calling the captured OnInitListener itself. This lets it check
 * that calls made before init wait and are replayed on success, fail once on error, and fail at
 * once afterwards. Answers turns every plugin result into "ok" or its error text. startApp is
 * shared with the chrome client tests.
 */
package com.alradex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.renbevo.moodlemobile.NativeTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NativeTextToSpeechTest {

    /** Stands in for the page's success and error callbacks. */
    static class Answers extends CallbackContext {
        final List<String> results = new ArrayList<>();

        Answers() {
            // The web view argument is null, but results never reach it because sendPluginResult
            // is overridden and does not call the parent.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // An OK status is recorded as "ok", and any other status records its message string,
            // so error results are compared as text.
            results.add(result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok" : result.getStrMessage());
        }
    }

    private SystemWebView webView;
    private NativeTextToSpeech plugin;

    /** Starts the app as Android does and returns the web view that Cordova put on screen. */
    static SystemWebView startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View view = activity.findViewById(android.R.id.content);
        // Follows first children down from the content root until the Cordova web view is found;
        // the cast throws if a view that is not a group is met first.
        while (!(view instanceof SystemWebView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (SystemWebView) view;
    }

    @Before
    public void setUp() {
        webView = startApp();
        plugin = (NativeTextToSpeech) webView.getCordovaWebView().getPluginManager().getPlugin("NativeTextToSpeech");
        // Idles the main looper so that work posted during startup has run before each test
        // begins.
        shadowOf(getMainLooper()).idle();
        // US English is available in every test; French is added only where it is spoken, and
        // German never is, which is why de-DE is rejected.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    private ShadowTextToSpeech engine() {
        // The most recently created engine is taken to be the plugin's own.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private Answers call(String action, Object... args) throws Exception {
        Answers answers = new Answers();
        // execute must return true for every action the plugin handles; only unknown actions
        // return false.
        assertTrue(plugin.execute(action, new JSONArray(args), answers));
        return answers;
    }

    @Test
    public void startsOnTheStartPageWithThePluginRegistered() {
        // The start page comes from the launch URL that MainActivity loads.
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(plugin);
    }

    @Test
    public void speaksTheTextInTheGivenLanguage() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The surrounding spaces in the text are expected to be trimmed before it is spoken.
        Answers answers = call("speak", "  Bonjour  ", "fr-FR", 1.0);

        assertEquals("Bonjour", engine().getLastSpokenText());
        assertEquals(Locale.FRANCE, engine().getCurrentLanguage());
        assertEquals(List.of("ok"), answers.results);
    }

    @Test
    public void stopStopsTheEngine() throws Exception {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        call("speak", "Hello");

        Answers answers = call("stop");

        assertTrue(engine().isStopped());
        assertEquals(List.of("ok"), answers.results);
    }

    @Test
    public void callsBeforeInitAreReplayedOnSuccess() throws Exception {
        Answers queued = call("speak", "Hello");
        // No result is sent while init is still pending; the call waits.
        assertEquals(List.of(), queued.results);

        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals("Hello", engine().getLastSpokenText());
        assertEquals(List.of("ok"), queued.results);
    }

    @Test
    public void callsBeforeInitFailOnceOnFailureAndLaterCallsFailAtOnce() throws Exception {
        Answers speak = call("speak", "Hello");
        Answers stop = call("stop");

        engine().getOnInitListener().onInit(TextToSpeech.ERROR);

        String failed = "Android Text-to-Speech could not be initialized. Install or enable a TTS voice in Android settings.";
        assertEquals(List.of(failed), speak.results);
        assertEquals(List.of(failed), stop.results);
        // After a failed init, a new call fails immediately with the "unavailable" message, not
        // the init-failure message.
        assertEquals(List.of("Android Text-to-Speech is unavailable. Install or enable a TTS voice in Android settings."), call("stop").results);
    }

    @Test
    public void speakRejectsEmptyTextAndMissingLanguages() throws Exception {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(List.of("There is no text to read."), call("speak", "   ", "en-US").results);
        assertEquals(List.of("The selected Text-to-Speech language is not installed on this device."), call("speak", "Hallo", "de-DE").results);
        // Neither rejected call reached the engine, so nothing has been spoken.
        assertEquals(null, engine().getLastSpokenText());
    }

    @Test
    public void otherActionsAreLeftToCordova() throws Exception {
        // Returning false tells Cordova that the action was not handled.
        assertFalse(plugin.execute("pause", new JSONArray(), new Answers()));
    }

    @Test
    public void destroyStopsAndShutsTheEngineDown() throws Exception {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        call("speak", "Hello");

        plugin.onDestroy();

        assertTrue(engine().isStopped());
        assertTrue(engine().isShutdown());
    }
}
