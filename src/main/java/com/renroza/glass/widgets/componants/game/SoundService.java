package com.renroza.glass.widgets.componants.game;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;

/**
 * Plays TruthAndDareWidget's spin sound ("ACTION_PLAY_SPIN_SOUND"): a tone made by the device's
 * tone generator for the 4 seconds the bottle turns. Stopped when the last widget goes.
 */
public class SoundService extends Service {
    private ToneGenerator tone;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "ACTION_PLAY_SPIN_SOUND".equals(intent.getAction())) {
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            tone.startTone(ToneGenerator.TONE_CDMA_PIP, 4000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (tone != null) {
            tone.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
