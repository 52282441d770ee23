/*
 * Loads an app configuration from an asset whose name is decrypted at field initialization, checks
 * its leading hex digest, decrypts the payload with the package name as key, and copies the JSON
 * values into public fields. The constructor does this once and sets ready to true only when every
 * key parses; every failure shows a short toast and leaves ready false. verify rereads the same
 * asset and compares one boolean against the caller's value. Every string constant passes through
 * decryptPayload, so the asset name, the JSON keys and the messages all depend on it returning
 * non-null.
 */
package com.pridetix.template;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LicenseChecker {

    /**
     * Kept so that hexDigest and verify can show toasts after construction.
     */
    private Context context;
    private String configAssetName = decryptPayload("0.7098480789645691", "ZsojbW4KceWkLjdZPOQtqw==");

    /**
     * Stays null until the constructor ends, then true only when all keys were read.
     */
    public  Boolean        ready;
    public  boolean        fullScreen;
    public  String         url;
    public  boolean        quitTip;
    public  boolean        landscape;
    public  boolean        debug;
    public  boolean        keepScreenOn;
    public  boolean        showTitle;
    public  String         title;
    public  Boolean        showProgressBar;
    public  String         userAgent;
    public  String         token;
    /**
     * Set by the constructor and overwritten by each call to verify.
     */
    public  Boolean        verified;
    public  String         version;

    public LicenseChecker(Context context) {

        this.context = context;

        String string = loadConfig(context);

        if(string != null){

            try {

                JSONObject json = new JSONObject(string);

                // A missing key or wrong type throws a JSONException into the catch, so fields
                // already read keep their values while ready ends false.
                fullScreen      = json.getBoolean(decryptPayload("0.9742682568175951", "3m7O9AM0EHPQUDGNREdo2g=="));
                url             = json.getString (decryptPayload("0.20008059867222983", "nnKANyStaCTIiOo2W1fIPQ=="));

                // A url that lacks the decrypted prefix gets another decrypted string put in front
                // of it.
                if(!url.startsWith(decryptPayload("0.9750469207183414", "/Nd502Z7wjQ/QHYbWECqDA==")))
                    url = decryptPayload("0.7572533686161478", "sbviRj9lbcVbfder/SXpPoXUhG+F+jedagsI1SNfvB0=") + url;

                quitTip         = json.getBoolean(decryptPayload("0.845018010741569", "N+tlAKmMxMeId7uF7KOUDg=="));
                landscape       = json.getBoolean(decryptPayload("0.8659871878908234", "UOTQpk+km39dod8SWzTowQ=="));
                debug           = json.getBoolean(decryptPayload("0.5824662338181952", "bDEfUqGnzOoHOr8lYYEZ7g=="));
                keepScreenOn    = json.getBoolean(decryptPayload("0.18485241756570758", "57RkMpUge5fq7L0hufO4Gg=="));
                showTitle       = json.getBoolean(decryptPayload("0.7888911063018895", "OBneLgqWk0zk2K3ddl/YTA=="));
                title           = json.getString (decryptPayload("0.0979344929655781", "de1jHsnlWkrncjjPu4WeKw=="));
                showProgressBar = json.getBoolean(decryptPayload("0.27081999565052683", "GhIJk/LE5hiQvnp4TMp3WA=="));
                userAgent       = json.getString (decryptPayload("0.6703682664092412", "Ru2gBAsunBEb0+Li5zEOyg=="));
                token           = json.getString (decryptPayload("0.07355694870420848", "nk6dvhSvBcvOCWOv1bKBrg=="));
                verified= json.getBoolean(decryptPayload("0.8784015711680695", "89Q+Yb4WCNzQlm+RdKdgsw=="));
                version         = json.getString (decryptPayload("0.9668333493468708", "UIqXpcXALPD9dGz8PhDJUQ=="));

                ready = true;

                // Returning here skips the ready = false at the end.
                return;

            }catch (Exception exception){

                Toast.makeText(context, decryptPayload("0.025081204432353843", "p9ei/A9Fz7/UzzvuEXWUMA=="), Toast.LENGTH_SHORT).show();
            }

        }else
            Toast.makeText(context, decryptPayload("0.12753228323799704", "b1aSP17UlzmK6uBllyjHRw=="), Toast.LENGTH_SHORT).show();

        // Reached after either failure toast: no config, or a config that did not parse.
        ready = false;
    }

    // The asset holds a 32-character hex digest followed by the encrypted payload it covers.
    private String loadConfig(Context context) {

        String result = null;

        try {

            // A null from readAsset makes stripBom throw a NullPointerException, which is caught,
            // so the result stays null.
            String raw = stripBom(readAsset(context, configAssetName));

            // An input shorter than 32 characters throws here and is caught, so the result is
            // null.
            String checksum = raw.substring(0, 32);
            String payload  = raw.substring(32);

            // A digest mismatch leaves the result null, as does a failed decryption.
            if (hexDigest(payload).equalsIgnoreCase(checksum))
                result = decryptPayload(context.getPackageName(), payload);

        }catch (Exception exception){

        }

        return result;
    }

    /**
     * Reads the whole asset as UTF-8 text and returns null on an IOException.
     */
    private String readAsset(Context context, String name) {

        String result = null;

        try {

            InputStream stream = context.getAssets().open(name);
            // The buffer is sized from available() and filled by a single read.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            result  = new String(buffer, "UTF-8");

        }catch (IOException exception){

        }

        return result;
    }

    /**
     * Hashes the text's default-charset bytes and returns lowercase hex, or null after a toast
     * when the algorithm is unavailable.
     */
    private String hexDigest(String text){

        String string = null;

        try {

            MessageDigest digest = MessageDigest.getInstance(decryptPayload("0.48690709596124293", "Pt8EcN5UdKaAp36ezErRDQ=="));

            byte[] bits = digest.digest(text.getBytes());

            StringBuffer buffer = new StringBuffer();

            // OR-ing with 0x100 forces three hex digits so the substring keeps a leading zero:
            // byte 0x0A gives "10a" and then "0a", and byte -1 gives "1ff" and then "ff".
            for(int i=0; i<bits.length; i++)
                buffer.append(Integer.toHexString(bits[i] & 0xFF | 0x100).substring(1,3));

            string = buffer.toString();

        }catch (Exception exception){

            Toast.makeText(context, decryptPayload("0.7959582482944825", "ohpH/oVU3uPWHCQ1WNaOIw=="), Toast.LENGTH_SHORT).show();
        }

        return string;
    }

    // The key is padded with '$' or cut to 16 characters and also serves as the IV.
    public String decryptPayload(String key, String text) {

        while (key.length() < 16) key += '$';

        // An 18-character key such as "0.7098480789645691" loses its last two characters, while
        // "0.5" becomes "0.5" followed by thirteen '$', so both the key and the IV are 16 bytes
        // for plain ASCII.
        if(key.length() > 16) key = key.substring(0, 16);

        return decryptAes(key, key, text);
    }

    /**
     * Any failure, such as bad Base64, the wrong key or bad padding, is swallowed and returns
     * null.
     */
    private String decryptAes(String key, String iv, String payload){

        String result = null;

        try {

            IvParameterSpec     ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec keySpec      = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher              = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // NO_WRAP decoding expects Base64 without line breaks, and doFinal strips the PKCS5
            // padding.
            byte[] bytes = cipher.doFinal(Base64.decode(payload.getBytes(), Base64.NO_WRAP));

            result = new String(bytes);

        }catch (Exception exception){

        }

        return result;
    }

    private static String stripBom(String text) {

        // A leading byte-order mark would shift the 32-character checksum split in loadConfig.
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);

        return text;
    }

    /**
     * Returns true only when the asset's flag matches active, and otherwise shows one of two
     * toasts.
     */
    public Boolean verify(Context context, Boolean active) {

        Boolean result = false;

        String string = loadConfig(context);

        try {

            // A null config string or bad JSON throws here and takes the catch branch.
            JSONObject json = new JSONObject(string);

            verified = json.getBoolean(decryptPayload("0.772096629523503", "CBidCePpXsEryVL4o8miZw=="));

            // On a mismatch the result stays false and verified still holds the new value.
            if(active == verified)
                result = true;
            else
                Toast.makeText(this.context, decryptPayload("0.45250727627717424", "7iMud9dsYG33mFpZTWYgkQ=="), Toast.LENGTH_SHORT).show();

        }catch (Exception exception){

            Toast.makeText(this.context, decryptPayload("0.5563853605599434", "nFAdide0im4+8IVyoge0Lw=="), Toast.LENGTH_SHORT).show();
        }

        return result;
    }
}
