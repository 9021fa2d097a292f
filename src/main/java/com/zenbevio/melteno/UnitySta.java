/*
 * Keeps start statistics in user prefs. Long and double values are stored as strings and parsed on
 * each read. onAppStart is the only writer of the activation time, the open day and the daily
 * count, and the getters read back what it stored. Country code and ad revenue are written by
 * their own setters, and revenue builds up through the synchronized addAdRevenue.
 */
package com.zenbevio.melteno;

import com.melteno.common.UserPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Start statistics kept in prefs: first activation, starts per day, country and ad revenue.
 */
public class UnitySta {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Records the first activation time once and counts today's starts, from 1 on a new day.
     */
    public static void onAppStart() {
        if (getAppActivateTime() == 0) {
            UserPrefs.setStringForKey("sta_activate_time", String.valueOf(System.currentTimeMillis()));
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The count continues only when the stored day is today, e.g. the third start today gives
        // 3. A new day, or no stored day, starts from 0.
        int times = today.equals(UserPrefs.getStringForKey("sta_open_day", "")) ? getAppOpenTimesDaily() : 0;
        UserPrefs.setStringForKey("sta_open_day", today);
        UserPrefs.setIntegerForKey("sta_open_times_daily", times + 1);
    }

    /**
     * Milliseconds since the epoch; 0 before the first start.
     */
    public static long getAppActivateTime() {
        return Long.parseLong(UserPrefs.getStringForKey("sta_activate_time", "0"));
    }

    /**
     * Whole days since activation, 0 on the first day.
     */
    public static int getAppOpenDays() {
        long activateTime = getAppActivateTime();
        long now = System.currentTimeMillis();
        // A clock set back before activation gives 0 instead of a negative number of days.
        if (activateTime == 0 || now < activateTime) {
            return 0;
        }
        // Integer division rounds down with fixed 86,400,000 ms days. Activation 47 hours ago
        // gives 1, and 49 hours ago gives 2.
        return (int) ((now - activateTime) / DAY_MS);
    }

    public static int getAppOpenTimesDaily() {
        return UserPrefs.getIntegerForKey("sta_open_times_daily", 0);
    }

    public static String getCountryCode() {
        return UserPrefs.getStringForKey("sta_country_code", "");
    }

    public static void setCountryCode(String countryCode) {
        UserPrefs.setStringForKey("sta_country_code", countryCode);
    }

    /**
     * The sum of the ad revenue paid so far, in USD.
     */
    public static double getAdRevenue() {
        return Double.parseDouble(UserPrefs.getStringForKey("sta_ad_revenue", "0"));
    }

    /**
     * Read and write form one step for callers of this method, so two concurrent additions of 0.5
     * to a stored 1.0 give 2.0, not 1.5.
     */
    public static synchronized void addAdRevenue(double revenue) {
        UserPrefs.setStringForKey("sta_ad_revenue", String.valueOf(getAdRevenue() + revenue));
    }
}
