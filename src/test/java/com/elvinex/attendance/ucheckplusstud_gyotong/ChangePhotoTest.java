/*
 * Tests changing the profile photo by tapping the side bar's picture. pickRedPicture taps the
 * picture, confirms, checks that the chooser wraps a GET_CONTENT request for images, writes a
 * 40x30 red PNG to the cache directory and hands its content Uri back as the chooser's result. One
 * test confirms the upload, decodes the Base64 photo the server stored and checks that Home and
 * another screen's bar show red. The other cancels after the pick, and then picks a documents Uri
 * with no file behind it. isRed samples only the centre pixel.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.DocumentsContract;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.AttendanceServer;

/** Job 14, change photo from the side bar's picture. */
@RunWith(RobolectricTestRunner.class)
// LEGACY: NATIVE's BitmapFactory.decodeFile needs --add-opens java.base/java.io, which the build lacks.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChangePhotoTest {

    /** Taps the bar's picture, confirms, and picks a red PNG of MediaStore in the system's picker. */
    static void pickRedPicture(Activity home) throws Exception {
        home.findViewById(R.id.bar_user_picture_iv).performClick();
        SettingsTest.confirm();
        // The app starts a chooser for a result; the real request sits inside it as EXTRA_INTENT,
        // which the next lines unwrap.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent asked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        File png = new File(home.getCacheDir(), "me.png");
        // The 40 pixel width lets the upload test tell the picked image from any other by width
        // alone.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser result points at image 7, a provider Uri backed by the written file, so the
        // app can read real bytes.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Phone.MediaStoreProvider.at("media").image(7, png)));
        Phone.settle(500);
    }

    static boolean isRed(ImageView v) {
        return isRed(((BitmapDrawable) v.getDrawable()).getBitmap());
    }

    static boolean isRed(Bitmap b) {
        // Only the centre pixel is sampled. For a 40x30 bitmap that is (20, 15).
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The bounds accept a red shifted by lossy re-encoding. Pure red (255, 0, 0) passes, while
        // white fails on green.
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    // Job 14: tap the picture, confirm, pick, upload: the server holds the photo, the bar and Home show it.
    @Test
    public void pickedPictureIsUploadedAndShown() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        ImageView bar = home.findViewById(R.id.bar_user_picture_iv);
        Drawable old = bar.getDrawable();
        pickRedPicture(home);
        // This is a reference check, so any new drawable set as the preview counts.
        assertTrue(bar.getDrawable() != old); // the preview
        // After the preview the app asks before uploading; the upload starts only on the next
        // confirm.
        assertEquals(home.getString(R.string.change_user_picture_send_tag), SettingsTest.message());
        SettingsTest.confirm();
        Phone.until(() -> home.getString(R.string.change_user_picture_has_been_changed).equals(ShadowToast.getTextOfLatestToast()));

        // The server keeps the photo as Base64 text, so it is decoded to bytes before
        // BitmapFactory reads it.
        byte[] held = Base64.getDecoder().decode(server.store.account("student01").photo);
        Bitmap onServer = BitmapFactory.decodeByteArray(held, 0, held.length);
        // A width of 40 shows the server holds the picked image re-encoded, not an older photo.
        assertEquals(40, onServer.getWidth()); // the picked image, as a JPEG
        assertTrue(isRed(onServer));
        // The stored name comes from the picked file, me.png.
        assertEquals("me.png", server.store.account("student01").photoName);
        assertTrue(isRed((ImageView) home.findViewById(R.id.home_user_picture_iv)));
        // another screen's bar shows the stored picture
        NoticeTest.tapDrawer(home, 2);
        // Drawer row 2 opens a new screen whose bar loads the picture anew, so red there shows the
        // stored copy is used.
        assertTrue(isRed((ImageView) Phone.follow(home).findViewById(R.id.bar_user_picture_iv)));
    }

    // Job 14: cancel after the pick puts the old picture back and sends nothing; a pick with no
    // file behind it is refused at once.
    @Test
    public void cancelRestoresOldPictureAndAPickWithNoFileIsRefused() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        ImageView bar = home.findViewById(R.id.bar_user_picture_iv);
        Drawable old = bar.getDrawable();
        pickRedPicture(home);
        SettingsTest.press(DialogInterface.BUTTON_NEGATIVE);
        // The cancel puts back the very object that was shown before the pick, not a copy.
        assertSame(old, bar.getDrawable());
        // The pause lets any pending upload run before checking that none was made.
        Phone.settle(300);
        assertTrue(server.store.calls("changePhoto.do").isEmpty());
        // The account's photo stays the empty string it started with.
        assertEquals("", server.store.account("student01").photo);

        home.findViewById(R.id.bar_user_picture_iv).performClick();
        SettingsTest.confirm();
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // The documents Uri names image:99, which no file backs, so the app refuses it with a
        // toast, shows no confirmation and keeps the old drawable.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:99")));
        assertEquals(home.getString(R.string.error_api_file_not_allow), ShadowToast.getTextOfLatestToast());
        assertSame(old, bar.getDrawable());
    }
}
