/*
 * Encrypts the tablet's asset id with the key set bundled under assets/keys and writes it to a
 * file on external storage. Encryption happens before any file work, so a key set or crypto
 * failure throws without touching the file. Whether a write failure reaches the caller or is only
 * logged depends on the Android version.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.garbevia.bestring.R;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The tablet's asset id file: one line in external storage holding the asset id encrypted with
 * the app's key set. AppInitializationActivity.readAssetIdFile reads it back.
 */
public class AssetIdUtils {
    private static final String TAG = AssetIdUtils.class.getName();

    /**
     * Encrypts the asset id and writes it as the only line of the asset id file, replacing any
     * earlier file. The file is read only below Android 11; from Android 11 on the asset id is kept
     * in the preferences, so there a file that cannot be written (no all-files access) is skipped.
     *
     * @throws KeyczarException the key set could not be read or the encryption failed
     * @throws IOException      the file could not be written below Android 11
     */
    public static void storeAssetId(Context context, String assetId) throws KeyczarException, IOException {
        // The reader points at the keys asset folder, and Crypter loads the metadata and key
        // versions through it.
        Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
        String encryptedAssetId = crypter.encrypt(assetId);

        File extDir = Environment.getExternalStorageDirectory();
        // The file name comes from a string resource and may contain folders, which the next step
        // creates.
        File assetIdFile = new File(extDir.getPath() + "/" + context.getString(R.string.asset_id_file));
        try {
            File parent = assetIdFile.getParentFile();
            // When mkdirs returns false the folder is missing, so this becomes an IOException and
            // is handled by the same catch as a write error.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Unable to create " + parent);
            }
            // Passing false for append truncates any earlier file, so the file always holds
            // exactly one line.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(assetIdFile, false), StandardCharsets.UTF_8)) {
                writer.write(encryptedAssetId);
                writer.write("\n");
            }
        } catch (IOException e) {
            // Below Android 11 (R) the failure goes to the caller; on R and later it is only
            // logged and the method returns normally.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                throw e;
            }
            Log.w(TAG, "The asset id file was not written", e);
        }
    }
}
