package io.github.lorsator.p02multicounter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's launcher, as a real one: a placed widget has a size until it is resized, and the
 * extras (the preview) of the last pin request are kept for the tests.
 */
@Implements(AppWidgetManager.class)
public class Launcher extends ShadowAppWidgetManager {
    /**
     * This is overwritten by every pin request and is static, so tests read it right after their
     * own pin.
     */
    static Bundle lastPinExtras;

    @Implementation
    @Override
    protected boolean requestPinAppWidget(ComponentName provider, Bundle extras, PendingIntent callback) {
        lastPinExtras = extras;
        // The base shadow still handles the request, so the pin callback runs as before.
        return super.requestPinAppWidget(provider, extras, callback);
    }

    @Implementation
    @Override
    protected Bundle getAppWidgetOptions(int appWidgetId) {
        Bundle options = super.getAppWidgetOptions(appWidgetId);
        // A placed widget that was never resized gets 180 wide and 110 high. A resize sets
        // MIN_WIDTH, so its own values then stand.
        if (!options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        }
        return options;
    }
}
