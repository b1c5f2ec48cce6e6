/*
 * Decides after a count action whether SpeechService has any work to do, then starts it with the
 * label, the formatted value and the item key. The flags and master record sit in static fields
 * that every call overwrites.
 */
package io.github.lorsator.p02multicounter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class OptionalFunctions {
    static boolean vibFlag, soundFlag, ttsFlag, labelSpeechFlag, locationFlag;
    static List_Item_Data m_master;
    static void actionExecution (String word_label, String word, Context context, List_Item_Data master, String primary_key) {
        m_master = master;

        // These three flags unbox directly and throw on null, unlike labelSpeech and
        // locationCount, which default to false.
        vibFlag = m_master.vibrationValidKey;
        soundFlag = m_master.clickSoundValidKey;
        ttsFlag = m_master.ttsValidKey;

        if(m_master.labelSpeech==null) {
            labelSpeechFlag = false;
        }else {
            labelSpeechFlag = m_master.labelSpeech;
        }

        if(m_master.locationCount==null) {
            locationFlag = false;
        }else {
            locationFlag = m_master.locationCount;
        }
        // The service is skipped only when all five features are off.
        if (!ttsFlag && !soundFlag
            && !vibFlag && !labelSpeechFlag && !locationFlag) {
            return;
        }
        Intent serviceIntent = new Intent(context, SpeechService.class);
        serviceIntent.putExtra("word_label", word_label);
        serviceIntent.putExtra("word", DecimalFormatter.decimalFormatText(word));
        serviceIntent.putExtra("primary_key", primary_key);
        // From API 26 a foreground start is used, so the service must call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

    }
}
