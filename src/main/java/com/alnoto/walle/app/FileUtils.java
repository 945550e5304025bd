/*
 * File helpers: an existence check that tolerates null, and a byte copy that closes both of its
 * streams. copyFile logs any IOException, such as a missing source file, and returns false.
 */
package com.alnoto.walle.app;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Whether path names an existing file; false for null. */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Copies the file at from to the path to; false when it fails. */
    public static boolean copyFile(String from, String to) {
        try {
            copyStream(new FileInputStream(from), new File(to));
            return true;
        } catch (IOException e) {
            Log.e("FileUtils", "copy " + from + " to " + to + " failed", e);
            return false;
        }
    }

    static void copyStream(InputStream in, File to) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            // The loop ends when read reports end of stream with -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The input is closed even when opening the output failed; out is still null in that
            // case, so only a stream that was actually opened gets closed.
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
