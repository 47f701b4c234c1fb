/*
 * A plain Serializable record of one app session; every field except id holds text as it is shown
 * and sent. Whole ArrayLists of these are written with Java serialization, so changing the fields
 * changes the default serial version, and lists stored earlier no longer read back.
 */
package com.pelbera.easytec.Model;

import java.io.Serializable;

/**
 * One app usage session; lists of these are stored in appanalytics.dat.
 */
public class ApplicationTimerModel implements Serializable {
    private int id;
    /**
     * Usage time as text, shown last in each row.
     */
    private String time;
    private String appName;
    private String appPackageName;
    /**
     * The date as text, such as 05-March-2024 in the tests.
     */
    private String date;
    /**
     * Start and end times are text in the form 10:15:00 AM.
     */
    private String startTime;
    private String endTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
