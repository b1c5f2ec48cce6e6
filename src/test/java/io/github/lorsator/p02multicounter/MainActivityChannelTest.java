/*
 * Calls each method of MainActivity's channel through AppHost.call, the way the Dart side would.
 * Each test checks the reply value or error code, together with its effect on the stored pairs,
 * the item map, the two preference stores and the drawn widgets. pair reads the stored key for a
 * widget id, and flutterPrefs opens the store that the Flutter side uses. Most tests pin widgets
 * first, so the method has pairs and items to act on.
 */
package io.github.lorsator.p02multicounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/** Each method of MainActivity's channel, called as the Dart side calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private SharedPreferences flutterPrefs() {
        return host.context.getSharedPreferences("FlutterSharedPreferences", 0);
    }

    private String pair(int widgetId) {
        return GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(host.context, widgetId);
    }

    /**
     * Only key downs are sent, volume up as "1" and volume down as "2". The key-up, and the press
     * after switching off, add nothing.
     */
    @Test
    public void hardwareKeySendsVolumeKeysToTheEventsChannelOnlyWhileOn() {
        List<Object> events = host.messenger.listen("events");
        host.call("hardware_key", true);
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        host.call("hardware_key", false);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(Arrays.asList("1", "2"), events);
    }

    @Test
    public void apiLevelIsFalseFromApi26() {
        // Answers false at the SDK level these tests run with.
        assertEquals(false, host.call("api_level", null).value);
    }

    @Test
    public void buildManufacturerIsTrueOnlyForAmazon() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals(true, host.call("buildMANUFACTURER", null).value);
        ShadowBuild.setManufacturer("Google");
        assertEquals(false, host.call("buildMANUFACTURER", null).value);
    }

    @Test
    public void syncListToWidgetUpdatesTheMapAndRedrawsTheWidgets() {
        host.seed(AppHost.NO_OPTIONS);
        int simple = host.pin("4", "item", SimpleCounterWidget.class);

        // Syncing new JSON for item 4 at 7000 replaces it in the map and redraws its widget to
        // show 7.
        assertEquals("ok", host.call("syncListToWidget", List.of(AppHost.item("4", "0", "Steps", 7000))).value);

        assertEquals(7000L, (long) WidgetDataManager.getItem("4").countValue);
        assertEquals("7", host.text(simple, R.id.counter_volume_s));
    }

    @Test
    public void syncFromWidgetListReportsTheItemsAfterAWidgetCountOnce() {
        host.seed(AppHost.NO_OPTIONS);
        int simple = host.pin("4", "item", SimpleCounterWidget.class);
        // One plus tap takes Steps from 3000 to 4000.
        host.tap(simple, R.id.counter_volume_s);

        List<?> items = (List<?>) host.call("syncFromWidgetList", null).value;
        // The reply is a list of item JSON strings, here with Steps at 4000. A second call right
        // after is still answered, but with null.
        assertTrue(items.stream().anyMatch(json -> ((String) json).contains("\"CountValue\": 4000")));
        BinaryMessenger.Reply again = host.call("syncFromWidgetList", null);
        assertTrue(again.answered);
        assertNull(again.value);
    }

    @Test
    public void dateNotFoundMarksEveryPairAndTheWidgetsShowNoData() {
        // With no widget paired, dateNotFound answers false.
        assertEquals(false, host.call("dateNotFound", null).value);

        host.seed(AppHost.NO_OPTIONS);
        int simple = host.pin("4", "item", SimpleCounterWidget.class);
        int button = host.pin("2", "group_item", ButtonCounterWidget.class);
        assertEquals(true, host.call("dateNotFound", null).value);

        // Each pair gets "Non" appended to its key, and both widgets switch to their no-data
        // views.
        assertEquals("4Non", pair(simple));
        assertEquals("2Non", pair(button));
        assertTrue(host.shown(simple, R.id.non_s));
        assertFalse(host.shown(simple, R.id.simple_widget));
        assertTrue(host.shown(button, R.id.non_b));
    }

    @Test
    public void clearSharedPrefsEmptiesBothStores() {
        host.seed(AppHost.NO_OPTIONS);
        host.pin("4", "item", SimpleCounterWidget.class);

        assertEquals("OK", host.call("clearSharedPrefs", null).value);

        assertTrue(flutterPrefs().getAll().isEmpty());
        assertTrue(host.context.getSharedPreferences(GsonJson2Java.PREFS_NAME, 0).getAll().isEmpty());
    }

    @Test
    public void deletedItemMarksTheWidgetsOfThatKeyAndDropsItFromTheMap() {
        host.seed(AppHost.NO_OPTIONS);
        int deleted = host.pin("4", "item", SimpleCounterWidget.class);
        int kept = host.pin("2", "group_item", ButtonCounterWidget.class);
        host.store(Map.of("ListItem_41", AppHost.item("41", "0", "Laps", 1000)));
        int keptWithLongerKey = host.pin("41", "item", SimpleCounterWidget.class);
        int unpaired = host.launcher.createWidget(SimpleCounterWidget.class, R.layout.simple_counter_widget);

        // Only the pair equal to "4" is marked. The "41" pair is kept although it starts with 4,
        // and the widget without a pair stays without one.
        assertEquals("4_ok", host.call("Deleted_Item", "4").value);

        assertEquals("4Non", pair(deleted));
        assertEquals("2", pair(kept));
        assertEquals("41", pair(keptWithLongerKey));
        assertNull(pair(unpaired));
        assertNull(WidgetDataManager.getItem("4"));
        assertTrue(host.shown(deleted, R.id.non_s));
        // The kept button widget still shows Water's 2.
        assertEquals("2", host.text(kept, R.id.counter_volume_b));
    }

    @Test
    public void addAppWidgetPairsTheWidgetThroughThePinCallbackAndDrawsIt() {
        host.seed(AppHost.NO_OPTIONS);
        int simple = host.pin("4", "item", SimpleCounterWidget.class);

        // After the pin, the widget is paired with key 4 and drawn with Steps at 3000, shown as 3.
        assertEquals("4", pair(simple));
        assertEquals("Steps", host.text(simple, R.id.name_mini_s));
        assertEquals("3", host.text(simple, R.id.counter_volume_s));
    }

    @Test
    public void addAppWidgetPinsFromApi26() {
        host.seed(AppHost.NO_OPTIONS);
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 26 for one pin, then restores it in finally so that a failed assertion
        // cannot leave the level changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            assertEquals("4", pair(host.pin("4", "item", SimpleCounterWidget.class)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void afterARestartTheMapIsRebuiltFromThePlacedWidgetsPairs() {
        host.seed(AppHost.NO_OPTIONS);
        int button = host.pin("2", "group_item", ButtonCounterWidget.class);
        host.pin("4", "item", SimpleCounterWidget.class);
        // Deleting key 4 marks its pair with Non and a hide flag is saved; clearing the map then
        // plays an app restart.
        host.call("Deleted_Item", "4");
        GsonJson2Java.saveHideFlag(host.context, button, true);
        WidgetDataManager.clearAll();

        WidgetDataManager.initializeItemMap_new(host.context);

        // Rebuilding from the pairs brings back Water and its group Drinks, but not the marked key
        // 4.
        assertEquals("Water", WidgetDataManager.getItem("2").name);
        assertEquals("Drinks", WidgetDataManager.getItem("1").name);
        assertNull(WidgetDataManager.getItem("4"));
    }

    @Test
    public void addAppWidgetWithoutPinSupportToastsAndAnswersFalse() {
        // With pin requests unsupported, addAppWidget shows errorMessage0 in a toast and answers
        // false.
        host.launcher.setRequestPinAppWidgetSupported(false);
        host.seed(AppHost.NO_OPTIONS);

        assertEquals(false, host.call("addAppWidget", Arrays.asList("4", "item")).value);
        assertEquals(host.activity.getString(R.string.errorMessage0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultStartUpKeyAnswersTheKeyOfAWidgetOpenTapOnce() {
        host.seed(AppHost.NO_OPTIONS);
        int simple = host.pin("4", "item", SimpleCounterWidget.class);
        host.tap(simple, R.id.name_mini_s);

        // The key saved by the name tap is answered once; the next call answers an empty string.
        assertEquals("4,0", host.call("result_startUpKey", null).value);
        assertEquals("", host.call("result_startUpKey", null).value);
    }

    @Test
    public void nativePrefApplyStoresUnderTheFlutterPrefixOrAnswersUnavailable() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("jsonList", List.of("[\"2\"]"));
        arguments.put("keys", List.of("ListOrder_ListItem_9"));
        assertEquals(true, host.call("nativePrefApply", arguments).value);
        // The key is stored under the "flutter." prefix in the Flutter store.
        assertEquals("[\"2\"]", flutterPrefs().getString("flutter.ListOrder_ListItem_9", null));

        arguments.put("jsonList", null);
        // A null jsonList gives the UNAVAILABLE error code instead of a value.
        assertEquals("UNAVAILABLE", host.call("nativePrefApply", arguments).errorCode);
    }

    @Test
    public void migrateGiToPrimaryKeySchemaRewritesTheLegacyPairs() {
        // Three unpaired simple widgets get legacy pairs: one in comma form, one in comma form
        // with a Non suffix, and one without a comma.
        int[] ids = host.launcher.createWidgets(SimpleCounterWidget.class, R.layout.simple_counter_widget, 3);
        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(host.context, ids[0], "3,0");
        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(host.context, ids[1], "3,2Non");
        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(host.context, ids[2], "32");

        assertEquals("success_migrate", host.call("migrateGiToPrimaryKeySchema", null).value);

        // The comma forms are rewritten and the Non suffix is kept; the pair without a comma
        // becomes "Error".
        assertEquals("0-4", pair(ids[0]));
        assertEquals("0-4-2Non", pair(ids[1]));
        assertEquals("Error", pair(ids[2]));
    }
}
