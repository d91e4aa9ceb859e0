package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single shared holder for organization values in the "OrgData" file. Each getInstance call
 * rebinds it to the given context's preferences. Writes use commit, which blocks until the value
 * is written.
 */
public class OrgPrefs {

    private static OrgPrefs instance;

    private SharedPreferences prefs;

    private OrgPrefs() {
    }

    public static OrgPrefs getInstance(Context context) {

        if (instance == null) {
            instance = new OrgPrefs();
        }

        instance.prefs = context.getSharedPreferences("OrgData", Context.MODE_PRIVATE);
        return instance;
    }

    // get current Org code from prefs
    public String getOrgCode() {

        String orgCode = null;
        try {
            // A non-string value under "OrgCode" throws ClassCastException. The key is then
            // removed and null returned, so later reads get null without throwing.
            orgCode = prefs.getString("OrgCode", null);
        } catch (ClassCastException e) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("OrgCode");
            editor.commit();
        }

        return orgCode;
    }

    // set current Org code to prefs
    public void setOrgCode(String orgCode) {

        prefs.edit().putString("OrgCode", orgCode).commit();
    }

    // get current Org name from prefs
    public String getOrgName() {

        return prefs.getString("OrgName", null);
    }

    // set current Org name to prefs
    public void setOrgName(String orgName) {

        prefs.edit().putString("OrgName", orgName).commit();
    }

    // get current Org Url from prefs
    public String getOrgUrl() {

        return prefs.getString("OrgUrl", null);
    }

    // set current Org Url to prefs
    public void setOrgUrl(String orgUrl) {

        prefs.edit().putString("OrgUrl", orgUrl).commit();
    }

    // get current Org EName from prefs
    public String getOrgEName() {

        return prefs.getString("OrgEName", null);
    }

    // set current Org EName to prefs
    public void setOrgEName(String orgEName) {

        prefs.edit().putString("OrgEName", orgEName).commit();
    }

    public String getKakaoContactsUrl() {

        return prefs.getString("UseKakaoContactsUrl", null);
    }

    public void setKakaoContactsUrl(String useKakaoContactsUrl) {

        prefs.edit().putString("UseKakaoContactsUrl", useKakaoContactsUrl).commit();
    }

    public void setHomeUrl(String homeUrl) {

        prefs.edit().putString("HomeUrl", homeUrl).commit();
    }

    /**
     * Removes every key in "OrgData", including OrgUrl, which requests are built from.
     */
    public void clear() {

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
