/*
 * Carries out the feedback that a widget count asks for. Each start enters the foreground, then,
 * as OptionalFunctions' static flags allow, vibrates, plays a sound, records the location in the
 * item's stored history and builds the text to speak. TextToSpeech starts up asynchronously: the
 * first start creates the engine and keeps the text in pendingText, and onInit speaks it. The
 * start id travels as the utterance id, so onDone or onError can stop the service for that start
 * through stopWhenDone. The LocationFunction is kept for later starts and is stopped only in
 * onDestroy.
 */
package io.github.lorsator.p02multicounter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The feedback after a widget count, as OptionalFunctions' flags ask for it: vibration, the click
 * sound, speech of the count (and of the item's name) and the location record in the item's
 * history. It runs in the foreground and stops when a count's work is done, unless location is
 * on: then it keeps its LocationFunction listening for the next counts.
 */
public class SpeechService extends Service implements TextToSpeech.OnInitListener {
    /**
     * One channel and one notification id are used for every start, so repeated starts reuse the
     * same notification.
     */
    private static final String CHANNEL_ID = "ActionForWidget";
    private static final int NOTIFICATION_ID = 1;

    private TextToSpeech textToSpeech;
    private boolean ttsReady;
    /**
     * Only the latest text and start id are kept; a count that arrives before the engine is ready
     * replaces the earlier one.
     */
    private String pendingText;
    private int pendingStartId;
    private LocationFunction locationFunction;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground before any of the feedback work.
        startForeground(NOTIFICATION_ID, buildNotification());

        if (OptionalFunctions.vibFlag) {
            vibrate();
        }
        if (OptionalFunctions.soundFlag) {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.oto);
            // create returns null when the sound cannot be prepared; otherwise the player is
            // released once playback completes.
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
        }
        if (OptionalFunctions.locationFlag) {
            // Created once and kept across starts, so location keeps listening between counts.
            if (locationFunction == null) {
                locationFunction = new LocationFunction(this);
            }
            recordLocation(intent.getStringExtra("primary_key"));
        }

        //ラベル名を読み上げてから、カウントを読み上げる
        String text = (OptionalFunctions.labelSpeechFlag ? intent.getStringExtra("word_label") + " " : "")
                + (OptionalFunctions.ttsFlag ? intent.getStringExtra("word") : "");
        // With both speech flags off the text is empty, and the start is finished at once. With
        // only the label flag on, "Water " is non-empty and only the name is spoken.
        if (text.trim().isEmpty()) {
            stopWhenDone(startId);
        } else {
            speak(text, startId);
        }
        // The service is not restarted if the system kills it.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // From Android O, a notification needs a channel, which is created here with low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.ActionForWidget), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.vib_icon)
                .setContentTitle(getString(R.string.ActionForWidget))
                .build();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 100 ms one-shot vibration; older versions use the duration-only call.
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }

    /**
     * Adds the count and the latest fix to the item's history, stored as the Dart side stores it
     * under flutter.history_<primaryKey>. Nothing is added while LocationFunction has no fix.
     */
    private void recordLocation(String primaryKey) {
        List_Item_Data item = WidgetDataManager.getItem(primaryKey);
        // A count made while there is no fix, or whose item is not in the map, leaves no record
        // and is not kept for later.
        if (locationFunction.m_location == null || item == null) {
            return;
        }
        // Millisecond timestamps, formatted with Locale.US so the digits do not depend on the
        // device's locale.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());

        Count_Detail countDetail = new Count_Detail();
        countDetail.countTime = now;
        // The item's count as it stands in the map at this moment.
        countDetail.countValue = item.countValue;
        countDetail.latitude = locationFunction.m_location.getLatitude();
        countDetail.longitude = locationFunction.m_location.getLongitude();

        String historyJson = GsonJson2Java.getPrefString_obsolete(this, "history_" + primaryKey);
        // A missing or unreadable history is replaced by a new one that starts at this count.
        History_Data history = historyJson == null ? null : GsonJson2Java.history_json_yomikomi(historyJson);
        if (history == null) {
            history = new History_Data();
            history.startTime = now;
        }
        if (history.countDetails == null) {
            history.countDetails = new ArrayList<>();
        }
        history.countDetails.add(GsonJson2Java.to_countdetail_json(countDetail));
        history.lastValue = item.countValue;
        history.lastChangeTime = now;
        // The history is written back under the same key it was read from.
        GsonJson2Java.saveString_obsolete(this, "history_" + primaryKey, GsonJson2Java.to_history_json(history));
    }

    /** Speaks now, or once TextToSpeech is ready; the utterance id is the count's start id. */
    private void speak(String text, int startId) {
        pendingText = text;
        pendingStartId = startId;
        // The first call creates the engine, and onInit then speaks. Once the engine is ready, the
        // text is spoken at once; before that, only the pending text is updated.
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(this, this);
        } else if (ttsReady) {
            speakPending();
        }
    }

    private void speakPending() {
        // QUEUE_FLUSH cuts off any speech still playing. The start id serves as the utterance id.
        textToSpeech.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(pendingStartId));
    }

    @Override
    public void onInit(int status) {
        // A failed start-up ends the pending start instead of speaking.
        ttsReady = status == TextToSpeech.SUCCESS;
        if (!ttsReady) {
            stopWhenDone(pendingStartId);
            return;
        }
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // The start id is recovered from the utterance id set in speakPending.
                stopWhenDone(Integer.parseInt(utteranceId));
            }

            @Override
            public void onError(String utteranceId) {
                stopWhenDone(Integer.parseInt(utteranceId));
            }
        });
        speakPending();
    }

    /** Stops the service once its latest count is done, unless location is on. */
    private void stopWhenDone(int startId) {
        if (!OptionalFunctions.locationFlag) {
            // stopSelf(startId) stops the service only if startId is the latest start, so an older
            // utterance that finishes after a newer count leaves the service running.
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            // Frees the speech engine.
            textToSpeech.shutdown();
        }
        if (locationFunction != null) {
            locationFunction.locationStop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service offers no binding.
        return null;
    }
}
