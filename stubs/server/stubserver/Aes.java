// Stand-in for the attendance server the app talks to (tests and the start command): the AES
// fields. AES/CBC/PKCS5Padding, key = the 16-character key handed out by getEncKey.do as UTF-8
// bytes, IV = the same bytes, Base64 (line breaks accepted).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public final String key;

    public Aes(String key) {
        if (key.getBytes(StandardCharsets.UTF_8).length != 16) {
            throw new IllegalArgumentException("the key must be 16 bytes");
        }
        this.key = key;
    }

    /** A new random key of 16 letters and digits. */
    public static Aes random() {
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return new Aes(key.toString());
    }

    public String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(
                    cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the value is not something this key encrypted. */
    public String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) return null;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(encrypted);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(bytes));
        return cipher;
    }
}
