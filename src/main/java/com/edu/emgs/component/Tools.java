package com.edu.emgs.component;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;
import android.util.Patterns;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: the cipher of stored student fields, request payloads and the server's
 * encrypted texts, md5, email check, the primary account, and static values handed between
 * screens.
 *
 * Cipher scheme (the server side uses the same): AES-128 in CBC mode with PKCS5 padding, the key
 * being the UTF-8 bytes of KEY; a random 16-byte IV is put in front of the ciphertext and the
 * whole is Base64 text (no line breaks). Plain text is UTF-8.
 */
public class Tools {

    private static final String KEY = "EmgsMobileApp#16";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static boolean fromProfile, fromRegistration, fromAppStatus, fromDigitalID;
    private static String passport_no, nationality;

    /** Returns the Base64 text of IV and ciphertext, null for null. */
    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Returns the plain text, null for null or for text that is not this cipher's output. */
    public static String decrypt(String encrypted) {
        if (encrypted == null) return null;
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec key() {
        return new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The first Google account on the device, or null. */
    public static Account getPrimaryAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static boolean isFromProfile() {
        return fromProfile;
    }

    public static void setFromProfile(boolean value) {
        fromProfile = value;
    }

    public static boolean isFromRegistration() {
        return fromRegistration;
    }

    public static void setFromRegistration(boolean value) {
        fromRegistration = value;
    }

    public static boolean isFromAppStatus() {
        return fromAppStatus;
    }

    public static void setFromDigitalID(boolean value) {
        fromDigitalID = value;
    }

    public static String getPassport_no() {
        return passport_no;
    }

    public static void setPassport_no(String value) {
        passport_no = value;
    }

    public static String getNationality() {
        return nationality;
    }

    public static void setNationality(String value) {
        nationality = value;
    }
}
