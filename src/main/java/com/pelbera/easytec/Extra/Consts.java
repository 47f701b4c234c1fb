/*
 * Shared string constants: settings keys, JSON field names used in requests and answers, one
 * Intent extra name, and the API base address.
 */
package com.pelbera.easytec.Extra;

/**
 * Setting names and the server's JSON field names.
 */
public class Consts {
    public static final String is_logged_in = "is_logged_in";
    public static final String device_counter = "device_counter";
    public static final String generated_serial_no = "generated_serial_no";
    public static final String device_serial_number = "device_serial_number";
    public static final String applications = "applications";
    public static final String status = "status";
    public static final String data = "data";
    public static final String package_name = "package_name";
    public static final String app_name_str = "app_name";
    public static final String open_date = "open_date";
    public static final String start_time = "start_time";
    public static final String end_time = "end_time";
    public static final String usage_time = "usage_time";
    public static final String profile_id = "profile_id";
    /**
     * An Intent extra, not a setting: MainActivity closes the app when it is true.
     */
    public static final String exit_app = "exit_app";

    /**
     * The API's base address; the system property easytec.api points it elsewhere.
     */
    public static String apiUrl() {
        // Retrofit requires the base address to end in a slash. RetrofitExtra reads this only
        // once, so setting the property after the first call changes nothing.
        return System.getProperty("easytec.api", "https://api.service.example/api/v1/");
    }
}
