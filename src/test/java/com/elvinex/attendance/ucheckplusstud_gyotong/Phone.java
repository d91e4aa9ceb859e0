package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.IntroActivity;

import stubserver.AttendanceServer;
import unnamed.BluetoothScanner;
import unnamed.DeviceCache;

/**
 * The phone the app runs on in the tests and the start command: a SIM and operator, location on,
 * a Bluetooth LE adapter, an ANDROID_ID, release keys; the stub server up; and the moves a user
 * makes (follow the screen the app opened, grant the permission prompt, wait for the network).
 */
public class Phone {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /** Sets up the device and a clean server, and clears the app's singletons. */
    public static AttendanceServer setUp() throws Exception {
        AttendanceServer server = AttendanceServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45005");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowBuild.setTags("release-keys");
        clearStatic(BluetoothScanner.class, "instance");
        DeviceCache.devices.clear();
        // FileProvider keeps each authority's roots in a static cache; this test's storage is new.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        return server;
    }

    static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Grants what the app asked for, as the user would, and delivers the result. */
    public static void grantPermissions(Activity a) {
        shadowOf(a).getNextStartedActivity(); // the system's permission prompt
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, granted);
    }

    /** Runs the main looper (and its delayed messages) until cond holds, while Volley's threads work. */
    public static void until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets pending requests and delayed messages finish for a while. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Opens the activity that `from` started last, as the system would. */
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        if (next.getComponent() == null) throw new AssertionError("not an app screen: " + next);
        try {
            @SuppressWarnings("unchecked")
            Class<T> c = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A first start as the user makes it: IntroActivity, the permission prompt granted, the key
     * fetched, Home tried without a login, and the login screen reached.
     */
    public static Activity startApp() throws Exception {
        Activity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        a.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        grantPermissions(a);
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Activity home = follow(a);
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        return follow(home);
    }

    /** Logs in from the login screen and returns the Home screen it opens. */
    public static Activity login(Activity loginScreen, String id, String password) throws Exception {
        ((EditText) loginScreen.findViewById(R.id.student_login_id_et)).setText(id);
        ((EditText) loginScreen.findViewById(R.id.student_login_pw_et)).setText(password);
        loginScreen.findViewById(R.id.student_login_btn).performClick();
        until(() -> shadowOf(loginScreen).peekNextStartedActivity() != null
                && shadowOf(loginScreen).peekNextStartedActivity().getComponent().getClassName().endsWith("HomeActivity"));
        Activity home = follow(loginScreen);
        settle(1000);
        return home;
    }

    /** A first start and a login with a seeded account: the Home screen. */
    public static Activity home(String id, String password) throws Exception {
        return login(startApp(), id, password);
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The screen as a person sees it: activity, its texts, and the dialog on top, if any. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(": ").append(texts(a.getWindow().getDecorView()));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) sb.append("\n  dialog: ").append(texts(d.getWindow().getDecorView()));
        return sb.toString();
    }

    /** Saves a PNG of the activity's window. */
    public static void shot(Activity a, String path) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * The phone's MediaStore (or public downloads), as the system has it: the run registers it at
     * its authority; a row's Uri, or a table with the selection "_id=?", gives the file's path.
     */
    public static class MediaStoreProvider extends ContentProvider {
        final Map<String, String> rows = new HashMap<>();

        public static MediaStoreProvider at(String authority) {
            return Robolectric.setupContentProvider(MediaStoreProvider.class, authority);
        }

        /** Holds f as row `row`. */
        public void add(Uri row, File f) {
            rows.put(row.toString(), f.getPath());
        }

        /** The document picker's answer for a picture that MediaStore holds as image `id`. */
        public Uri image(long id, File f) {
            add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), f);
            return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String row = selection == null ? uri.toString() : "_id=?".equals(selection) ? uri + "/" + args[0] : null;
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if (rows.containsKey(row)) c.addRow(new Object[]{rows.get(row)});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
