/*
 * Plays short one-shot haptic pulses through the system vibrator, each a single-step waveform with
 * its own duration and amplitude. Button and switch handlers forward to the tap and click pulses.
 * Each pulse looks up the vibrator from the application context and does nothing when no Vibrator
 * is returned.
 */
package app.hl.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import kotlin.jvm.internal.Intrinsics;

public abstract class AppLaunchHelper {
    // Feed buttons (like, share, fit/fill) give a light tap; settings switches give a click.
    public static final void onButtonClick(Context context) {
        vibrateTap(context);
    }

    public static final void onSwitchClick(Context context) {
        vibrateClick(context);
    }

    public static final void vibrateTap(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Tap pulse is one 15 ms step at amplitude 50 of 255. Repeat index -1 plays the waveform
        // once without looping.
        long[] timings = new long[] { 15L };
        int[] amplitudes = new int[] { 50 };
        Object systemService = context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The instanceof test also fails on a null service, so devices without a vibrator skip the
        // pulse quietly.
        if (systemService instanceof Vibrator) {
            ((Vibrator)systemService).vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        }
    }

    public static final void vibrateClick(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Click pulse is shorter but much stronger, 5 ms at amplitude 200, for a crisp tick rather
        // than a buzz.
        long[] timings = new long[] { 5L };
        int[] amplitudes = new int[] { 200 };
        Object systemService = context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (systemService instanceof Vibrator) {
            ((Vibrator)systemService).vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        }
    }

    public static final void vibrateSoft(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Soft pulse is the longest and weakest, 60 ms at amplitude 25.
        long[] timings = new long[] { 60L };
        int[] amplitudes = new int[] { 25 };
        Object systemService = context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (systemService instanceof Vibrator) {
            ((Vibrator)systemService).vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        }
    }
}
