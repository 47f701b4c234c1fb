/*
 * Exercises UsefulUtility and the app's preference helpers inside Robolectric, with external
 * storage serving as the file system. The serial-number test walks the lookup order by changing
 * one source at a time: the .easytec/serial.txt file, the device_serial_number preference,
 * Build.SERIAL and the Android ID. It checks that a found value is copied to the file or the
 * preference. The other tests cover hashing, IP text, JSON reads, directory cleanup, the kiosk PIN
 * and small device helpers.
 */
package com.pelbera.easytec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.pelbera.easytec.Knox.utils.UsefulUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Context app = CustomDashboardApplication.getInstance();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * The serial file, which the serial test writes and deletes between steps to choose which
     * source getSerialNumber uses.
     */
    private final File serialFile = new File(root, ".easytec/serial.txt");

    private String stored() throws Exception {
        return new String(Files.readAllBytes(serialFile.toPath()));
    }

    @Test
    public void serialNumberComesFromTheFileThenTheSettingsThenTheDevice() throws Exception {
        shadowOf(CustomDashboardApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty Build.SERIAL sends getSerialNumber to the Android ID set next, here a1b2c3,
        // which is then stored in both the file and the preference.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", UsefulUtility.getSerialNumber());
        assertEquals("a1b2c3", stored());
        assertEquals("a1b2c3", CustomDashboardApplication.getString(app, "device_serial_number"));

        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN77");
        // Once stored, the file wins over a now usable Build.SERIAL.
        assertEquals("a1b2c3", UsefulUtility.getSerialNumber());

        // Only the text before the first underscore is kept, so "FILE9_CLIENTCO_DASH2" with its
        // line end gives FILE9. That value is copied into the preference, again after the
        // preference is cleared.
        Files.write(serialFile.toPath(), "FILE9_CLIENTCO_DASH2\n".getBytes());
        assertEquals("FILE9", UsefulUtility.getSerialNumber());
        assertEquals("FILE9", CustomDashboardApplication.getString(app, "device_serial_number"));
        CustomDashboardApplication.setString(app, "device_serial_number", "");
        assertEquals("FILE9", UsefulUtility.getSerialNumber());
        assertEquals("FILE9", CustomDashboardApplication.getString(app, "device_serial_number"));

        serialFile.delete();
        // With no file, the preference is used and written out to the file.
        CustomDashboardApplication.setString(app, "device_serial_number", "SET5");
        assertEquals("SET5", UsefulUtility.getSerialNumber());
        assertEquals("SET5", stored());

        serialFile.delete();
        CustomDashboardApplication.setString(app, "device_serial_number", "");
        // With neither file nor preference, a non-empty Build.SERIAL is taken ahead of the Android
        // ID, which is still set from the first step.
        assertEquals("SN77", UsefulUtility.getSerialNumber());

        // Both serial values are refused; each gives a fresh ten-character value of letters and
        // digits, stored in the file, instead of the Android ID.
        for (String unusable : new String[]{"unknown", "1000002"}) {
            serialFile.delete();
            CustomDashboardApplication.setString(app, "device_serial_number", "");
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", unusable);
            String random = UsefulUtility.getSerialNumber();
            assertTrue(random, random.matches("[A-Za-z0-9]{10}"));
            assertEquals(random, stored());
        }
    }

    @Test
    public void textHelpers() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", UsefulUtility.md5(""));
        // The int holds the address low byte first: 0x7F is the first part, so 0x0100007F reads
        // 127, 0, 0, 1.
        assertEquals("127.0.0.1", UsefulUtility.getIpFromIntSigned(0x0100007F));
        JSONObject json = new JSONObject("{\"a\":null,\"b\":\"null\",\"c\":\"x\"}");
        // JSON null, the text "null" and a missing key all read as an empty string.
        assertEquals("", UsefulUtility.getString(json, "a"));
        assertEquals("", UsefulUtility.getString(json, "b"));
        assertEquals("", UsefulUtility.getString(json, "missing"));
        assertEquals("x", UsefulUtility.getString(json, "c"));
    }

    @Test
    public void directoriesAreCleanedAndRemoved() throws Exception {
        File dir = new File(root, "kiosk");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        new File(sub, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        // A string path is taken relative to external storage, and this call removed only the
        // files directly in kiosk. The File form below also empties sub and keeps kiosk itself.
        UsefulUtility.cleanDirectory("/kiosk");
        assertFalse(new File(dir, "b.txt").exists());
        assertTrue(new File(sub, "a.txt").exists());
        UsefulUtility.cleanDirectory(dir);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        sub.mkdirs();
        // removeDirectory deletes kiosk even with sub made again inside it.
        UsefulUtility.removeDirectory(dir);
        assertFalse(dir.exists());
    }

    @Test
    public void deviceHelpers() {
        // The kiosk PIN reads 0000 until one is set.
        assertEquals("0000", UsefulUtility.getKioskPin(app));
        UsefulUtility.setKioskPin("4321", app);
        assertEquals("4321", UsefulUtility.getKioskPin(app));
        // An app that is not installed gives version code 0, and a null or absent APK path gives a
        // null package name.
        assertEquals(0, UsefulUtility.getApplicationVersionCode("no.such.app", app));
        assertNull(UsefulUtility.getPackageNameByAPK(null, app));
        assertNull(UsefulUtility.getPackageNameByAPK(new File(root, "none.apk").getPath(), app));
        // The returned path is built from external storage, folder and name, even though no asset
        // named none.txt is set up.
        assertEquals(root.getPath() + "/apps/none.txt", UsefulUtility.copyAssetFileToSD("none.txt", "apps", app));
        UsefulUtility.toast("Saved", app);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Downloading creates the target folder under external storage and queues exactly one
        // DownloadManager request.
        UsefulUtility.downloadFilesFromCloud("https://files.service.example/apps/app.apk", Environment.DIRECTORY_DOWNLOADS, app);
        assertTrue(new File(root, Environment.DIRECTORY_DOWNLOADS).isDirectory());
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
