/*
 * Encrypts a string with AES/CBC/PKCS5Padding using a key held in static fields, and returns the
 * ciphertext as Base64 text; setKey must store the key before encrypt is called.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static String key;
    public static byte[] iv;

    /**
     * Must run before encrypt; the fields are static, so this replaces the key for every caller in
     * the process.
     */
    public static void setKey(String key) {
        AesCipher.key = key;
        iv = AesCipher.key.getBytes();
    }

    public static String encrypt(String string) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // With no key set, callers get this literal text instead of ciphertext, and both come back
        // as a plain String.
        if(TextUtils.isEmpty(AesCipher.key)) {
            return "key not found";
        }
        byte[] textBytes = string.getBytes("UTF-8");
        AlgorithmParameterSpec ivspec = new IvParameterSpec(AesCipher.iv);
        SecretKeySpec newKey = new SecretKeySpec(AesCipher.key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // init throws unless the key's UTF-8 bytes number 16, 24 or 32 and the IV is 16 bytes
        // long.
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivspec);

        // The DEFAULT flag inserts a line break every 76 characters and one at the end.
        return Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
    }
}
