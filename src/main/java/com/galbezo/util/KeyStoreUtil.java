package com.galbezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.util.Hex;
import com.google.gson.Gson;

import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * The KeyStoreUtil is used to store persistent global data that needs a layer of
 * basic encryption security and that is required in many different locations of the native
 * layer. The data will be stored as encrypted json string.
 * <p>
 * The data is encrypted with an AES key, which itself is stored in the SharedPreferences
 * encrypted with an RSA key pair kept in the AndroidKeyStore.
 * </p>
 */
public class KeyStoreUtil {

    private static final String TAG = "KeyStoreUtil";
    /**
     * No IV is stored with the ciphertext and decryption passes none. Reading therefore works only
     * while the provider default for "AES" needs no IV and stays the same for encrypt and decrypt.
     */
    private static final String AES = "AES";
    /**
     * PKCS#1 v1.5 padding leaves the key size minus 11 bytes of payload. The 32-byte AES key fits
     * in any RSA key of at least 344 bits (43 bytes).
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Serves as both the keystore alias and the SharedPreferences file name.
     */
    private static final String KEY_STORE_ALIAS = "smart-living";

    private static final Charset CHAR_SET = Charset.forName("UTF-8");

    /**
     * Stored in the same preferences file as data entries. Saving data under this key would
     * overwrite the wrapped AES key and make all other entries unreadable.
     */
    private static final String SHARED_PREFERENCES_ENCRYPTION_KEY = "encryptionKey";

    private Context context;
    private SharedPreferences sharedPreferences;
    private KeyStore keyStore;

    /**
     * Initializes a new instance of the KeyStoreUtil. If no RSA key pair exists under the
     * alias in the AndroidKeyStore, one is generated using KeyPairGeneratorSpec and any
     * previously stored encrypted AES key is discarded.
     *
     * @param context Android context
     * @throws KeyStoreUtilException if any error occurs during the KeyStoreUtil initialization
     */
    public KeyStoreUtil(Context context) throws KeyStoreUtilException {
        try {
            this.context = context;
            sharedPreferences = context.getSharedPreferences(KEY_STORE_ALIAS, Context.MODE_PRIVATE);
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // An AndroidKeyStore instance must be loaded before any alias can be queried; it takes
            // no stream.
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_STORE_ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // Validity of the self-signed certificate that holds the public key, 99 years from
                // creation.
                end.add(Calendar.YEAR, 99);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                        .setAlias(KEY_STORE_ALIAS)
                        .setSubject(new X500Principal("CN=Example App, O=Example Org"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE);
                generator.initialize(spec);
                generator.generateKeyPair();
                // Any stored AES key was wrapped with an earlier RSA pair and can no longer be
                // unwrapped. After it is dropped, a new AES key is created on first use. Old
                // entries stay in preferences but fail to decrypt, so load returns null for them.
                deleteEntry(SHARED_PREFERENCES_ENCRYPTION_KEY);
            }
        } catch (Exception e) {
            throw new KeyStoreUtilException("Could not initialize KeyStoreUtil!", e);
        }
    }

