package net.cysadex.android.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class to encrypt/decrypt string with 3Des
 *
 */
public class EncryptorTripleDes {

    private final SecretKeySpec _key = new SecretKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes(), "DESede");

    /**
     * encryption method
     *
     * @param input byte array to encrypt
     * @return byte array the encrypted payload
     */
    public byte[] encrypt(byte[] input) {
        return doCipher(input, Cipher.ENCRYPT_MODE);
    }

    /**
     * decryption method
     * @param encryptedInput byte array to decrypt
     * @return byte array the decrypted payload
     */
    public byte[] decrypt(byte[] encryptedInput) {
        return doCipher(encryptedInput, Cipher.DECRYPT_MODE);
    }

    /**
     * doCipher Performs encryption &amp; decryption
     * @param inputBytes byte array The byte array to be encrypted &amp; decrypted
     * @param cipherMode int The cipher mode
     * @return byte array the encrypted/decrypted payload
     */
    private byte[] doCipher(byte[] inputBytes, int cipherMode) {
        try {
            final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(cipherMode, _key, new IvParameterSpec(new byte[8]));
            return cipher.doFinal(inputBytes);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] encrypt(String data) throws UnsupportedEncodingException {
        return encrypt(data.getBytes("UTF-8"));
    }

    public String decryptAsString(byte[] content) {
        return new String(decrypt(content));
    }

}
