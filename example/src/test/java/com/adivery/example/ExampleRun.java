/*
 * Runs ExampleActivity under Robolectric against a local BackendServer and prints what happened at
 * each stage. The server is started before any test, and the SDK is pointed at it through the
 * "adivery.endpoint" system property. The single test then passes through GDPR consent, network
 * configuration, banner and native loading, and both full-screen ads. The main looper is paused
 * while SDK work runs on real threads, so await keeps idling the looper and sleeping until a
 * condition holds. Full-screen ads are opened by building the activity whose intent the SDK
 * started. The ad bundle's part is played by calling the sandbox WebView's "Environment" interface
 * by reflection, and the video decoder's part by calling the VideoView's listeners by hand. After
 * the class, every request the server received is printed.
 */
package com.adivery.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.NetworkAdapter;
import com.adivery.sdk.R;
import com.adivery.sdk.plugins.unity.AdiveryUnity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the example host under Robolectric against the stand-in back end and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Shared by the whole class: started once in startBackend and stopped once in stopBackend.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0);
        // Endpoints reads this property every time it builds a url, so every request the SDK makes
        // from here on goes to this server; Endpoints adds a missing trailing slash.
        System.setProperty("adivery.endpoint", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        // Printed before stop so the run's complete request log appears in the output.
        for (BackendServer.Request request : backend.received()) {
            ExampleActivity.print("back end received: " + request);
        }
        backend.stop();
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper so posted work runs, checks the condition, then sleeps
        // 50 ms so background threads can progress. On timeout it returns false, so a caller that
        // ignores the result has simply waited up to ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        // setup() drives create, start and resume, so onCreate's configure, GDPR request and
        // preloads all start here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // The result is ignored: if no dialog appears within ten seconds, gdpr stays null and the
        // consent branch below is skipped.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // once the IP check has answered
        AlertDialog gdpr = ShadowAlertDialog.getLatestAlertDialog();
        ExampleActivity.print("gdpr dialog shown: " + (gdpr != null && gdpr.isShowing()));
        if (gdpr != null) {
            gdpr.findViewById(com.adivery.sdk.R.id.confirm_button).performClick();
            // A second request after the answer; a true result means a new dialog replaced the
            // answered one as the latest.
            AdiveryUnity.setUpGDPRDialog(activity);
            ExampleActivity.print("gdpr dialog answered; shown again: " + (ShadowAlertDialog.getLatestAlertDialog() != gdpr));
        }

        // The await result is ignored; the assertion below only requires at least one configured
        // network.
        await(() -> Adivery.getInstance().getNetworks().size() == 7); // the stand-in back end's seven networks
        StringBuilder names = new StringBuilder();
        for (NetworkAdapter network : Adivery.getInstance().getNetworks()) {
            names.append(' ').append(network.getNetworkName());
        }
        ExampleActivity.print("configured networks:" + names);
        assertFalse(Adivery.getInstance().getNetworks().isEmpty());

        activity.loadBannerAndNative();
        controller.windowFocusChanged(true);
        assertTrue(await(() -> activity.banner.getChildCount() == 1 && activity.nativeView.nativeAd != null));
        ExampleActivity.print("native bound: " + activity.nativeView.getHeadlineView().getText());
        activity.nativeView.getCallToActionView().performClick();
        // The impression counts after a second in view; the paused looper's clock is moved on with real time.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The path ends with the native placement id, so only that placement's impression
        // satisfies the wait.
        assertTrue(await(() -> backend.received().stream().anyMatch(r -> r.path().endsWith("demo-native/impression"))));

        // Full-screen ads: the host shows each once loaded. No JavaScript or video decoder runs here, so the run
        // plays the bundle's part through the sandbox's bridge and the player's part through the VideoView.
        assertTrue(await(() -> AdiveryUnity.isLoaded(ExampleActivity.INTERSTITIAL)));
        Activity sandbox = showAd(ExampleActivity.INTERSTITIAL);
        // getConfig returns a JSON string; its "events" object holds arrays of tracker urls under
        // "impression" and "click".
        JSONObject events = new JSONObject((String) bridge(sandbox, "getConfig")).getJSONObject("events");
        bridge(sandbox, "onAdShown");
        // The cast to Object passes the String[] as one argument; without it Java would spread the
        // array as the varargs themselves.
        bridge(sandbox, "callTrackers", (Object) urls(events.getJSONArray("impression")));
        bridge(sandbox, "onAdClicked");
        bridge(sandbox, "callTrackers", (Object) urls(events.getJSONArray("click")));
        bridge(sandbox, "openLandingUrl");
        bridge(sandbox, "onAdClosed");
        // The close call through the bridge must finish the sandbox activity.
        assertTrue(sandbox.isFinishing());

        // Eleven seconds on the looper clock is one second past the throttle, so the rewarded ad
        // can be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the SDK's 10 s show throttle
        assertTrue(await(() -> AdiveryUnity.isLoaded(ExampleActivity.REWARDED)));
        Activity video = showAd(ExampleActivity.REWARDED);
        VideoView player = video.findViewById(R.id.adivery_video_player);
        // Registers a 20,000 ms clip for the player's path so the shadow MediaPlayer can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(player).getVideoPath()), new ShadowMediaPlayer.MediaInfo(20_000, 0));
        shadowOf(player).setDuration(20_000);
        // A separately prepared player is handed to the VideoView's own onPrepared listener,
        // standing in for the decoding the VideoView would do.
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(shadowOf(player).getVideoPath());
        mp.prepare();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        // Seeks at 1000, 7000, 13000 and 19000 ms, four positions across the clip, each followed
        // by 600 ms of looper time so progress work posted on the main thread runs.
        for (int ms = 1000; ms <= 19_000; ms += 6000) {
            player.seekTo(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        video.findViewById(R.id.adivery_video_action_button).performClick();
        // Seeking to the full 20,000 ms before onCompletion makes the reported position match the
        // end of the clip.
        player.seekTo(20_000);
        shadowOf(player).getOnCompletionListener().onCompletion(mp);
        assertTrue(video.isFinishing());
        // The condition never holds, so this always waits the full ten seconds, letting late
        // tracker requests reach the server before stopBackend prints its log.
        await(() -> false);
    }

    /** Shows a placement and opens the activity it starts. */
    private static Activity showAd(String placementId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The empty body just drains the queue, so the intent read below is the one this show
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what earlier ads opened (landing pages)
        }
        AdiveryUnity.showAd(placementId);
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Builds whichever activity class the intent names, with that intent, and brings it
        // through setup so it shows the ad.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Calls the sandbox's JavaScript bridge as the ad's bundle would. */
    private static Object bridge(Activity activity, String method, Object... args) throws Exception {
        // Takes the content view's first child as the sandbox WebView; any other first child fails
        // this cast.
        WebView sandbox = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(sandbox).getJavascriptInterface("Environment");
        // Calls the first public method with a matching name, whatever its parameters; an unknown
        // name ends in NoSuchMethodException.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Copies the tracker urls into the String[] that callTrackers receives.
     */
    private static String[] urls(JSONArray array) throws Exception {
        String[] urls = new String[array.length()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = array.getString(i);
        }
        return urls;
    }
}
