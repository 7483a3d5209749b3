/*
 * Encrypts and decrypts with AES in CBC mode, using a key derived from a password. The string
 * methods chain the rest. encrypt turns the value into UTF-8 bytes, derives the key with
 * getSecretKey, encrypts with the IV from getIV and returns URL-safe Base64 without line breaks.
 * decrypt runs the same steps in reverse. Both directions must use the same password, salt,
 * iteration count and IV, or the padding check usually fails or the output is garbage.
 */
package travel.ozon.mobile.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Both values are constants, so encrypt and decrypt derive the same key and IV across calls
     * and app runs without storing them.
     */
    private static final String SALT = "oznotraveloznotraveloznotraveloznotravel";
    private static final String IV = "oznotraveloznotraveloznotraveloznotravel";
    /**
     * PKCS7 always adds padding, so the ciphertext is the plaintext rounded up to the next 16-byte
     * block: 20 bytes become 32, and exactly 16 bytes also become 32.
     */
    private static final String CIPHERMODEPADDING = "AES/CBC/PKCS7Padding";

    private static final int HASH_ITERATIONS = 10000;
    /**
     * The length is in bits: 256 bits gives 32 key bytes, which the AES key built below takes as
     * an AES-256 key.
     */
    private static final int KEY_LENGTH = 256;

    private static final String KEY_GENERATION_ALG = "PBEWITHSHAANDTWOFISH-CBC";
    private static final String CHARSET = "UTF-8";


    public static SecretKey getSecretKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] humanPassPhrase = password.toCharArray();
        byte[] salt = SALT.getBytes();

        PBEKeySpec myKeySpec = new PBEKeySpec(humanPassPhrase, salt, HASH_ITERATIONS, KEY_LENGTH);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_GENERATION_ALG);

        // Derivation runs HASH_ITERATIONS rounds, so each call takes noticeable time, and the
        // string methods call it on every encrypt and decrypt.
        SecretKey sk = keyFactory.generateSecret(myKeySpec);

        // Reuse the derived key bytes as an AES key
        byte[] skAsByteArray = sk.getEncoded();
        SecretKey skForAES = new SecretKeySpec(skAsByteArray, "AES");

        return skForAES;
    }


    private static IvParameterSpec getIV(){
        byte[] iv = new byte[16];

        // First 16 bytes of IV string
        byte[] initVector = IV.getBytes();
        // The IV string must be at least 16 bytes long or arraycopy throws; CBC needs an IV of
        // exactly one 16-byte AES block.
        System.arraycopy(initVector, 0, iv, 0, 16);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        return ivSpec;
    }

    public static byte[] encrypt(byte[] plaintext, SecretKey secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

        Cipher cipher = Cipher.getInstance(CIPHERMODEPADDING);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, getIV());
        byte[] encrypted = cipher.doFinal(plaintext);

        return encrypted;
    }

    public static byte[] decrypt(byte[] ciphertext, SecretKey secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = Cipher.getInstance(CIPHERMODEPADDING);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, getIV());
        byte[] decrypted = cipher.doFinal(ciphertext);

        return decrypted;
    }



    public static String encrypt(String value, String password) throws Exception {
        // The Base64 flags here must match the ones in decrypt, or decoding will not reproduce the
        // ciphertext.
        return Base64.encodeToString(encrypt(value.getBytes(CHARSET), getSecretKey(password)), Base64.URL_SAFE | Base64.NO_WRAP);

    }

    public static String decrypt(String securedEncodedValue, String password) throws Exception {
        byte[] securedValue = Base64.decode(securedEncodedValue, Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] value = decrypt(securedValue, getSecretKey(password));
        // The bytes are decoded with the same UTF-8 charset that encrypt used to produce them.
        return new String(value, CHARSET);
    }
}
