/*
 * Runs AES in CBC mode with PKCS7 padding in either direction, using the UTF-8 bytes of the
 * password as the key. Any caught failure yields null, so callers must check the result.
 * generateIV returns the bytes of one fixed string, so data encrypted with a given key decrypts
 * with the IV from any later call.
 */
package jp.co.gu3.storage;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SLKEncryption {

    public static byte[] aes256Encrypt(byte[] data, String password, byte[] iv) {
        return crypt(data, Cipher.ENCRYPT_MODE, password, iv);
    }

    public static byte[] aes256Decrypt(byte[] data, String password, byte[] iv) {
        return crypt(data, Cipher.DECRYPT_MODE, password, iv);
    }

    private static byte[] crypt(byte[] data, int mode, String password, byte[] iv) {

        byte[] result = null;

        try {
            // Key length picks the AES variant, 16, 24 or 32 bytes; any other length makes init
            // throw InvalidKeyException, which yields null.
            byte[] key = password.getBytes("UTF-8");
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            // Padding always adds at least one byte, so 20 input bytes encrypt to 32 and 32 bytes
            // encrypt to 48.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(mode, sks, ivParameterSpec);
            // On decryption, a wrong key or damaged data usually fails the padding check with
            // BadPaddingException.
            result = cipher.doFinal(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static byte[] generateIV() {
        byte[] iv = null;
        try {
            //todo salt 生成してユニークなものにしたほうがよい
            String salt = "2d8b+9gV#1)f!BGL";
            iv = salt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iv;
    }

}
