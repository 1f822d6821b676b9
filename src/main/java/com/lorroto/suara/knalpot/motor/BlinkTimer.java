package com.lorroto.suara.knalpot.motor;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second from start until stop. */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable chain = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.tick.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** A timer already running keeps its one chain of ticks. */
    public void start() {
        this.handler.removeCallbacks(this.chain);
        this.handler.postDelayed(this.chain, INTERVAL_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.chain);
    }
}
