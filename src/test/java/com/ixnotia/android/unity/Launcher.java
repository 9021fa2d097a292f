/*
 * Runs one full app start under Robolectric, either as a JUnit test or from main, which runs that
 * same test through JUnitCore and turns its result into the process exit code. The test polls the
 * main looper until three signs of a finished start appear together or 15 seconds pass. It then
 * accepts the consent dialog if one showed, closes the activity and prints the TA and BaseLink
 * events held by StandInServer.
 */
package com.ixnotia.android.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.melteno.google_ad_manager.DGAdMediationManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The start: the app from its manifest (TestGlobalApplication starts the stand-in server first)
 * and the Unity host activity, run until the IP lookup, remote config, consent dialog, ads start
 * and attribution have happened, then closed. Prints the app's log and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        // Runs this class's own test; each failure's stack trace is printed before exiting with 1,
        // or with 0 when everything passed.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The wait ends when Adjust has an attribution, the ad manager has a country code and a
        // dialog has shown, or after 15 seconds; a timeout fails nothing and the run goes on with
        // whatever state was reached.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline && !(Adjust.getAttribution() != null
                && DGAdMediationManager.INSTANCE.getCountryCode() != null
                && ShadowDialog.getLatestDialog() != null)) {
            // Idling runs the tasks posted to the main thread, and the sleep gives other threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no dialog by the end of the wait there is nothing to click, and the run still
        // closes the activity.
        if (consent != null) {
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
        Thread.sleep(500);
        StandInServer server = StandInServer.start();
        System.out.println("---- the stand-in server received ----");
        server.taEvents().forEach(e -> System.out.println("TA       " + e));
        server.baseLinkEvents().forEach(e -> System.out.println("BaseLink " + e));
    }
}
