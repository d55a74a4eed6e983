/*
 * Turns one JSON record of a device's usage into read-only traffic counters plus date parts for
 * display. The constructor reads the user and device ids, passes the "vpn_date" text to
 * initDeviceHistoryInfo to fill date, monthCode, year, month and day, then reads both traffic
 * counters, which getTrafficMB combines.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAccountDeviceStatistic {
    private static final String LOG_TAG = "KSAccountDeviceStatistic";

    private final String username;
    private final String deviceID;
    private Date date;
    private final long outputTraffic;
    private final long inputTraffic;
    private String month;
    private String day;
    private int monthCode = 0;
    private int year;

    public KSAccountDeviceStatistic(JSONObject jsonObject) throws JSONException {
        // isNull is true when the key is absent and when it holds JSON null, so either case gives
        // null here and 0 for the traffic counters below.
        username = jsonObject.isNull("username") ? null : jsonObject.getString("username");
        deviceID = jsonObject.isNull("deviceid") ? null : jsonObject.getString("deviceid").toUpperCase();
        String usageDate = jsonObject.isNull("vpn_date") ? null : jsonObject.getString("vpn_date");

        if (usageDate != null)
            initDeviceHistoryInfo(usageDate);

        inputTraffic = jsonObject.isNull("acctinputoctets") ? 0 : jsonObject.getLong("acctinputoctets");
        outputTraffic = jsonObject.isNull("acctoutputoctets") ? 0 : jsonObject.getLong("acctoutputoctets");
    }

    /**
     * If parsing fails the exception is only printed, so date, month and day stay null and
     * monthCode and year stay 0.
     */
    private void initDeviceHistoryInfo(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            date = dateFormat.parse(dateString);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.MONTH counts from zero, so a March date gives 2, not 3.
            monthCode = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            month = new SimpleDateFormat("LLLL", Locale.getDefault()).format(date).toUpperCase();
            day = new SimpleDateFormat("dd").format(date).toUpperCase();
            // Only days 01 to 09 start with '0', and their second digit is never '0', so removing
            // every '0' drops just the leading one: "07" becomes "7", while "10" is untouched.
            if (day.charAt(0) == '0')
                day = day.replace("0", "");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public Date getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public long getInputTraffic() {
        return inputTraffic;
    }

    public String getMonth() {
        return month;
    }

    public int getMonthCode() {
        return monthCode;
    }

    public long getOutputTraffic() {
        return outputTraffic;
    }

    public float getTrafficMB(){
        // Sums both directions and divides by 1024 twice: 1048576 plus 524288 gives 1.5.
        return (inputTraffic + outputTraffic) / 1024f / 1024f;
    }

    public String getUsername() {
        return username;
    }

    public int getYear() {
        return year;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setMonth(String month) {
        this.month = month;
    }
}
