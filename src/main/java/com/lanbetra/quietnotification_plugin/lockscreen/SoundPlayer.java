/*
 * Plays a raw sound resource through one MediaPlayer held by a lazily created, process-wide
 * instance. A request is ignored while a sound is still playing; otherwise the old player is
 * released, and a new one is created, prepared and started.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;
import android.util.Log;

import util.java.lang.ThreadUtil;

public class SoundPlayer {
    public static final String TAG = SoundPlayer.class.getSimpleName();
    private static SoundPlayer sInstance;
    private Context mContext;
    private MediaPlayer mMediaPlayer;

    private SoundPlayer(Context context) {
        mContext = context;
    }

    /**
     * Only the first caller's context is kept; later calls ignore their argument and reuse it.
     */
    public static SoundPlayer get(Context context) {
        if (sInstance == null) {
            sInstance = new SoundPlayer(context);
        }
        return sInstance;
    }


    public void play(@RawRes int rawRes) {
        Log.i(TAG, "SOUND::play " + ThreadUtil.isMainThread());

        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = MediaPlayer.create(getContext(), rawRes);
            try {
                // Any exception from prepare is discarded, and start runs regardless.
                mMediaPlayer.prepare();
            } catch (Exception e) {
            }

            mMediaPlayer.start();
        }
    }

    private Context getContext() {
        return mContext;
    }
}
