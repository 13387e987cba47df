/*
 * Schedules the start and stop alarms of a recurring night window by having AlarmManager broadcast
 * "startNM" or "stopNM" to ScreenReceiver. Each setting comes from the "InternetTimer" shared
 * preferences: start and stop hours and minutes as strings, plus one boolean per day for the
 * weekday set and one for the weekend set. startNightMode works only while ReceiverService is
 * among the running services. It finds the current or next start with calcStartTime and keeps it
 * in current_or_next_NM_calender. StopNightMode then places the stop at that start plus
 * DurationNM, so it depends on an earlier start call on the same instance. The static
 * pendingIntentNM and showToast are shared by all instances, and remaining times are turned into
 * short strings for the log and an optional toast.
 */
package de.zalnoria.internetcom;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.Toast;

import de.zalnoria.utils.MyLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NightMode {
    Context context = null;
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;
    /**
     * Set to true only by Time2String when it formats a non-positive interval, that is, when the
     * computed start already lies in the past; nothing here sets it back.
     */
    boolean isRunning = false;
    /**
     * Filled by startNightMode and read by StopNMin to place the stop alarm, so until a start call
     * it holds the time the instance was built.
     */
    Calendar current_or_next_NM_calender = Calendar.getInstance(); // current
                                                                   // or next
    AlarmManager alarmManager;
    /**
     * Static, so every instance shares it: it holds whichever start or stop PendingIntent was
     * built last, and stopNMIntents can cancel only that one.
     */
    static PendingIntent pendingIntentNM;

    String nm_start_time;
    String nm_stop_time;
    /**
     * A one-shot request for a toast: the start or stop call that shows the toast clears it again.
     */
    public static boolean showToast = false;

    @SuppressLint("InlinedApi")
    public NightMode(Context c) {
        context = c;
        mPrefs = context.getSharedPreferences("InternetTimer",
                Context.MODE_MULTI_PROCESS);
        editor = mPrefs.edit();
        alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Runs on the very first construction only; every weekday key is switched on and the flag
        // is stored as false, so later instances keep the user's day choices.
        if (mPrefs.getBoolean("nmDaysFirstTime", true)) {
            setAllDaysOn();
            editor.putBoolean("nmDaysFirstTime", false);
            editor.commit();
        }
    }

    void startNightMode() {
        // When ReceiverService is not running, the call does nothing at all.
        if (isServiceRunning()) {
            // The alarm of the last stored PendingIntent is cancelled before the static reference
            // is overwritten below.
            stopNMIntents();
            Intent intent = new Intent(context, ScreenReceiver.class);
            intent.setAction("startNM");
            pendingIntentNM = PendingIntent.getBroadcast(context, 456123789,
                    intent, 0);
            // If a window is already in progress, this is its past start, so the alarm is due at
            // once and the remaining time formats as "is running".
            current_or_next_NM_calender = calcStartTime();
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    current_or_next_NM_calender.getTimeInMillis(),
                    pendingIntentNM);
            ScreenReceiver.nightModeAlreadyManaged = true;
            nm_start_time = Time2String(current_or_next_NM_calender
                    .getTimeInMillis() - System.currentTimeMillis());
            MyLogger.Log((short) 16, nm_start_time);
            // No toast for a window already in progress, and showToast then stays set for the next
            // call.
            if (showToast && !nm_start_time.equals("is running")) {
                toastStartNMtime();
                showToast = false;
            }
        }
    }

    // Check if Service already running
    private boolean isServiceRunning() {
        boolean isServiceFound = false;
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services;
        // Without an ActivityManager the service counts as not running.
        if (manager != null) {
            services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if ("de.zalnoria.internetcom.ReceiverService".equals(service.service
                        .getClassName())) {
                    isServiceFound = true;
                    break;
                }
            }
            return isServiceFound;
        }
        return false;
    }

    Calendar calcStartTime() {
        // Collects candidate start instants. For each enabled day it adds that day's start in the
        // current calendar week plus the same instant one week later and one week earlier, so a
        // window begun last week or the occurrence after this week's is also present. Example: on
        // Saturday 23:00 with only Monday 22:00 enabled, this week's Monday is past and the +1
        // week candidate becomes the next start.
        ArrayList<Long> listLong = new ArrayList<Long>();
        long currentTime = System.currentTimeMillis();
        // The duration is computed once, from today's weekday or weekend setting, and applied to
        // every candidate of both sets.
        long duration = DurationNM();
        int startMin = Integer.parseInt(mPrefs.getString("nmMinsStart", "00"));
        int startHour = Integer.parseInt(mPrefs.getString("nmHoursStart", "22"));
        for (Integer day : getEnabledDays("")) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, startMin);
            c.set(Calendar.HOUR_OF_DAY, startHour);
            // The day of week is set last, so the calendar moves within its current week, as the
            // default locale defines it, and keeps the hour and minute.
            c.set(Calendar.DAY_OF_WEEK, day);
            long x = c.getTimeInMillis();
            listLong.add(x);
            listLong.add(x + DateUtils.WEEK_IN_MILLIS);
            listLong.add(x - DateUtils.WEEK_IN_MILLIS);
        }

        // Weekend days use their own start time from the "nmwe" keys, default 23:30.
        startMin = Integer.parseInt(mPrefs.getString("nmweMinsStart", "30"));
        startHour = Integer.parseInt(mPrefs.getString("nmweHoursStart", "23"));
        for (Integer day : getEnabledDays("we")) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, startMin);
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.set(Calendar.DAY_OF_WEEK, day);
            long x = c.getTimeInMillis();
            listLong.add(x);
            listLong.add(x + DateUtils.WEEK_IN_MILLIS);
            listLong.add(x - DateUtils.WEEK_IN_MILLIS);
        }

        // A night mode already in progress wins, otherwise the earliest
        // future start
        long ms = Long.MAX_VALUE;
        // The first past candidate whose window still covers now, in list order, ends the search;
        // otherwise the smallest future candidate wins.
        for (Long l : listLong) {
            if (l < currentTime && l + duration > currentTime) {
                ms = l;
                break;
            } else {
                if (l > currentTime) {
                    ms = Math.min(ms, l);
                }
            }
        }
        // With no enabled day in either set, ms stays Long.MAX_VALUE and the calendar is set to
        // that instant.
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(ms);
        return calNow;
    }

    /**
     * Schedules the "stopNM" broadcast at StopNMin, which is the start kept by the last
     * startNightMode plus the current DurationNM.
     */
    void StopNightMode() {
        Intent intent = new Intent(context, ScreenReceiver.class);
        intent.setAction("stopNM");
        pendingIntentNM = PendingIntent.getBroadcast(context, 456123789,
                intent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, StopNMin(), pendingIntentNM);
        ScreenReceiver.nightModeAlreadyManaged = true;
        nm_stop_time = Time2String(StopNMin() - System.currentTimeMillis());
        MyLogger.Log((short) 17, nm_stop_time);
        if (showToast) {
            toastStopNMtime();
            showToast = false;
        }
    }

    /**
     * Returns hour1:min1 minus hour2:min2 in milliseconds, negative when the first time is
     * earlier; for example (6, 0, 22, 0) gives -57,600,000, which is -16 h. The products are
     * computed in int before widening, and they fit for hours 0 to 23.
     */
    long getTime2Millisec(int hour1, int min1, int hour2, int min2) {
        long timeInMillisec_hour1 = hour1 * 60 * 60 * 1000;
        long timeInMillisec_hour2 = hour2 * 60 * 60 * 1000;
        long timeInMillisec_minute1 = min1 * 60 * 1000;
        long timeInMillisec_minute2 = min2 * 60 * 1000;
        long out1 = timeInMillisec_hour1 + timeInMillisec_minute1;
        long out2 = timeInMillisec_hour2 + timeInMillisec_minute2;
        return out1 - out2;
    }

    /**
     * Window length in milliseconds. It uses the weekend times when today is an enabled weekend
     * day and the weekday times otherwise. A stop at or before the start means the window crosses
     * midnight, so one day is added. With the defaults, 22:00 to 06:00 gives -16 h + 24 h = 8 h,
     * and 23:30 to 09:00 gives 9.5 h. Equal start and stop give 24 h.
     */
    long DurationNM() {
        int hstart = Integer.parseInt(mPrefs.getString("nmHoursStart", "22"));
        int mstart = Integer.parseInt(mPrefs.getString("nmMinsStart", "00"));
        int hstop = Integer.parseInt(mPrefs.getString("nmHoursStop", "06"));
        int mstop = Integer.parseInt(mPrefs.getString("nmMinsStop", "00"));
        long time_week = getTime2Millisec(hstop, mstop, hstart, mstart);

        // Duration of weekend night Mode
        hstart = Integer.parseInt(mPrefs.getString("nmweHoursStart", "23"));
        mstart = Integer.parseInt(mPrefs.getString("nmweMinsStart", "30"));
        hstop = Integer.parseInt(mPrefs.getString("nmweHoursStop", "09"));
        mstop = Integer.parseInt(mPrefs.getString("nmweMinsStop", "00"));
        long time_weekend = getTime2Millisec(hstop, mstop, hstart, mstart);
        if (isWeekendDay()) {
            if (time_weekend <= 0) {
                return time_weekend + DateUtils.DAY_IN_MILLIS;
            } else {
                return time_weekend;
            }
        } else {
            if (time_week > 0) {
                return time_week;
            } else {
                return time_week + DateUtils.DAY_IN_MILLIS;
            }
        }
    } // TODO find better implementation

    /**
     * Formats the absolute value as "Hh Mm", for example 5,400,000 ms gives "1h 30m". Twenty-four
     * hours or more go to Millis2DH, and zero is formatted as 1 ms, giving "0h 0m".
     */
    String Millis2HM(long ms) {
        ms = Math.abs(ms);
        String out = "";
        if (ms > 0) {
            int mins = (int) (ms / DateUtils.MINUTE_IN_MILLIS % 60);
            int hours = (int) (ms / DateUtils.HOUR_IN_MILLIS);
            if (hours < 24) {
                out = hours + "h " + mins + "m";
            } else {
                out = Millis2DH(ms);
            }
        } else {
            out = Millis2HM(1);
        }
        return out;

    }

    /**
     * Formats as "Dd Hh" with the hours left over after whole days, for example 50 h gives "2d
     * 2h". Zero or negative input is formatted as 1 ms, giving "0d 0h".
     */
    String Millis2DH(long ms) {
        String out = "";
        if (ms > 0) {
            int hours = (int) (ms / DateUtils.HOUR_IN_MILLIS);
            int days = (int) (ms / DateUtils.DAY_IN_MILLIS);
            hours = hours - days * 24;
            out = days + "d " + hours + "h";
        } else {
            out = Millis2DH(1);
        }
        return out;

    }

    /**
     * Under one hour it shows minutes and seconds, for example 125,000 ms gives "2m 5s"; longer
     * spans go through Millis2HM. A zero or negative interval means the start has passed, so it
     * sets isRunning and returns "is running", the exact text that startNightMode compares
     * against.
     */
    String Time2String(long ms) {
        String out = "";
        if (ms > 0) {
            if (ms < DateUtils.HOUR_IN_MILLIS) {
                int sec = (int) ((ms / 1000) % 60);
                int min = (int) ((ms / 1000) / 60);
                out = min + "m " + sec + "s";
            } else {
                out = Millis2HM(ms);
            }
        } else
            /* when the Alarm already started */{
            isRunning = true;
            out = "is running";
        }
        return out;
    }

    long StopNMin() {
        // DurationNM is recomputed for today at each call, while the start comes from the last
        // startNightMode.
        return current_or_next_NM_calender.getTimeInMillis() + DurationNM();
    }

    void stopNMIntents() {
        if (pendingIntentNM != null)
            alarmManager.cancel(pendingIntentNM);
    }

    /** day : 1=Sunday,2=Monday,...,7=Saturday --> 0=Monday,...,6=Sunday */
    int mapDayToMyOrder(int day) {
        return (day == 1) ? 6 : day - 2;
    }

    /** Wraps a day index into 0..6 */
    static int transform(int day) {
        // Subtracts 7 until the value is at most 6, for example 15 gives 8 and then 1; values
        // below 0 come back unchanged.
        return (day > 6) ? transform(day - 7) : day;
    }

    /**
     * day : 0=Monday,...,6=Sunday --> 2=Monday,...,7=Saturday,1=Sunday
     */
    int mapDayToJavaOrder(int day) {
        return (day == 6) ? 1 : day + 2;
    }

    /**
     * In weekday [Monday-Sunday] <=> [0-6]. Unset weekday keys count as enabled, unset weekend
     * keys as off, as in isWeekendDay.
     * 
     * @return enabled days as Calendar.DAY_OF_WEEK values
     */
    ArrayList<Integer> getEnabledDays(String we) {
        ArrayList<Integer> daysEnabled = new ArrayList<Integer>();
        for (int i = 0; i <= 6; i++) {
            // For example we = "we" and i = 4 read "nmweday4", which is Friday in the Monday-first
            // order and is added as Calendar.FRIDAY (6).
            if (mPrefs.getBoolean("nm" + we + "day" + i, we.equals(""))) {
                daysEnabled.add(mapDayToJavaOrder(i));
            }
        }
        return daysEnabled;
    }

    /**
     * Only the weekday keys "nmday0" to "nmday6" are written; the weekend keys stay as they were.
     */
    void setAllDaysOn() {
        for (int i = 0; i < 7; i++) {
            editor.putBoolean("nmday" + i, true);
        }
        editor.commit();
    }

    /**
     * True only on a Friday, Saturday or Sunday whose weekend key (index 4, 5 or 6 in the
     * Monday-first order) is set; this picks the duration that DurationNM returns.
     */
    boolean isWeekendDay() {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.FRIDAY) {
            return mPrefs.getBoolean("nmweday4", false);
        } else if (day == Calendar.SATURDAY) {
            return mPrefs.getBoolean("nmweday5", false);
        } else if (day == Calendar.SUNDAY) {
            return mPrefs.getBoolean("nmweday6", false);
        }
        return false;
    }

    /**
     * Shows nm_start_time, so it is only meaningful after startNightMode has filled that string.
     */
    private void toastStartNMtime() {
        Toast.makeText(context,
                String.format("Night Mode will start in: %s", nm_start_time),
                Toast.LENGTH_LONG).show();
    }

    private void toastStopNMtime() {
        Toast.makeText(context,
                String.format("Night Mode will stop in: %s", nm_stop_time),
                Toast.LENGTH_LONG).show();
    }
}
