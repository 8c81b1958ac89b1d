/*
 * Supplies Keyczar with key set text read from the app's bundled assets. getMetadata and getKey
 * both go through read, which opens location/name, copies the whole stream and decodes it as
 * UTF-8. Each call opens the asset again; nothing is cached.
 */
package com.garbevia.bestring.utils;

import android.content.res.Resources;

import org.keyczar.KeyczarReader;
import org.keyczar.exceptions.KeyczarException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Keyczar key set that ships with the app from the assets folder {@code location}: the
 * metadata in {@code meta}, each key version in a file named by its number.
 */
public class AndroidKeyczarReader implements KeyczarReader {
    private final Resources resources;
    private final String location;

    public AndroidKeyczarReader(Resources resources, String location) {
        this.resources = resources;
        this.location = location;
    }

    @Override
    public String getMetadata() throws KeyczarException {
        return read("meta");
    }

    @Override
    public String getKey(int version) throws KeyczarException {
        return read(String.valueOf(version));
    }

    private String read(String name) throws KeyczarException {
        // try-with-resources closes the asset stream whether the read succeeds or fails.
        try (InputStream in = resources.getAssets().open(location + "/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding waits until the whole file is read, so a multi-byte UTF-8 character split
            // across two buffer reads stays intact.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // Any I/O failure, including a missing asset, becomes a KeyczarException that names
            // the path, so callers deal with one exception type.
            throw new KeyczarException("Couldn't read " + location + "/" + name, e);
        }
    }
}
