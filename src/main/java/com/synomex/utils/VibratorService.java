/*
 * Wraps the system Vibrator in a lazily created, process-wide singleton and maps four integer
 * vibration types to fixed durations or one pattern. getInstance keeps the service obtained from
 * the first Context it receives and ignores later ones. vibrate does nothing when no vibrator is
 * available or the type is unknown.
 */
package com.synomex.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorService {

    static VibratorService vibratorService = null;
    /**
     * Durations in milliseconds, passed to Vibrator.vibrate(long).
     */
    private static final long NORMAL = 100;
    private static final long SHORT = 300;
    private static final long LONG = 1000;
    public static final int VIBRATE_NORMAL = 0;
    public static final int VIBRATE_SHORT = 1;
    public static final int VIBRATE_LONG = 2;
    public static final int VIBRATE_SHORT_PLUS_SHORT = 3;

    Vibrator mVibrator = null;

    private VibratorService(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized VibratorService getInstance(Context context) {
        if (vibratorService == null) {
            vibratorService = new VibratorService(context);
        }

        return vibratorService;
    }

    private void vibrateShortPlusShort(){
        // The pattern alternates off and on times in milliseconds: no delay, 300 on, 200 off, 300
        // on, then 500 off. The -1 repeat index plays it once.
        long[] pattern = {0, 300, 200, 300, 500};
        mVibrator.vibrate(pattern, -1);

    }

    public void vibrate(int vibratorType) {
        if (mVibrator != null && mVibrator.hasVibrator()) {
            switch (vibratorType) {
                case VIBRATE_NORMAL:
                    mVibrator.vibrate(NORMAL);
                    break;
                case VIBRATE_SHORT:
                    mVibrator.vibrate(SHORT);
                    break;
                case VIBRATE_LONG:
                    mVibrator.vibrate(LONG);
                    break;
                case VIBRATE_SHORT_PLUS_SHORT:
                    vibrateShortPlusShort();
                    break;
                default:
                    break;
            }
        }
    }
}
