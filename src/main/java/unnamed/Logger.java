package unnamed;

import android.util.Log;

/**
 * The app's log output, under one tag. A null message is logged as "null".
 */
public class Logger {

    private static final String TAG = "UCheckPlus";

    private Logger() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
