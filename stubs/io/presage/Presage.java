// Stand-in for the Presage/Ogury ad SDK (io.presage); no ad network here, ads are local placeholders.
package io.presage;

import android.content.Context;

public class Presage {
    private static final Presage INSTANCE = new Presage();

    private volatile boolean started;

    private Presage() {
    }

    public static Presage getInstance() {
        return INSTANCE;
    }

    /** Only marks the SDK started; the key is not used and nothing is contacted. */
    public void start(String apiKey, Context context) {
        this.started = true;
    }

    public boolean isStarted() {
        return started;
    }
}
