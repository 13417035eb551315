/*
 * Adds signing headers to outgoing requests whose host ends with one of two fixed suffixes,
 * through one shared HttpInterceptor instance. beforeRequestHeaders resolves the device id and
 * builds a sign string from the upper-cased method, the URL path, five header values in a fixed
 * order and the app secret. It takes an HMAC-SHA256 of that string and hex-encodes it, then
 * encrypts the hex with AES-GCM under a key derived from the secret. The IV and ciphertext are
 * Base64-encoded into x_signature. The six headers are written only after every step succeeds, and
 * the other three hooks return their inputs unchanged.
 */
package com.selteto.common.net.interceptor;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;

import com.selteto.common.SDKLog;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.net.HttpResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 为网关请求添加签名头的拦截器。
 */
public class SignatureInterceptor implements HttpInterceptor {
    private static final String TAG = "SignatureInterceptor";

    private static final String HEADER_X_DEVICE_ID = "x_device_id";
    private static final String HEADER_X_TIMESTAMP = "x_timestamp";
    private static final String HEADER_X_NONCE = "x_nonce";
    private static final String HEADER_X_APP_ID = "x_app_id";
    private static final String HEADER_X_PLATFORM = "x_platform";
    private static final String HEADER_X_SIGNATURE = "x_signature";

    private static final String SIGN_PLATFORM = "Android";
    private static final String SIGN_APP_ID = "1001";

    private static final int NONCE_LENGTH = 32;
    private static final char[] NONCE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int GCM_TAG_LENGTH_BITS = 128;

    /**
     * The constructor is private, so getInstance is the only way to reach this object, and every
     * request uses its one SecureRandom.
     */
    private static final SignatureInterceptor INSTANCE = new SignatureInterceptor();

