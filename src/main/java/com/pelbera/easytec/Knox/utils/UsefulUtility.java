/*
 * Static helpers for an Android app. They cover storage cleanup, APK inspection, JSON reads,
 * wallpaper, downloads, connectivity checks, asset copying, MD5 hashing, an error dialog launcher
 * and a kiosk PIN kept in SharedPreferences. The methods share no state except one constant. Only
 * cleanDirectory(File) depends on another method here, delegating each entry to the recursive
 * removeDirectory. getSerialNumber is the most involved: it resolves a device identifier from a
 * stored file, then an app preference, then system sources, and finally a generated string. It
 * writes the result back to both stores so the next call finds it early.
 */
package com.pelbera.easytec.Knox.utils;

import android.Manifest;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pelbera.easytec.CustomDashboardApplication;
import com.pelbera.easytec.Extra.RandomString;
import com.pelbera.easytec.Extra.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class UsefulUtility
{

    /**
     * org.json's optString yields the text "null" when the stored value is JSON null, so getString
     * compares against this to turn that case into an empty string.
     */
    private static final String JSON_NULL_STR = "null";


    /**
     * The path is appended directly to the external storage root, so it must begin with a
     * separator, e.g. "/logs". Only direct children are deleted, and File.delete cannot remove a
     * non-empty subdirectory, so nested folders with content remain.
     */
    public static void cleanDirectory(String path)
    {
        File dir = new File(Environment.getExternalStorageDirectory() + path);
        String[] children;
        if (dir.isDirectory())
        {
            children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete ();
            }
        }
    }

    public static void toast(String msg, Context mContext)
    {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show ();
    }

    /**
     * Parses an APK file on disk with flags 0 and returns its PackageInfo. Returns null for a null
     * path or a null context, and when parsing throws; the exception is only logged.
     */
    public static PackageInfo getPackageNameByAPK(String filePath, Context context)
    {
        if (filePath == null)
        {
            return null;
        }

        // init return value
        String retVal = "";

        //Default PackageInfo object
        PackageInfo packageInfo = null;

        //Normal operation
        try
        {
            Log.d("K.ATAG", String.format("%s(): %s", "getPackageInfoFromAPK", filePath));

            // check parameter
            if (context == null)
            {
                Log.e("K.ATAG", "Context is null");
                return null;
            }

            // get package manager
            PackageManager pm = context.getPackageManager();

            // get package archive info
            packageInfo = pm.getPackageArchiveInfo(filePath, 0);
        }
        catch (Exception e)
        {
            Log.e("K.ATAG", "" + e.toString());
        }


        // ok
        Log.d("K.ATAG", "RetVal: " + retVal);
        return packageInfo;
    }

    /**
     * Empties a directory while keeping the directory itself. A missing path, a plain file or an
     * empty directory returns without doing anything.
     */
    public static void cleanDirectory(File directory)
    {
        //Get the list of child files and folder
        if (!directory.exists())
        {
            return;
        }

        if (!directory.isDirectory())
        {
            return;
        }

        File[] allEntries = directory.listFiles();
        if (allEntries == null || allEntries.length <= 0)
        {
            return;
        }


        //Remove each and every entry.
        for (File file : allEntries)
        {
            // removeDirectory handles both files and subdirectories, so every entry goes through
            // the same recursive path.
            removeDirectory(file);
        }


    }

    /**
     * Deletes depth-first because File.delete only removes empty directories, so children must go
     * before their parent. Delete failures are not reported, since the boolean result of delete is
     * ignored.
     */
    public static void removeDirectory(File directory)
    {
        //If directory contains further directories then get the directory and remove child files too
        if (directory.isDirectory())
        {
            File[] allEntries = directory.listFiles();
            if (allEntries != null && allEntries.length > 0)
            {
                for (File file : allEntries)
                {
                    removeDirectory(file);
                }
            }

            //Finally remove the directory
            try
            {
                directory.delete();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            //Directly remove file
            try
            {
                directory.delete();
            }
            catch (Exception e)
            {

            }

        }
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static String getIpFromIntSigned(int addr)
    {
        String stringToReturn = "";

        for (int i = 0; i < 4; i++)
        {
            // The arithmetic shift copies the sign bit for negative addresses; masking with 0xFF
            // discards it, so each part stays in 0..255.
            int byteOfAddress = (addr >> (i * 8)) & 0xFF;
            stringToReturn += byteOfAddress + ".";
        }

        // Drops the trailing dot left by the last loop pass.
        stringToReturn = stringToReturn.substring(0,  stringToReturn.length() - 1);

        return stringToReturn;
    }

    /**
     * Returns an empty string for a missing key (optString's default), for a JSON null and for any
     * exception, so callers never receive null or the text "null".
     */
    public static String getString(JSONObject json, String key)
    {
        String value;
        try
        {
            value = json.optString(key);
        }
        catch (Exception e)
        {
            return "";
        }

        if (JSON_NULL_STR.equals(value))
        {
            return "";
        }

        return value;
    }

    /**
     * The file stream is closed by try-with-resources. Any failure, such as a missing file or a
     * denied permission, is swallowed and the wallpaper stays unchanged.
     */
    public static void setWallPaper(Context context, String wallPaperPath)
    {
        WallpaperManager wallPaperManager = WallpaperManager.getInstance(context.getApplicationContext());
        try
        {
            try (FileInputStream wallPaperStream = new FileInputStream(wallPaperPath))
            {
                wallPaperManager.setStream(wallPaperStream);
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Sources are tried in order: the stored file, the "device_serial_number" preference, system
     * properties, Build.SERIAL, ANDROID_ID, then a RandomString value. Whatever is chosen is saved
     * to both the preference and the file, so later calls normally return from the first branch.
     */
    public static String getSerialNumber()
    {
        String serialNumber = null;

        try
        {

            //Try to read the serial number from stored file
            if (Utils.isMarshMallow())
            {
                /*
                    Here we need to check if read permission is required.
                 */
                if (ActivityCompat.checkSelfPermission(CustomDashboardApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    // Reading the stored file is only attempted when Utils.isMarshMallow() is
                    // false or the read permission is granted; otherwise serialNumber stays null
                    // and the next source is used.
                    serialNumber = Utils.readFromFile(CustomDashboardApplication.getInstance());
                }
            }
            else
            {
                serialNumber = Utils.readFromFile(CustomDashboardApplication.getInstance());
            }


            //If we found an already stored serial number then clean it
            if (!TextUtils.isEmpty(serialNumber) && !serialNumber.equalsIgnoreCase("null"))
            {
                // Strips newlines and the fixed suffix. The second block below repeats this; since
                // replace is idempotent, repeating it changes nothing.
                serialNumber = serialNumber.replace("\n", "");
                serialNumber = serialNumber.replace("_CLIENTCO_DASH2", "");
            }

            if (!TextUtils.isEmpty(serialNumber) && !serialNumber.equalsIgnoreCase("null"))
            {
                //Clean the serial number
                serialNumber = serialNumber.replace("\n", "");
                serialNumber = serialNumber.replace("_CLIENTCO_DASH2", "");

                //Here if we found serial number then we will update to shared preference also just to be in sync
                if (TextUtils.isEmpty(CustomDashboardApplication.getString(CustomDashboardApplication.getInstance(), "device_serial_number")) || CustomDashboardApplication.getString(CustomDashboardApplication.getInstance(), "device_serial_number").equalsIgnoreCase("null") || !CustomDashboardApplication.getString(CustomDashboardApplication.getInstance(), "device_serial_number").replace("\n", "").replace("_CLIENTCO_DASH2", "").equalsIgnoreCase(serialNumber))
                {
                    //Save it
                    CustomDashboardApplication.setString(CustomDashboardApplication.getInstance(), "device_serial_number", serialNumber);
                }

                //Again check for null to avoid any null string in file
                if (!TextUtils.isEmpty(serialNumber))
                {
                    //If marsh mallow then check for external storage write permission
                    if (Utils.isMarshMallow())
                    {
                        /*
                            Here we need to check if write permission is required.
                         */
                        if (ActivityCompat.checkSelfPermission(CustomDashboardApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        {
                            // Rewrites the file with the cleaned value so any suffix or newline is
                            // dropped from storage.
                            Utils.writeToFile(CustomDashboardApplication.getInstance(), serialNumber);
                        }
                    }
                    else
                    {
                        Utils.writeToFile(CustomDashboardApplication.getInstance(), serialNumber);
                    }

                    //we are done. Now return
                    return serialNumber;
                }

            }

            //Now if above mechanism didn't returned the serial number then check in shared preference
            if (!TextUtils.isEmpty(CustomDashboardApplication.getString(CustomDashboardApplication.getInstance(), "device_serial_number")) && !CustomDashboardApplication.getString(CustomDashboardApplication.getInstance(), "device_serial_number").equalsIgnoreCase("null"))
            {
                // Reached only when the file gave nothing usable; the preference value is cleaned
                // the same way and also copied back to the file.
                serialNumber = CustomDashboardApplication.getString(CustomDashboardApplication.getInstance(), "device_serial_number");

                //Clean the serial number
                serialNumber = serialNumber.replace("\n", "");
                serialNumber = serialNumber.replace("_CLIENTCO_DASH2", "");

                //Again check for null to avoid any null string in file
                if (!TextUtils.isEmpty(serialNumber) && !serialNumber.equalsIgnoreCase("null"))
                {
                    //If marsh mallow then check for external storage write permission
                    if (Utils.isMarshMallow())
                    {
                        /*
                            Here we need to check if write permission is required.
                         */
                        if (ActivityCompat.checkSelfPermission(CustomDashboardApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        {
                            Utils.writeToFile(CustomDashboardApplication.getInstance(), serialNumber);
                        }
                    }
                    else
                    {
                        Utils.writeToFile(CustomDashboardApplication.getInstance(), serialNumber);
                    }

                    //we are done. Now return
                    return serialNumber;
                }
            }


            //Load Android internals to get the serial number
            Class<?> c = Class.forName("android.os.SystemProperties");
            // SystemProperties is not public API, so its static get(String) is looked up by
            // reflection; invoke's first argument is ignored for static methods.
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "ril.serialnumber");

            // A value made only of zeros, e.g. "0000", becomes empty after removing the zeros, so
            // it counts as missing and the next property is tried.
            if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(serialNumber.replaceAll("0", "")))
            {
                serialNumber = (String) get.invoke(c, "ro.lenovosn2");
            }

            if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(serialNumber.replaceAll("0", "")))
            {
                serialNumber = (String) get.invoke(c, "sys.serialnumber");
            }


            if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(serialNumber.replaceAll("0", "")))
            {
                serialNumber = (String) get.invoke(c, "ro.serialno");
            }


            if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(serialNumber.replaceAll("0", "")))
            {
                serialNumber = android.os.Build.SERIAL;
            }

            if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(serialNumber.replaceAll("0", "")))
            {
                // ANDROID_ID is the last device-derived source before a generated value.
                serialNumber = Settings.Secure.getString (CustomDashboardApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            if (TextUtils.isEmpty(serialNumber))
            {
                serialNumber = new RandomString(10).nextString();
            }

            // Any value containing "unknown" (exact case for contains here) is replaced by a
            // generated string.
            if (!TextUtils.isEmpty(serialNumber) && (serialNumber.equalsIgnoreCase("unknown") || serialNumber.contains("unknown")))
            {
                serialNumber = new RandomString(10).nextString();
            }
        } catch (Exception ignored)
        {

        }

        // A null, empty or "00000"-containing value becomes twelve zeros. That value contains
        // "00000", so the next check always replaces it with a generated string. Example:
        // "R5800000A1" ends up random.
        if(serialNumber == null || serialNumber.isEmpty() || serialNumber.contains("00000"))
        {
            serialNumber =
            "000000000000";
        }

        // The toLowerCase check catches "Unknown" and other casings that the earlier
        // case-sensitive contains missed.
        if (serialNumber.contains("00000") || serialNumber == null||serialNumber.isEmpty() || serialNumber.equalsIgnoreCase("unknown") || (!TextUtils.isEmpty(serialNumber) && serialNumber.toLowerCase().contains ("unknown")))
            serialNumber = new RandomString(10).nextString();

        if (!TextUtils.isEmpty(serialNumber) && serialNumber.contains("\n"))
        {
            serialNumber = serialNumber.replace("\n", "");
        }

        //Save the new serial number
        CustomDashboardApplication.setString(CustomDashboardApplication.getInstance(), "device_serial_number", serialNumber);

        //If marsh mallow then check for external storage write permission
        if (Utils.isMarshMallow())
        {
            /*
                Here we need to check if write permission is required.
             */
            if (ActivityCompat.checkSelfPermission(CustomDashboardApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                // When Utils.isMarshMallow() is true, the file is written only if write permission
                // is granted; the preference above is saved either way.
                Utils.writeToFile(CustomDashboardApplication.getInstance(), serialNumber);
            }
        }
        else
        {
            Utils.writeToFile(CustomDashboardApplication.getInstance(), serialNumber);
        }

        // Every path reaching this line has passed the replacement checks above, so a zero-run or
        // "unknown" value never gets this far.
        return serialNumber;
    }

    /**
     * Creates the folder under the external storage root, then queues a system download into the
     * public folder of the same name. The stored file name is the text after the last '/', e.g.
     * "a/b/app.apk" gives "app.apk".
     */
    public static void downloadFilesFromCloud(String cloudFilePath, String folderName, Context context)
    {
        File rootFolder = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
        if (!rootFolder.exists())
        {
            rootFolder.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(cloudFilePath);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        // Wi-Fi and mobile data are allowed, roaming is not; the title and description appear in
        // the system download notification.
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Application Install")
                .setDescription("Files download install")
                .setDestinationInExternalPublicDir(folderName, cloudFilePath.substring(cloudFilePath.lastIndexOf("/") + 1));

        // enqueue returns at once, and the transfer continues in the system download service after
        // this method ends.
        mgr.enqueue(request);
    }

    /**
     * Returns true if any known network reports CONNECTED. This reflects link state only, not
     * whether a server can actually be reached.
     */
    public static boolean isConnectingToInternet(Context _context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Returns 0 when the package is not installed or the lookup fails, so 0 means "not available"
     * to callers.
     */
    public static int getApplicationVersionCode(String packageName, Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static String copyAssetFileToSD(String fileName, String targetFolder, Context context)
    {
        AssetManager assetManager = context.getAssets();
        // The target folder must already exist, because FileOutputStream does not create missing
        // directories.
        String newFileName = Environment.getExternalStorageDirectory().getPath() + "/" + targetFolder + "/" + fileName;

        // Open the asset as the input stream and the target file as the output stream; both
        // are closed when the copy ends or fails
        try (InputStream myInput = assetManager.open(fileName);
             OutputStream myOutput = new FileOutputStream(newFileName))
        {
            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of asset; only the bytes actually read are written, so a
            // final partial buffer is copied correctly.
            while ((length = myInput.read(buffer)) != -1)
            {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        }
        catch (Exception e)
        {
        }
        // The path is returned whether or not the copy succeeded, because errors are swallowed
        // above.
        return newFileName;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters.
     */
    public static final String md5(final String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            int nDigest = messageDigest.length;
            for (int i = 0; i < nDigest; i++)
            {
                // Masking with 0xFF turns a negative byte into 0..255, e.g. -1 gives "ff". The
                // padding loop turns 0x0A's "a" into "0a", so every byte contributes exactly two
                // digits.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable; the empty string signals that
        // failure.
        return "";
    }

    public static void showErrorDialog(Context _context, String title, String message)
    {
        // Uses the application context with FLAG_ACTIVITY_NEW_TASK so the activity can start from
        // any context, not only an Activity. FLAG_ACTIVITY_CLEAR_TASK clears the task the activity
        // starts in.
        Intent intent = new Intent(_context.getApplicationContext(),   ErrorDialogActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(intent);
    }

    public static void unlockScreen(Context _context)
    {

    }

    public static void setKioskPin(String Pin, Context _context)
    {
        // The PIN is stored in the private "OspPrefs" file under "KioskPin". commit writes
        // synchronously, so a getKioskPin call right afterwards sees the new value.
        SharedPreferences pref = _context.getSharedPreferences("OspPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("KioskPin", Pin);
        editor.commit();
    }

    public static String getKioskPin(Context _context)
    {
        SharedPreferences pref = _context.getSharedPreferences("OspPrefs", Context.MODE_PRIVATE);
        // Returns a fixed default when no PIN has been stored yet.
        return pref.getString("KioskPin", "0000");
    }
}
