package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Single shared holder for login and student data in the "UserData" file. Writes use apply, so
 * they reach disk asynchronously. Only the token accessors are synchronized.
 */
public class UserPrefs {

    private static UserPrefs instance;

    private SharedPreferences prefs;

    private UserPrefs() {
    }

    public static UserPrefs getInstance(Context context) {

        if (instance == null) {
            instance = new UserPrefs();
        }

        instance.prefs = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        return instance;
    }

    // get login token from prefs
    public synchronized String getToken() {

        return prefs.getString("Token", null);
    }

    // set login token to prefs
    public synchronized void setToken(String token) {

        prefs.edit().putString("Token", token).apply();
    }

    // get User ID from prefs
    public String getUserId() {

        return prefs.getString("UserID", null);
    }

    // set User ID to prefs
    public void setUserId(String userId) {

        prefs.edit().putString("UserID", userId).apply();
    }

    public String getStudentNumber() {

        return prefs.getString("SNumber", null);
    }

    public void setStudentNumber(String sNumber) {

        prefs.edit().putString("SNumber", sNumber).apply();
    }

    // get Student name from prefs
    public String getStudentName() {

        return prefs.getString("StudentName", null);
    }

    // set Student name to prefs
    public void setStudentName(String studentName) {

        prefs.edit().putString("StudentName", studentName).apply();
    }

    // get gcm token
    public String getServerGcmToken() {

        // The token the server last accepted; PushRequester stores it on result 1.
        return prefs.getString("ServerSavedGCDRegistrationToken", null);
    }

    // set gcm token
    public void setServerGcmToken(String token) {

        prefs.edit().putString("ServerSavedGCDRegistrationToken", token).apply();
    }

    // get user bitmap as Base64 string
    public String getUserBitmapBase64() {

        return prefs.getString("UserBitmapBase64", null);
    }

    // set user bitmap as Base64 string
    public void setUserBitmapBase64(String bitmapByteArrayBase64) {

        prefs.edit().putString("UserBitmapBase64", bitmapByteArrayBase64).apply();
    }

    // set student department code
    public void setUserDeptCd(String deptCd) {

        prefs.edit().putString("UserDeptCd", deptCd).apply();
    }

    // get student department name
    public String getUserDeptNm() {

        return prefs.getString("UserDeptNm", null);
    }

    // set student department name
    public void setUserDeptNm(String deptNm) {

        prefs.edit().putString("UserDeptNm", deptNm).apply();
    }

    // get lecture number
    public String getLectureNo() {

        return prefs.getString("LectureNo", null);
    }

    // set lecture number
    public void setLectureNo(String lectureNo) {

        prefs.edit().putString("LectureNo", lectureNo).apply();
    }

    // append notifyNo to the ';'-separated list unless the list already contains it
    public void addNoMoreGlobalNotifyNo(String notifyNo) {

        String originalString = getNoMoreGlobalNotifyNo();
        // Example: an empty list plus "5" gives "5", then "7" gives "5;7". Adding "7" again leaves
        // "5;7".
        String newString = "";

        if (!TextUtils.isEmpty(originalString)) {
            if (Arrays.asList(originalString.split(";")).contains(notifyNo)) {
                newString = originalString;
            } else {
                newString = originalString + ";" + notifyNo;
            }
        } else {
            newString = notifyNo;
        }

        prefs.edit().putString("NoMoreGlobalNotifyNo", newString).apply();
    }

    public String getNoMoreGlobalNotifyNo() {
        // Defaults to "" rather than null, so a first read needs no null check.
        return prefs.getString("NoMoreGlobalNotifyNo", "");
    }

    /**
     * Removes every key in "UserData", including the login token and the server-saved push token.
     */
    public void clear() {

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

}
