/*
 * A single instance keeps the settings from initCMP. setCMPListener reads the stored show count
 * and choice from UserPrefs and then builds the dialog, so initCMP must run first; until it does,
 * activity is null and nothing is shown.
 */
package com.melteno.privacy;

import android.app.Activity;
import android.app.AlertDialog;

import com.bigc.daily.jigsaw.puzzles.R;
import com.melteno.common.UserPrefs;

/**
 * Asks for consent with a plain dialog while CMP is on and no choice is stored, at most
 * 1 + continuesTimes times.
 */
public class PrivacyManager {
    /**
     * Read with -1 as the value for no stored choice; 1 means consent and 0 means refusal.
     */
    private static final String KEY_CHOICE = "cmp_choice";
    private static final String KEY_SHOW_TIMES = "cmp_show_times";
    private static final PrivacyManager INSTANCE = new PrivacyManager();

    private Activity activity;
    private boolean cmpOn;
    private int continuesTimes;

    public static PrivacyManager getInstance() {
        return INSTANCE;
    }

    public void initCMP(Activity activity, boolean cmpOn, int continuesTimes) {
        this.activity = activity;
        this.cmpOn = cmpOn;
        this.continuesTimes = continuesTimes;
    }

    /**
     * Shows the dialog when it is due; the show is reported from the dialog's show listener and
     * the choice from its buttons.
     */
    public void setCMPListener(DgCMP.CMPListener listener) {
        int shownTimes = UserPrefs.getIntegerForKey(KEY_SHOW_TIMES, 0);
        // With continuesTimes 2 the dialog appears at most 3 times; once a choice is stored it
        // never appears again.
        if (!cmpOn || activity == null || UserPrefs.getIntegerForKey(KEY_CHOICE, -1) != -1
                || shownTimes >= 1 + continuesTimes) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.cmp_title)
                .setMessage(R.string.cmp_message)
                .setPositiveButton(R.string.cmp_consent, (d, which) -> choose(listener, true))
                .setNegativeButton(R.string.cmp_not_consent, (d, which) -> choose(listener, false))
                .create();
        dialog.setOnShowListener(d -> {
            // Counted when the dialog shows, not when it is built. shownTimes was read before the
            // dialog, so the new count is one more than that read.
            UserPrefs.setIntegerForKey(KEY_SHOW_TIMES, shownTimes + 1);
            listener.onCMPShow(shownTimes == 0);
        });
        // Closing the dialog without pressing a button neither stores a choice nor calls
        // onCMPDismiss, so it may show again on a later call.
        dialog.show();
    }

    private void choose(DgCMP.CMPListener listener, boolean consent) {
        // Stored before the listener runs, so the listener already sees the choice in UserPrefs.
        UserPrefs.setIntegerForKey(KEY_CHOICE, consent ? 1 : 0);
        listener.onCMPDismiss(consent);
    }
}
