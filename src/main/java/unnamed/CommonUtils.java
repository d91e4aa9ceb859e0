/*
 * Static helpers for an Android app. They open files and web pages in other apps, highlight text,
 * and format durations and beacon distances. They also map server codes, weekdays and states to
 * localized strings, and read iBeacon UUID, major and minor values from BLE scan records. None of
 * the methods keeps state between calls; each works from its arguments, the Context and build
 * constants. The three beacon parsers repeat the same prefix search and read fields relative to
 * where it stopped, and openFile relies on getMimeType to type the URI it shares.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {



    /**
     * Entries are compared in upper case, so their letter case here does not matter, and any model
     * name that contains an entry counts as a match.
     */
    public final static String[] UNSUPPORTED_MODELS = {"Nexus 5", "Nexus 5X", "NEXUS 7", "TG-L900S", "TG-L800S"};
    /**
     * 미지원 디바이스 모델인지 확인/Check whether the device model is in the unsupported list
     *
     * @return
     */
    public static boolean isUnsupportedDevice() {
        boolean result = false;
        for (int i = 0; i < UNSUPPORTED_MODELS.length; i++) {
            // The device model must contain the list entry: "LG Nexus 5" matches "Nexus 5", "5" matches none.
            if (Build.MODEL.toUpperCase().contains(UNSUPPORTED_MODELS[i].toUpperCase())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 다른 앱을 이용하여 특정 파일 열기/Open files
     *
     * @param file
     * @param context
     */
    public static void openFile(File file, Context context) {
        // Create URI

        Uri uri = null;
        // Up to Android 6.0 a plain file URI is passed. From Android 7.0, sharing a file URI with
        // another app throws FileUriExposedException, so a content URI is used instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.fromFile(file);
        } else {
            // The authority, package name plus ".fileprovider", must match a FileProvider declared
            // in the manifest; getUriForFile throws IllegalArgumentException for a file outside
            // that provider's configured paths.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(context,uri));
        // Without this flag the receiving app could not read the content URI handed out by
        // FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logDebug("Cannot open file e - " + e.getMessage());
        }
    }

    /**
     * 특정 부분만 컬러로 적용 / Colorizing substring
     *
     * @param tv
     * @param fulltext
     * @param subtext
     * @param color
     */
    public static void highlightText(TextView tv, String fulltext, String subtext, int color) {
       // Setting the text as SPANNABLE makes getText return a Spannable, which the cast below
       // needs.
       tv.setText(fulltext, TextView.BufferType.SPANNABLE);
        // An empty subtext, or one longer than the full text, leaves the text set but with no
        // color.
        if (!TextUtils.isEmpty(subtext) && subtext.length() <= fulltext.length()) {
           Spannable str = (Spannable) tv.getText();
            // The match count only bounds how many passes the loop below makes. The spans
            // themselves come from indexOf, not from this pattern.
            // Pattern.quote keeps characters such as '[' from being read as regex syntax.
            Matcher matcher = Pattern.compile("([" + Pattern.quote(subtext) + "G])").matcher(fulltext);
            int count = 0;
            while (matcher.find())
                count++;
            int start = 0;
            for (int s = 0; s < count; s++) {
                // Both strings are lower-cased so the search ignores case, and the found index is
                // used directly as the span position in the shown text.
                int start_index = fulltext.toLowerCase().indexOf(subtext.toLowerCase(),
                        start);
                // indexOf returns -1 once no further match exists, so surplus passes of the loop
                // add no span.
                if (start_index >= 0) {
                   str.setSpan(new ForegroundColorSpan(color), start_index,
                            start_index + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Searching resumes after the end of each match, so matches never overlap:
                    // "aaa" with subtext "aa" colors only the first two characters.
                    start = start_index + subtext.length();
                }

            }
        }
    }


    /**
     * Appends a fixed version name and code to a localized label, giving the label followed by
     * "1.1.7(18)". Unlike getVersionCode, it does not read the installed package.
     */
    public static String getAppVersionString(Context context){
        return new StringBuilder(context.getString(R.string.app_version)).append("1.1.7").append("(").append(18).append(")").toString();
    }

    public static int getVersionCode(Context context) {
        int ver = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ver = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails the error is logged and the method returns 0.
            Logger.log("name not found : " + e.getMessage());
        }
        return ver;
    }

    public static void clearAppData(Context context){

        // Each preference store is cleared through its singleton; then icon.png in the internal
        // files directory is deleted if it exists.
        SettingPrefs.getInstance(context).clear();
        OrgPrefs.getInstance(context).clear();
        UserPrefs.getInstance(context).clear();

        File file = new File(context.getFilesDir() + "/" + "icon.png");
        if (file.exists()) {
            file.delete();
        }


    }


    /**
     * 인터넷 브라우저를 띄어 해당 url로 접속/open browser with selected URL
     *
     * @param context
     * @param url
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(url));
        // Unlike openFile, ActivityNotFoundException is not caught here, so it reaches the caller
        // when no app can open the URL.
        context.startActivity(intent);
    }

    /**
     * 요일에 맞는 String 값을 받기 위함./get Day String
     *
     * @param day
     * @param context
     * @return
     */
    public static String getDayString(int day, Context context) {
        String res = null;
        // Keys are the Calendar day constants from SUNDAY (1) to SATURDAY (7); any other value
        // leaves res null and null is returned.
        switch (day) {
            case Calendar.SUNDAY:
                res = context.getString(R.string.day_string_sun);
                break;
            case Calendar.MONDAY:
                res = context.getString(R.string.day_string_mon);
                break;
            case Calendar.TUESDAY:
                res = context.getString(R.string.day_string_tue);
                break;
            case Calendar.WEDNESDAY:
                res = context.getString(R.string.day_string_wed);
                break;
            case Calendar.THURSDAY:
                res = context.getString(R.string.day_string_thu);
                break;
            case Calendar.FRIDAY:
                res = context.getString(R.string.day_string_fri);
                break;
            case Calendar.SATURDAY:
                res = context.getString(R.string.day_string_sat);
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * 출석 상태에 대한 텍스트 변환/Get check state text
     *  @param context
     * @param state
     */
    public static String getAttendStateTag(Context context, int state) {
        // state indexes the array directly: 0 gives the failed tag and 1 the success tag, and any
        // other value throws ArrayIndexOutOfBoundsException.
        return new String[]{context.getString(R.string.attend_state_tag_failed), context.getString(R.string.attend_state_tag_success)}[state];
    }

    /**
     * 문자열에아 알파벳 숫자, -, _를 제외한 나머지 문자 삭제/Remove another character except Alphabet, number, dash, underscore
     * <p>
     * Remove another character except Alphabet, number, dash, underscore
     *
     * @param text
     * @return
     */
    public static String filterAlphanumeric(String text) {
        StringBuilder sb = new StringBuilder("");
        if (!TextUtils.isEmpty(text)) {
            for (int i = 0; i < text.length(); i++) {
                // Character.isLetter and isDigit accept any Unicode letter or digit, not only
                // ASCII, so Hangul is kept. For example "a-b c!" becomes "a-bc", and null or empty
                // input gives an empty string.
                if (Character.isLetter(text.charAt(i)) || Character.isDigit(text.charAt(i)) || String.valueOf(text.charAt(i)).equalsIgnoreCase("-") || String.valueOf(text.charAt(i)).equalsIgnoreCase("_")) {
                    sb.append(text.charAt(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 바이트 형태로 된 값을 String으로 변환 / converting bytes to String
     *  @param bytes
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        // Each byte becomes two hex characters, so the buffer is sized up front: the 16 UUID bytes
        // give 32 characters.
        StringBuffer sb = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {

            // Masking with 0xff reads the byte as unsigned, so -1 becomes "ff" rather than a
            // sign-extended negative value.
            String hexNibble = Integer.toHexString((bytes[i]) & 0xff);

            // pad to two hex digits
            hexNibble = "0" + hexNibble;

            // Keeping the last two characters trims the padding back: 0x0A gives "a", padded to
            // "0a"; 0xF3 gives "f3", padded to "0f3", trimmed to "f3".
            sb.append(hexNibble.substring(hexNibble.length() - 2));
        }
        return sb.toString();

    }

    /**
     * Beacon UUID 파싱/Parse Beacon UUID
     *  @param scanRecord
     */
    public static String parseBeaconUuid(byte[] scanRecord) {
        String uuid = "";
        if (scanRecord == null) {
            return uuid;
        }
        // A null or empty record returns an empty string before any prefix search.
        if (scanRecord.length == 0) {
            return uuid;
        }

        boolean beaconFound = false;
        int startByte = 0;
        // Start positions 2 through 5 are tried, so the 0x02 0x15 prefix is accepted at array
        // offsets 4 to 7. After a match, startByte keeps the matching value and every field below
        // is read relative to it.
        for (startByte = 2; startByte <= 5; startByte++) {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02
                    && //Identifies an iBeacon
                    ((int) scanRecord[startByte + 3] & 0xff) == 0x15) {
                beaconFound = true;
                break;
            }
        }

        if (beaconFound) {
            byte[] uuidBytes = new byte[16];
            // The 16 UUID bytes follow the two prefix bytes, at startByte + 4 through startByte +
            // 19.
            System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
            String hex = bytesToHex(uuidBytes);

            // The 32 hex digits are split into groups of 8, 4, 4, 4 and 12 with hyphens, the usual
            // UUID text layout.
            uuid = hex.substring(0, 8)
                    + "-" + hex.substring(8, 12)
                    + "-" + hex.substring(12, 16)
                    + "-" + hex.substring(16, 20)
                    + "-" + hex.substring(20, 32);
        }
        if (!TextUtils.isEmpty(uuid)) {
            // With no prefix found the empty string is returned as is; otherwise only the hex
            // letters a to f change case.
            uuid = uuid.toUpperCase(Locale.KOREA);
        }
        return uuid;
    }

    /**
     * Beacon major 값 파싱 /Parse Beacon Major
     *
     * @param scanRecord
     * @return
     */
    public static int parseBeaconMajor(byte[] scanRecord) {
        // -1 marks a null or empty record or a missing prefix; a parsed major is always between 0
        // and 65535.
        int major = -1;
        if (scanRecord == null) {
            return major;
        }

        if (scanRecord.length == 0) {
            return major;
        }

        boolean beaconFound = false;
        int startByte = 0;
        // The same prefix search as parseBeaconUuid, so both methods agree on startByte for one
        // record.
        for (startByte = 2; startByte <= 5; startByte++) {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02
                    && //Identifies an iBeacon
                    ((int) scanRecord[startByte + 3] & 0xff) == 0x15) {
                beaconFound = true;
                break;
            }
        }

        if (beaconFound) {
            // Major is the two bytes after the UUID, read big-endian: bytes 0x01 and 0x02 give 1 *
            // 256 + 2 = 258.
            major = ((scanRecord[startByte + 20] & 0xff) * 0x100)
                    + ((scanRecord[startByte + 21] & 0xff));
        }
        return major;
    }

    /**
     * Beacon Minor 값 파싱/Parse Beacon Minor
     *
     * @param scanRecord
     * @return
     */
    public static int parseBeaconMinor(byte[] scanRecord) {
        // Same -1 convention and prefix search as parseBeaconMajor.
        int minor = -1;
        if (scanRecord == null) {
            return minor;
        }

        if (scanRecord.length == 0) {
            return minor;
        }

        boolean beaconFound = false;
        int startByte = 0;
        for (startByte = 2; startByte <= 5; startByte++) {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02
                    && //Identifies an iBeacon
                    ((int) scanRecord[startByte + 3] & 0xff) == 0x15) {
                beaconFound = true;
                break;
            }
        }

        if (beaconFound) {
            // Minor follows major, at startByte + 22 and startByte + 23, and is read big-endian
            // the same way.
            minor = ((scanRecord[startByte + 22] & 0xff) * 0x100)
                    + (scanRecord[startByte + 23] & 0xff);
        }
        return minor;
    }

    /**
     * 비콘 값에서 디바이스와의 거리 구하기/Get distance with selected Beacon
     *
     * @param rssi
     * @return
     */
    public static String formatDistance(double rssi) {
        // At most three decimals are printed, and DecimalFormat uses the default locale's decimal
        // separator.
        DecimalFormat df = new DecimalFormat("#.###");
        int measuredPower = -62; //-62
        // Log-distance estimate: distance = 10^((measuredPower - rssi) / 25). At rssi -62 the
        // exponent is 0, giving "1m"; at -87 it is 1, giving "10m"; at -50 it is -0.48, giving
        // "0.331m".
        double ndx = (rssi - measuredPower) / -25;

        return df.format(Math.pow(10, ndx)) + "m";
    }

    /**
     * 비콘 UUID, Major, Minor를 이용하여 Byte 배열 만들기 /Get byte array with UUID, major, minor
     *
     * @return
     */
    public static byte[] buildBeaconBytes(String uuid, String major, String minor) {
        // The text is built with no separators: uuid, then major, then minor, then a fixed suffix.
        StringBuilder sb = new StringBuilder();
        sb.append("");

        // StringBuilder appends a null uuid as the letters "null", while a null major or minor is
        // replaced by an empty string.
        sb.append(uuid);
        sb.append(major != null ? major : "");
        sb.append(minor == null ? "" : minor);
        sb.append("0000fff0-0000-1000-8000-00805f9b34fb");

        while (sb.length() < 32) {
            sb.append("0");
        }
        // getBytes encodes the characters with the platform default charset, so hex digits in the
        // text are not parsed into byte values. Bytes 4 and 5 are then overwritten with 0x02 0x15,
        // the prefix the parse methods find at startByte 2.
        byte[] value = sb.toString().getBytes();
        value[4] = (byte) 0x02;
        value[5] = (byte) 0x15;
        return value;
    }

    public static String getLanguageCode(Context context) {
        String lang = "";
        // From Android 7.0 the configuration holds a LocaleList whose first entry is the top user
        // preference; older versions expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            lang = context.getResources().getConfiguration().locale.getLanguage();
        }

        if (!TextUtils.isEmpty(lang)) {
            // A value containing the Korean word for Korea maps to "ko", and an empty value also
            // falls back to "ko". Other values only lose underscores, hyphens and outer spaces, so
            // "en" stays "en".
            if (lang.contains("한국"))
                lang = "ko";
            else {
                lang = lang.replace("_", "").replace("-", "").trim();
            }
        } else
            lang = "ko";
        return lang;
    }

    /**
     * 다른 앱을 이용하여 특정 파일 열기 / MimeType를 가지고 오기 위한 함수
     *
     * @param context
     * @param uri
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        // A content URI, such as the FileProvider URI from openFile, is typed by its provider. Any
        // other scheme is typed by the extension found in the URI string, and the result may be
        // null when no type is known.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * URL을 리스트 형태로 변환 / String URL extraction
     *
     * @param input
     * @return
     */
    public static String[] extractUrls(String input) {
        List<String> result = new ArrayList<String>();
        // Each match is added in the order found from left to right; text with no match gives an
        // empty array.
        Matcher matcher = Patterns.WEB_URL.matcher(input);
        while (matcher.find()) {
            result.add(matcher.group());
        }

        return result.toArray(new String[result.size()]);
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail, and the whole JPEG is built in memory before the
        // array is returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Returns the input object itself when no scaling happens or scaling fails, and null for null
     * input.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int maxDimension, boolean fitToWidth) {
        if (bm == null) {
            return null;
        }
        // Both sides must be under maxDimension to skip scaling, so a side exactly equal to it
        // still goes through createScaledBitmap with ratio 1.
        if (bm.getWidth() < maxDimension
                && bm.getHeight() < maxDimension) {
            return bm;
        }
        int newHeight = 0;
        int newWidth = 0;
        // Aspect ratio is kept. For example, 2000x1000 with max 1000 and fitToWidth gives 1000x500.
        if (fitToWidth) {
            // fit to width
            float ratio = (float) maxDimension / bm.getWidth();
            newWidth = maxDimension;
            // Only the chosen side is bounded: 1000x3000 with max 1000 and fitToWidth gets ratio 1
            // and stays 1000x3000.
            newHeight = (int) (bm.getHeight() * ratio);
        } else {
            // fit to height
            float ratio = (float) maxDimension / bm.getHeight();
            newHeight = maxDimension;
            newWidth = (int) (bm.getWidth() * ratio);
        }
        Bitmap scaledBitmap = bm;
        try {
            // If memory runs out while scaling, the error is swallowed and the unscaled bitmap is
            // returned.
            scaledBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        } catch (java.lang.OutOfMemoryError e) {
        }
        return scaledBitmap;
    }

    /**
     * 정규표현식을 이용하여 특정 문자열 검사/ Check predicate with selected REGEX
     *
     * @param predicate
     * @param regex
     * @return
     */
    public static boolean matchesRegex(String predicate, String regex) {
        // A null or empty predicate or regex gives false without running the match.
        if (TextUtils.isEmpty(predicate) || TextUtils.isEmpty(regex))
            return false;
        // Spaces are removed before matching, and String.matches needs the whole string to match:
        // "12 34" against "[0-9]+" is tested as "1234" and gives true.
        if (!predicate.replace(" ", "").matches(regex)) {
            return false;
        }
        return true;
    }

    /**
     * 초단위를 시/분/초로 변환/Converting seconds to days
     *
     * @param sec
     * @param context
     * @return
     */
    public static String formatDuration(long sec, Context context) {
        // Zero or negative seconds show the no-value label instead of a duration.
        if (sec <= 0)
            return context.getString(R.string.tag_no_value_label);

        String result = "";
        StringBuilder sb = new StringBuilder(result);
        sb.setLength(0);
        // For 3725 seconds: min = 62, hours = 1, min_except_hours = 2 and sec_except_hours_min =
        // 5, printed as 1, 2 and 5 with their unit labels.
        long min = sec / 60;
        long hours = min / 60;
        long min_except_hours = min % 60;
        long sec_except_hours_min = sec % 60;
        // Zero parts are left out, so 3600 seconds gives only the hour part, still followed by its
        // space.
        if (hours > 0) {
            sb.append(String.valueOf(hours));
            sb.append(context.getString(R.string.day_string_hours));
            sb.append(" ");//공백
        }

        if (min_except_hours > 0) {
            sb.append(String.valueOf(min_except_hours));
            sb.append(context.getString(R.string.day_string_minutes));
            sb.append(" ");//공백
        }

        if (sec_except_hours_min > 0) {
            sb.append(String.valueOf(sec_except_hours_min));
            sb.append(context.getString(R.string.day_string_seconds));
        }

        return sb.toString();
    }

    /**
     * String에 / 제거 / Remove slash and spaces
     *
     * @param source
     * @return
     */
    public static String removeSlashesAndSpaces(String source) {
        if (!TextUtils.isEmpty(source)) {
            // replaceAll takes regexes, but "/" and " " have no special meaning, so each is
            // removed literally; null or empty input is returned unchanged.
            source = source.replaceAll("/", "");
            source = source.replaceAll(" ", "");
        }
        return source;
    }

    /**
     * API의 오류 코드를 메시지 형태로 변환 / Get Error message who error code.
     *
     * @param errCode
     * @return
     */
    public static String getErrorMessage(String errCode, Context context) {

        // A null or empty code gives an empty string, not the fallback message.
        if (TextUtils.isEmpty(errCode))
            return "";

        // Codes are compared ignoring case and the first matching branch wins; the text.api codes
        // map to result messages rather than errors. A new code needs both a branch here and a
        // matching string resource.
        if ("error.api.data_not_found".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_data_not_found);
        } else if ("error.api.system_err".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_system_err);
        } else if ("error.api.unknown".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_unknown);
        } else if ("error.api.tokeninvalid".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_tokeninvalid);
        } else if ("error.api.incorrect_id_pwd".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_incorrect_id_pwd);
        } else if ("error.api.user_not_found".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_user_not_found);
        } else if ("error.api.auth_is_empty".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_auth_is_empty);
        } else if ("error.api.phone_change_finished".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_phone_change_finished);
        } else if ("error.api.phone_change_ing".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_phone_change_ing);
        } else if ("error.api.incorrect_phone".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_incorrect_phone);
        } else if ("error.api.location_auth_failed".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_location_auth_failed);
        } else if ("error.api.attendance_not_time".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_attendance_not_time);
        } else if ("error.api.already_processed".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_already_processed);
        } else if ("error.api.room_is_different".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_room_is_different);
        } else if ("error.api.attend_info_is_null".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_attend_info_is_null);
        } else if ("error.api.lecture_is_cancel".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_lecture_is_cancel);
        } else if ("error.api.no_out_check".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_no_out_check);
        } else if ("error.api.not_allowed_time".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_not_allowed_time);
        } else if ("error.api.no_generated_auth_code".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_no_generated_auth_code);
        } else if ("error.api.pass_auth_time".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_pass_auth_time);
        } else if ("error.api.auth_code_incorrect".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_auth_code_incorrect);
        } else if ("error.api.data_is_duplicate".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_data_is_duplicate);
        } else if ("error.api.mac_dup_check".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_mac_dup_check);
        } else if ("error.api.clicker_not_time".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_clicker_not_time);
        } else if ("error.api.date_expire".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_date_expire);
        } else if ("error.api.date_key_invalid".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_date_key_invalid);
        } else if ("error.api.middle_check_no_start".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_middle_check_no_start);
        } else if ("error.api.login_limit".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_login_limit);
        } else if ("error.api.change_phone_in_progress".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_change_phone_in_progress);
        } else if ("error.api.change_phone_today_stop".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_change_phone_today_stop);
        } else if ("error.api.not_setting_apppassword".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_not_setting_apppassword);
        } else if ("error.api.file_not_found".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_file_not_found);
        } else if ("error.api.supplement_not_found".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_supplement_not_found);
        } else if ("error.api.login_not_available".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_login_not_available);
        } else if ("error.api.incorrect_id".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_incorrect_id);
        } else if ("error.api.incorrect_pwd".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_incorrect_pwd);
        } else if ("error.api.not_yet_available".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_not_yet_available);
        } else if ("error.api.objection_is_finished".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_objection_is_finished);
        } else if ("error.api.need_update".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_need_update);
        } else if ("error.api.api_is_untested".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_api_is_untested);
        } else if ("error.api.suspension_account".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_suspension_account);
        } else if ("error.api.uos_incorrect_pwd".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_uos_incorrect_pwd);
        } else if ("error.api.not_match_uuid".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_not_match_uuid);
        } else if ("error.api.first_out_check".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_first_out_check);
        } else if ("error.api.already_attend_time".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_already_attend_time);
        } else if ("error.api.already_objection".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_already_objection);
        } else if ("error.api.non_delete_objection".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_non_delete_objection);
        } else if ("error.api.wait_register".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_wait_register);
        } else if ("error.api.page_400".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_page_400);
        } else if ("error.api.retry".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_retry);
        } else if ("error.api.param_checking".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_param_checking);
        } else if ("error.api.pwd_rule_failed".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_pwd_rule_failed);
        } else if ("error.api.id_rule_failed".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_id_rule_failed);
        } else if ("error.api.duplicate_user_id".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_duplicate_user_id);
        } else if ("error.api.objection_is_expired".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_objection_is_expired);
        } else if ("error.api.objection_is_one_day".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_objection_is_one_day);
        } else if ("error.api.end_date_is_invalid".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_end_date_is_invalid);
        } else if ("error.api.not_region".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_not_region);
        } else if ("error.api.file_not_allow".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_file_not_allow);
        } else if ("error.api.objection_not_denial".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_objection_not_denial);
        } else if ("error.api.attend_is_ing".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.error_api_attend_is_ing);
        } else if ("text.api.server_check".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_server_check);
        } else if ("text.api.attend_check".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_attend_check);
        } else if ("text.api.attend_processed".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_attend_processed);
        } else if ("text.api.lateness_check".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_lateness_check);
        } else if ("text.api.lateness_processed".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_lateness_processed);
        } else if ("text.api.absence_check".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_absence_check);
        } else if ("text.api.absence_processed".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_absence_processed);
        } else if ("text.api.middle_check_success".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_middle_cheked);
        } else if ("text.api.check_out_success".equalsIgnoreCase(errCode)) {
            return context.getString(R.string.text_api_check_out_success);

        }
        // Unknown codes get a generic label followed by the raw code, so the server's code is
        // still shown to the user.
        return context.getString(R.string.error_api_another_api_code) + " : " + errCode;
    }

    public static int getSignalIconForRssi(int rssi) {
        // Bands are checked from the weakest signal up, each bound exclusive: -85 is not below -90
        // but is below -80, giving antenna_2, and -60 or stronger gives antenna_6.
        if (rssi < -95) {
            return R.drawable.antenna_0;
        } else if (rssi < -90) {
            return R.drawable.antenna_1;
        } else if (rssi < -80) {
            return R.drawable.antenna_2;
        } else if (rssi < -75) {
            return R.drawable.antenna_3;
        } else if (rssi < -70) {
            return R.drawable.antenna_4;
        } else if (rssi < -60) {
            return R.drawable.antenna_5;
        } else {
            return R.drawable.antenna_6;
        }
    }
}
