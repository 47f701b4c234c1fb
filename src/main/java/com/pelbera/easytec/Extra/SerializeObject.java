package com.pelbera.easytec.Extra;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;

/**
 * Objects kept in files of getFilesDir() as Base64 text of their Java serialization.
 */
public class SerializeObject {

    /**
     * The text of the file, or "" when there is none.
     */
    public static String ReadSettings(Context context, String name) {
        return Utils.read(new File(context.getFilesDir(), name));
    }

    /**
     * The object that the text encodes, or null when it can't be read.
     */
    public static Object stringToObject(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
