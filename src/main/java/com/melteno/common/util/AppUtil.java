/*
 * Finds the current process's name by matching its pid against the processes the ActivityManager
 * reports as running.
 */
package com.melteno.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class AppUtil {
    /**
     * The name of this process from the running processes, or null when it is not listed.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            // The pid from Process.myPid identifies this process, however many processes the app
            // runs.
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
