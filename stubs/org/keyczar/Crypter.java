// Stand-in for Keyczar (not served by a registry here): real AES-GCM encryption with the key set a
// KeyczarReader gives. Metadata is JSON {"primary": <version>}; each key document is JSON
// {"aesKeyString": <web-safe base64 AES key>}. A ciphertext is web-safe base64 of
// [format byte 0][4-byte key version][12-byte IV][AES-GCM ciphertext and tag].
package org.keyczar;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.keyczar.exceptions.KeyczarException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {
    private static final byte FORMAT = 0;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyczarReader reader;
    private final int primaryVersion;

    public Crypter(KeyczarReader reader) throws KeyczarException {
        this.reader = reader;
        try {
            // Keyczar metadata lists its versions, each with a status such as PRIMARY; here a
            // single "primary" number is read, and a missing one ends in KeyczarException.
            primaryVersion = new JSONObject(reader.getMetadata()).getInt("primary");
        } catch (JSONException e) {
            throw new KeyczarException("Bad key set metadata", e);
        }
    }

    public String encrypt(String plaintext) throws KeyczarException {
        if (plaintext == null) {
            throw new KeyczarException("Nothing to encrypt");
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(primaryVersion), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            ByteBuffer out = ByteBuffer.allocate(1 + 4 + IV_LENGTH + sealed.length);
            // Keyczar's own header holds a 4-byte key hash where this holds the version number,
            // and Keyczar encrypts with AES-CBC and an HMAC, so its ciphertexts and these cannot
            // be read by each other.
            out.put(FORMAT).putInt(primaryVersion).put(iv).put(sealed);
            return Base64.encodeToString(out.array(), BASE64_FLAGS);
        } catch (GeneralSecurityException e) {
            throw new KeyczarException("Encryption failed", e);
        }
    }

    public String decrypt(String ciphertext) throws KeyczarException {
        if (ciphertext == null) {
            throw new KeyczarException("Nothing to decrypt");
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.decode(ciphertext, BASE64_FLAGS));
            if (in.remaining() < 1 + 4 + IV_LENGTH || in.get() != FORMAT) {
                throw new KeyczarException("Not a ciphertext of this key set");
            }
            int version = in.getInt();
            byte[] iv = new byte[IV_LENGTH];
            in.get(iv);
            byte[] sealed = new byte[in.remaining()];
            in.get(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(version), new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KeyczarException("Decryption failed", e);
        }
    }

    private SecretKeySpec key(int version) throws KeyczarException {
        try {
            String aesKey = new JSONObject(reader.getKey(version)).getString("aesKeyString");
            return new SecretKeySpec(Base64.decode(aesKey, BASE64_FLAGS), "AES");
        } catch (JSONException | IllegalArgumentException e) {
            throw new KeyczarException("Bad key version " + version, e);
        }
    }
}