    /**
     * Used for both the nonce characters and the 12-byte GCM IVs.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    private SignatureInterceptor() {
    }

    public static SignatureInterceptor getInstance() {
        return INSTANCE;
    }

    @Override
    public void beforeRequestHeaders(String url, String method, ArrayMap<String, String> headers) {
        // With no URL, no method or no map there is nothing to sign or nowhere to put headers, so
        // the request goes out unsigned.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method) || headers == null) {
            return;
        }
        if (!shouldSign(url)) {
            return;
        }

        // The device id is part of the signed text, so without one the request proceeds unsigned
        // and only an error is logged.
        String deviceId = resolveDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            SDKLog.e(TAG, "skip signature because device id is empty");
            return;
        }

        try {
            String appSecret = getAppSecret();
            String nonce = generateNonce();
            // Whole seconds since the epoch, e.g. 1700000123456 ms becomes "1700000123".
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            // Only the path is signed, so a URL with path /a/b and query x=1 contributes /a/b and
            // the query string is not covered.
            String path = new URL(url).getPath();
            String signString = buildSignString(method, path, deviceId, nonce, timestamp, appSecret);
            String signature = encryptSignature(signString, appSecret);

            // These puts run only after the signature is built, so any exception above skips all
            // six and a request is never half-signed; existing values under these keys are
            // overwritten.
            headers.put(HEADER_X_APP_ID, SIGN_APP_ID);
            headers.put(HEADER_X_DEVICE_ID, deviceId);
            headers.put(HEADER_X_NONCE, nonce);
            headers.put(HEADER_X_PLATFORM, SIGN_PLATFORM);
            headers.put(HEADER_X_TIMESTAMP, timestamp);
            headers.put(HEADER_X_SIGNATURE, signature);
        } catch (Exception e) {
            SDKLog.e(TAG, "generate signature failed: " + e.getMessage());
        }
    }

    private String resolveDeviceId() {
        String deviceId = DeviceInfo.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceInfo.initDeviceIds();
        }
        return deviceId;
    }

    /**
     * endsWith also matches any subdomain, and any host that merely ends in the same letters;
     * unparseable URLs and empty hosts return false.
     */
    private boolean shouldSign(String url) {
        try {
            String host = new URL(url).getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            return host.endsWith("sdk-vendor.example") || host.endsWith("game-portal.example");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins eight four-character fragments into one 32-character string, which keys both the HMAC
     * and the AES key derivation.
     */
    private String getAppSecret() {
        String[] parts = new String[]{"YOUR", "_APP", "_SIG", "NING", "_SEC", "RET_", "HERE", "____"};
        StringBuilder originalKey = new StringBuilder(NONCE_LENGTH);
        for (String part : parts) {
            originalKey.append(part);
        }
        return originalKey.toString();
    }

    private String buildSignString(String method, String path, String deviceId, String nonce,
                                   String timestamp, String appSecret) throws Exception {
        // Method and path are each form-encoded and joined with no separator, e.g. GET and
        // /v1/login give GET%2Fv1%2Flogin; the other pairs are appended unencoded, and changing
        // their order or encoding changes every signature.
        String encodeHttpMethodAndUri = urlEncode(method.toUpperCase(Locale.US)) + urlEncode(path);
        return encodeHttpMethodAndUri
                + "&" + HEADER_X_APP_ID + "=" + SIGN_APP_ID
                + "&" + HEADER_X_DEVICE_ID + "=" + deviceId
                + "&" + HEADER_X_NONCE + "=" + nonce
                + "&" + HEADER_X_PLATFORM + "=" + SIGN_PLATFORM
                + "&" + HEADER_X_TIMESTAMP + "=" + timestamp
                + "&key=" + appSecret;
    }

    private String encryptSignature(String signString, String appSecret) throws Exception {
        // The HMAC-SHA256 digest is 32 bytes, and bytesToHex turns it into 64 lowercase hex
        // characters.
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");
        hmacSha256.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hexSignature = bytesToHex(hmacSha256.doFinal(signString.getBytes(StandardCharsets.UTF_8)));

        byte[] aesKey = deriveAesKey(appSecret);
        // A fresh random IV on each call makes the header differ even for identical sign strings;
        // the IV is sent in front of the ciphertext so it can be split off again.
        byte[] iv = new byte[12];
        secureRandom.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        // GCM appends a 16-byte tag to the 64-byte plaintext, so the payload is 12 + 80 = 92
        // bytes, which Base64 turns into 124 characters.
        byte[] encrypted = cipher.doFinal(hexSignature.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        // NO_WRAP omits line breaks, which a single header value cannot contain.
        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

    /**
     * SHA-256 yields 32 bytes, which selects AES-256, and the same secret always gives the same
     * key.
     */
    private byte[] deriveAesKey(String appSecret) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        return sha256.digest((appSecret + "_aes").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 32 characters drawn uniformly from 62 alphanumerics give about 190 bits of randomness per
     * nonce.
     */
    private String generateNonce() {
        char[] nonce = new char[NONCE_LENGTH];
        for (int i = 0; i < NONCE_LENGTH; i++) {
            nonce[i] = NONCE_CHARS[secureRandom.nextInt(NONCE_CHARS.length)];
        }
        return new String(nonce);
    }

    /**
     * Form encoding turns spaces into + and / into %2F.
     */
    private String urlEncode(String value) throws Exception {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // For a negative byte, %02x prints the unsigned value, e.g. (byte) 0xAB prints ab, so
            // each byte always gives exactly two characters.
            builder.append(String.format(Locale.US, "%02x", item));
        }
        return builder.toString();
    }

    /**
     * This hook, like the two below it, returns its input untouched, because signing happens only
     * at the header stage.
     */
    @Override
    public byte[] beforeRequest(HttpURLConnection connection, byte[] requestParams) {
        return requestParams;
    }

    @Override
    public HttpResponse.Result afterResponse(HttpURLConnection connection, HttpResponse.Result result) {
        return result;
    }

    @Override
    public HttpResponse.Result onRequestFailure(HttpURLConnection connection, Exception e,
                                                byte[] requestParams, HttpResponse.Result result) {
        return result;
    }
}
