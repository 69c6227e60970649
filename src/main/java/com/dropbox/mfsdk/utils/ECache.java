/*
 * Stores serializable values as files in an ECache folder under the app's cache directory, one
 * file named by each key. Each call to get builds a new instance over the same folder, so
 * instances share data only through the files. Read and write errors are logged, not thrown, and a
 * missing or unreadable entry reads as null.
 */
package com.dropbox.mfsdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A file per key in the app's cache folder, holding one serialized value.
 */
public class ECache {
    private final File dir;

    private ECache(File dir) {
        this.dir = dir;
        // Creates the folder when it is missing; a failure here shows up later as a logged write
        // error.
        dir.mkdirs();
    }

    public static ECache get(Context context) {
        return new ECache(new File(context.getCacheDir(), "ECache"));
    }

    public void put(String key, Serializable value) {
        // Overwrites any earlier value for the key. A null value is written as a serialized null
        // and reads back as null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            SDKLogger.e("ECache", e.toString());
        }
    }

    public Object getAsObject(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            SDKLogger.e("ECache", e.toString());
            return null;
        }
    }

    /**
     * Casts whatever was stored, so a key that holds a non-String throws ClassCastException.
     */
    public String getAsString(String key) {
        return (String) getAsObject(key);
    }

    public void remove(String key) {
        // Deleting a key that has no file does nothing.
        new File(dir, key).delete();
    }
}