    /**
     * Deserialize and return the generic data from the persistent store.
     * @param clazz class type
     * @param key persistent data key to identify the serialized object json string
     * @param <T> data as generic object of a serializable class
     * @return data object or null if it does not exist or could not be read
     */
    @Nullable
    public <T extends Serializable> T load(@NonNull Class<T> clazz, @NonNull String key) {
        // A missing entry or an unusable encryption key arrives here as an exception and becomes
        // null.
        T result;
        try {
            String cipherText = readEntry(key);
            result = new Gson().fromJson(cipherText, clazz);
        } catch (KeyStoreUtilException e) {
            LogUtil.getLogger(this.context).writeLog(LogLevel.ERROR, TAG, "Error loading " + key + ": " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Serialize the generic data to the persistent store.
     * @param key identifying persistent data key
     * @param data data object as generic type
     * @param <T> any serializable type or null
     * @return result indicating whether the save operation was successful or not
     */
    public <T extends Serializable> boolean save(@NonNull String key, @Nullable T data) {
        boolean result;
        // Null is refused rather than stored; use delete() to remove an entry.
        if (data == null) {
            LogUtil.getLogger(this.context).writeLog(LogLevel.ERROR, TAG, "save data as " + key + ": data is null");
            result = false;
        } else {
            try {
                String dataJson = new Gson().toJson(data);
                writeEntry(key, dataJson);
                result = true;
            } catch (KeyStoreUtilException e) {
                LogUtil.getLogger(this.context).writeLog(LogLevel.ERROR, TAG, "Error saving " + key + ": " + e.getMessage());
                result = false;
            }
        }
        return result;
    }

    /**
     * Deletes the data object identified by key from the persistent store.
     * @param key identifying persistent key that will be deleted
     * @return result indicating whether the deletion was successful
     */
    public boolean delete(@NonNull String key){
        return deleteEntry(key);
    }

    /**
     * Encrypts the value with the AES key, stores it as hex and wraps every failure in a
     * KeyStoreUtilException.
     */
    public void writeEntry(@NonNull String key, @NonNull String value) throws KeyStoreUtilException {
        try {
            SecretKey encryptionKey = getEncryptionKey();
            if (encryptionKey != null) {
                String cipherText = encryptWithKey(value, encryptionKey);
                // commit() writes to disk before returning.
                sharedPreferences.edit().putString(key, cipherText).commit();
            } else {
                throw new KeyStoreUtilException("Could not retrieve EncryptionKey!");
            }
        } catch (Exception e) {
            throw new KeyStoreUtilException("Could not write entry [key='" + key + "']!", e);
        }
    }

    /**
     * Never returns null. A missing entry and a missing key both throw.
     */
    public String readEntry(@NonNull String key) throws KeyStoreUtilException {
        try {
            SecretKey encryptionKey = getEncryptionKey();
            String value;
            if (encryptionKey != null) {
                String cipherText = sharedPreferences.getString(key, null);
                if (cipherText != null) {
                    value = decryptWithKey(cipherText, encryptionKey);
                } else {
                    throw new KeyStoreUtilException("Could not read entry secret or entry for key '" + key + "' is not available!");
                }
            } else {
                throw new KeyStoreUtilException("Could not read entry secret or entry for key '" + key + "' is not available!");
            }
            return value;
        } catch (Exception e) {
            throw new KeyStoreUtilException("Could not read entry [key='" + key + "']!", e);
        }
    }

    /**
     * Needs no encryption key, so it works even when the AES key can't be unwrapped.
     */
    public boolean deleteEntry(@NonNull String key) {
        return sharedPreferences.edit().remove(key).commit();
    }

    private String encryptWithKey(@NonNull String plainText, @NonNull SecretKey encryptionKey) throws KeyStoreUtilException {
        try {
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
            byte[] cipherText = cipher.doFinal(plainText.getBytes(CHAR_SET));
            // Uppercase hex, two characters per byte, e.g. 32 cipher bytes become 64 characters.
            return Hex.bytesToStringUppercase(cipherText);
        } catch (Exception e) {
            throw new KeyStoreUtilException("Could not encrypt with EncryptionKey!", e);
        }
    }

    private String decryptWithKey(@NonNull String cipherText, @NonNull SecretKey encryptionKey) throws KeyStoreUtilException {
        try {
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey);
            byte[] plainText = cipher.doFinal(Hex.stringToBytes(cipherText));
            return new String(plainText, CHAR_SET);
        } catch (Exception e) {
            throw new KeyStoreUtilException("Could not decrypt with EncryptionKey!", e);
        }
    }

    /**
     * Creates and wraps the AES key on first use. Every call then unwraps the stored form with the
     * private key, so even a new key is read back the same way later reads see it.
     */
    private SecretKey getEncryptionKey() throws KeyStoreUtilException {
        try {
            String encryptedKeyHexString = sharedPreferences.getString(SHARED_PREFERENCES_ENCRYPTION_KEY, null);
            if (encryptedKeyHexString == null) {
                // If the alias has disappeared since construction, this throws and is wrapped
                // below.
                PublicKey publicKey = keyStore.getCertificate(KEY_STORE_ALIAS).getPublicKey();
                SecretKey encryptionKey = generateEncryptionKey();
                Cipher cipher = Cipher.getInstance(RSA);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                encryptedKeyHexString = Hex.bytesToStringUppercase(cipher.doFinal(encryptionKey.getEncoded()));
                sharedPreferences.edit().putString(SHARED_PREFERENCES_ENCRYPTION_KEY, encryptedKeyHexString).commit();
            }
            // AndroidKeyStore keys take no password.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_STORE_ALIAS, null);
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] encryptionKeyEncoded = cipher.doFinal(Hex.stringToBytes(encryptedKeyHexString));
            return new SecretKeySpec(encryptionKeyEncoded, 0, encryptionKeyEncoded.length, AES);
        } catch (Exception e) {
            throw new KeyStoreUtilException("Could not retrieve EncryptionKey!", e);
        }
    }

    private SecretKey generateEncryptionKey() throws NoSuchAlgorithmException {
        final SecureRandom random = new SecureRandom();
        final KeyGenerator kg = KeyGenerator.getInstance(AES);
        // 256 bits gives a 32-byte encoded key.
        kg.init(256, random);
        return kg.generateKey();
    }

    /**
     * Exception type thrown and caught by KeyStoreUtil.
     */
    public class KeyStoreUtilException extends Exception {
        public KeyStoreUtilException() {
            super();
            LogUtil.getLogger(KeyStoreUtil.this.context).writeLog(LogLevel.ERROR, TAG, "KeyStoreUtilException");
        }

        public KeyStoreUtilException(String message) {
            super(message);
            LogUtil.getLogger(KeyStoreUtil.this.context).writeLog(LogLevel.ERROR, TAG, "KeyStoreUtilException: " + message);
        }

        public KeyStoreUtilException(String message, Throwable cause) {
            super(message, cause);
            LogUtil.getLogger(KeyStoreUtil.this.context).writeLog(LogLevel.ERROR, TAG, "KeyStoreUtilException: " + message);
        }
    }
}
