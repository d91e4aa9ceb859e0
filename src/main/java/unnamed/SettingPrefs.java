/*
 * Singleton over the "Setting" shared preferences that holds the terms-agreement flag and the last
 * Bluetooth state, plus a lookup of the device's Android id. Each getInstance call rebinds the one
 * instance to the caller's context, so getAndroidId uses the most recent context.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class SettingPrefs {

    private static SettingPrefs instance;

    private Context context;
    private SharedPreferences prefs;

    private SettingPrefs() {
    }

    public static SettingPrefs getInstance(Context context) {

        if (instance == null) {
            instance = new SettingPrefs();
        }

        instance.context = context;
        instance.prefs = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        return instance;
    }

    public boolean isTermsAgreed() {

        return prefs.getBoolean("TermsAgreeState", false);
    }

    public void setTermsAgreed(boolean state) {

        prefs.edit().putBoolean("TermsAgreeState", state).apply();
    }

    /**
     * Returns null when the lookup throws a RuntimeException; the error is logged and not
     * rethrown.
     */
    public String getAndroidId() {

        String androidId = null;
        try {
            ContentResolver cr = context.getContentResolver();
            androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            Logger.log("failed to access android_id");
        }

        return androidId;
    }

    public boolean isLastBluetoothOn() {

        return prefs.getBoolean("LastBluetoothState", false);
    }

    public void setLastBluetoothOn(boolean lastState) {

        prefs.edit().putBoolean("LastBluetoothState", lastState).apply();
    }

    /**
     * Removes every key, including the terms flag; apply writes to disk asynchronously.
     */
    public void clear() {

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }


}
