package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AttendanceServer;
import unnamed.AesCipher;
import unnamed.CommonUtils;
import unnamed.OrgPrefs;
import unnamed.SettingPrefs;
import unnamed.UriPathResolver;
import unnamed.UserPrefs;

/** The rules the jobs rest on: CommonUtils, the prefs' clear, AesCipher against the server. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Context app;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    // Server codes become messages (any case; an unknown one shows itself); weekday names;
    // durations; password rules match the whole text without spaces; a push's links in order.
    @Test
    public void textRules() {
        assertEquals(app.getString(R.string.error_api_tokeninvalid), CommonUtils.getErrorMessage("ERROR.API.TOKENINVALID", app));
        assertEquals("Unknown server message : error.api.new_code", CommonUtils.getErrorMessage("error.api.new_code", app));
        assertEquals("", CommonUtils.getErrorMessage(null, app));
        assertEquals("Sun", CommonUtils.getDayString(Calendar.SUNDAY, app));
        assertEquals("Sat", CommonUtils.getDayString(Calendar.SATURDAY, app));
        assertEquals("-", CommonUtils.formatDuration(0, app));
        assertEquals("1ʰ 2ᵐ 5ˢ", CommonUtils.formatDuration(3725, app));
        assertEquals("25ʰ ", CommonUtils.formatDuration(90000, app));
        assertTrue(CommonUtils.matchesRegex("abc 12345", "^(?=.*[A-Za-z])(?=.*\\d).{8,100}$"));
        assertFalse(CommonUtils.matchesRegex("x1234567890", "\\d+"));
        assertArrayEquals(new String[]{"https://portal.example/a?b=1", "www.example.com"},
                CommonUtils.extractUrls("보기 https://portal.example/a?b=1 그리고 www.example.com"));
    }

    // The locale sent to the server, and the types of picked and downloaded files.
    @Test
    public void languageAndMimeTypes() throws Exception {
        assertEquals("en", CommonUtils.getLanguageCode(app));
        Configuration ko = new Configuration(app.getResources().getConfiguration());
        ko.setLocale(Locale.KOREA);
        assertEquals("ko", CommonUtils.getLanguageCode(app.createConfigurationContext(ko)));

        assertEquals("application/pdf", CommonUtils.getMimeType(app, Uri.fromFile(new File("/sdcard/Download/Report 1.PDF"))));
        assertEquals("image/jpeg", CommonUtils.getMimeType(app, Uri.fromFile(new File("/sdcard/DCIM/사진.jpg"))));
        File saved = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, "notice.png");
        Uri shared = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", saved);
        assertEquals("image/png", CommonUtils.getMimeType(app, shared));
    }

    // The document picker's Uris of the phone's storage, downloads (a path, or a row of the public
    // downloads) and MediaStore (row _id of the type's table) resolve to their files; a provider
    // without a DATA column gives none.
    @Test
    public void pickedDocumentsResolveToFiles() throws Exception {
        Phone.setUp(); // this test's storage for the FileProvider
        String storage = Environment.getExternalStorageDirectory().getPath();
        assertEquals(storage + "/Download/report.pdf", UriPathResolver.getPath(app,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/report.pdf")));
        String downloads = "com.android.providers.downloads.documents";
        assertEquals("/sdcard/Download/a.pdf", UriPathResolver.getPath(app, DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/a.pdf")));
        Phone.MediaStoreProvider.at("downloads").add(Uri.parse("content://downloads/public_downloads/12"), new File("/sdcard/Download/b.pdf"));
        assertEquals("/sdcard/Download/b.pdf", UriPathResolver.getPath(app, DocumentsContract.buildDocumentUri(downloads, "12")));
        Phone.MediaStoreProvider media = Phone.MediaStoreProvider.at("media");
        assertEquals("/sdcard/DCIM/c.jpg", UriPathResolver.getPath(app, media.image(42, new File("/sdcard/DCIM/c.jpg"))));
        assertNull(UriPathResolver.getPath(app, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:42")));
        Uri shared = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider",
                new File(storage + "/" + Environment.DIRECTORY_DOWNLOADS, "notice.png"));
        assertNull(UriPathResolver.getPath(app, shared));
    }

    // A rejected login clears only the user (the organisation stays for the next start);
    // clearing all data (logout, settings) wipes the organisation and the settings too.
    @Test
    public void prefsClear() {
        OrgPrefs.getInstance(app).setOrgUrl("https://portal.example/app");
        SettingPrefs.getInstance(app).setTermsAgreed(true);
        UserPrefs.getInstance(app).setToken("t");
        UserPrefs.getInstance(app).clear();
        assertNull(UserPrefs.getInstance(app).getToken());
        assertEquals("https://portal.example/app", OrgPrefs.getInstance(app).getOrgUrl());
        assertTrue(SettingPrefs.getInstance(app).isTermsAgreed());
        CommonUtils.clearAppData(app);
        assertNull(OrgPrefs.getInstance(app).getOrgUrl());
        assertFalse(SettingPrefs.getInstance(app).isTermsAgreed());
    }

    // What the app encrypts, the server decrypts with the key it handed out: Korean text, and a
    // long text whose Base64 is broken into lines.
    @Test
    public void aesAgainstTheServer() throws Exception {
        AttendanceServer server = Phone.setUp();
        AesCipher.setKey(server.key());
        assertEquals("pass1234", server.decrypt(AesCipher.encrypt("pass1234")));
        assertEquals("비밀번호는 한글도 됩니다", server.decrypt(AesCipher.encrypt("비밀번호는 한글도 됩니다")));
        String longText = "출석 이의신청 사유입니다. ".repeat(12);
        String sent = AesCipher.encrypt(longText);
        assertTrue(sent.contains("\n"));
        assertEquals(longText, server.decrypt(sent));
    }
}
