/*
 * Follows a plus tap on a simple Steps widget through to SpeechService. The tap asks for the
 * service, and run either builds and starts it with Robolectric or hands the new intent to a
 * controller that is already running. Each test then checks one feedback option read from item 0's
 * settings. Location tests grant a permission first and feed fixes through the LocationManager
 * shadow.
 */
package io.github.lorsator.p02multicounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The feedback after a plus tap on a simple widget, with the option set in item 0. The system's
 * part, starting the service that the tap asked for, is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    private AppHost host;
    private int simple;
    /**
     * Grows by one with each start, so every startCommand gets a new start id, as the system would
     * give.
     */
    private int startId;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Seeds the given settings and pins a simple widget on Steps (key 4), so each tap counts it up
     * by 1000 from 3000.
     */
    private void placeWith(String rootSettings) {
        host.seed(rootSettings);
        simple = host.pin("4", "item", SimpleCounterWidget.class);
    }

    /**
     * Builds the three option fields as JSON text for seed; callers append further fields after a
     * comma.
     */
    private static String options(boolean vibration, boolean sound, boolean tts) {
        return "\"Vibration_ValidKey\":" + vibration + ",\"ClickSound_ValidKey\":" + sound + ",\"TTS_ValidKey\":" + tts;
    }

    /**
     * Returns the service intent that the tap started, or null when the tap asked for none.
     */
    private Intent tapPlus() {
        host.tap(simple, R.id.counter_volume_s);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Starts the service that a plus tap asked for, or hands the tap to the running one. */
    private ServiceController<SpeechService> run(ServiceController<SpeechService> running) {
        // Each call taps once, so a second run on the same service also counts once more.
        Intent intent = tapPlus();
        // A running controller keeps its service instance and only receives the new intent;
        // otherwise a new service is built and created.
        ServiceController<SpeechService> service = running != null ? running.withIntent(intent)
                : Robolectric.buildService(SpeechService.class, intent).create();
        service.startCommand(0, ++startId);
        // Lets work posted by onStartCommand run before the test inspects the service.
        AppHost.idle();
        return service;
    }

    @Test
    public void vibrationOption() {
        placeWith(options(true, false, false));
        ServiceController<SpeechService> service = run(null);

        Vibrator vibrator = (Vibrator) host.context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration lasts 100 ms, and the service stops itself afterwards.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void clickSoundOption() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Gives every data source an 80 ms length so the shadow player can be prepared and
        // started; the create listener collects each player made.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(80, 0));
        placeWith(options(false, true, false));
        run(null);

        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /** What the service speaks once the speech engine reports that it is ready. */
    private static String spoken() {
        ShadowTextToSpeech textToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports a successful engine start to the listener the service registered; only then is
        // the text spoken.
        textToSpeech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return textToSpeech.getLastSpokenText();
    }

    @Test
    public void speechOfTheCountWithAndWithoutTheLabel() {
        placeWith(options(false, false, true));
        run(null);
        // Without the label, only the count 4 is spoken.
        assertEquals("4", spoken());

        // Item 0's settings are synced with labelSpeech on, so the next count, 5, is spoken after
        // the item name.
        String withLabel = AppHost.tree(options(false, false, true) + ",\"labelSpeech\":true").get("ListItem_0");
        host.call("syncListToWidget", List.of(withLabel));
        run(null);
        assertEquals("Steps 5", spoken());
    }

    @Test
    public void withLocationEachCountAfterAFixIsAddedToTheHistory() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        placeWith(options(false, false, false) + ",\"locationCount\":true");
        ServiceController<SpeechService> service = run(null);
        // With no fix yet, the first count writes no history.
        assertNull(GsonJson2Java.getPrefString_obsolete(host.context, "history_4"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        shadowOf((LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle();
        // The fix arrives while the first service is still running, and the second tap goes to
        // that same service.
        run(service);

        History_Data history = GsonJson2Java.history_json_yomikomi(
                GsonJson2Java.getPrefString_obsolete(host.context, "history_4"));
        // One history entry holds the count 5000 with the fix's coordinates, and the service has
        // not stopped itself.
        assertEquals(5000L, (long) history.lastValue);
        assertEquals(1, history.countDetails.size());
        Count_Detail detail = GsonJson2Java.countdetail_json_yomikomi(history.countDetails.get(0));
        assertEquals(5000L, (long) detail.countValue);
        assertEquals(35.68, detail.latitude, 1e-9);
        assertEquals(139.76, detail.longitude, 1e-9);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withOnlyCoarseLocationTheNetworkIsAskedUntilTheServiceEnds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        placeWith(options(false, false, false) + ",\"locationCount\":true");
        ServiceController<SpeechService> service = run(null);

        ShadowLocationManager locationManager = shadowOf((LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE));
        // With coarse permission only, the service listens to the network provider alone.
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        service.destroy();
        // Destroying the service removes every location listener.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withEveryOptionOffNoServiceStarts() {
        placeWith(AppHost.NO_OPTIONS);
        // With all options off, the tap asks for no service at all.
        assertNull(tapPlus());
    }

    @Test
    public void aResetWithClearDetailedByResetRemovesTheHistory() {
        placeWith(AppHost.NO_OPTIONS + ",\"clearDetailedByReset\":true");
        // A stored history for Steps, which the reset below is expected to remove.
        host.store(Map.of("history_4", "{\"countDetails\":[]}"));

        host.tap(simple, R.id.refresh_icon_s);

        assertNull(GsonJson2Java.getPrefString_obsolete(host.context, "history_4"));
    }
}
