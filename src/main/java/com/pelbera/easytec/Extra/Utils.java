package com.pelbera.easytec.Extra;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The serial number and the subscription code are kept in files on external storage, so that they
 * outlive a reinstall.
 */
public class Utils {

    public static boolean isMarshMallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static File file(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), ".easytec");
        folder.mkdirs();
        return new File(folder, name);
    }

    private static void write(String name, String text) {
        try {
            Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text of a file, or "" when there is none.
     */
    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The stored serial number, or "" when there is none.
     */
    public static String readFromFile(Context context) {
        return read(file("serial.txt"));
    }

    public static void writeToFile(Context context, String serial) {
        write("serial.txt", serial);
    }

    public static void writeSubscriptionCodeToFile(Context context, String code) {
        write("subscription_code.txt", code);
    }
}
