/*
 * Encrypts and decrypts byte arrays and strings with triple DES in CBC mode with PKCS5 padding.
 * The key is built once, in the constructor, from a fixed 24-character string. Each call to
 * doCipher creates and initialises a fresh Cipher, so calls share only the key, and any checked
 * cipher failure reaches callers as a RuntimeException.
 */
package net.cysadex.rtp;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EncryptorTripleDes
{
	private final SecretKeySpec _key;

    public EncryptorTripleDes()
    {
        // 3DES key (24 bytes)
        String testKey = "REPLACE_WITH_24BYTE_KEY_";

        byte[] keyValue = testKey.getBytes();
        _key = new SecretKeySpec(keyValue, "DESede");
    }

    public byte[] encrypt(byte[] bytes)
    {
        return doCipher(bytes, Cipher.ENCRYPT_MODE);
    }

    public byte[] decrypt(byte[] bytes)
    {
        return doCipher(bytes, Cipher.DECRYPT_MODE);
    }
    
    public byte[] encrypt(String s) throws UnsupportedEncodingException
    {
    	return encrypt(s.getBytes("UTF-8"));
    }
    
    public String decryptAsString(byte[] bytes)
    {
    	return new String(decrypt(bytes));
    }

    private byte[] doCipher(byte[] bytes, int encryptMode)
    {
        try
        {
            // A new Cipher per call keeps encrypt and decrypt independent of each other's state,
            // and both use the same 8-byte vector, so decrypt reverses encrypt under this key.
            Cipher cipher = Cipher.getInstance( "DESede/CBC/PKCS5Padding");
            byte[] initVector = new byte[8];
            IvParameterSpec iv = new IvParameterSpec(initVector);
            cipher.init(encryptMode, _key, iv);
            return cipher.doFinal(bytes);
        }
        catch(Exception exp)
        {
            // Bad padding or a wrong key on decrypt, and provider errors, all reach callers
            // unchecked.
            throw new RuntimeException( exp );
        }
    }
}
