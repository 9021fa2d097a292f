/*
 * Bridges game-side calls to listeners and tracks whether the app has gone to the background.
 * Calls such as onGameEvent, onUserLevel and setAccountId fan out to registered Listener objects
 * through AppContext.run. onPlayLevel, onExitLevel and onLevelEnd first persist the victory count,
 * then notify ListenerEx objects through listenerExs. The victory count and account id live in
 * UserPrefs, and listeners hear of them when the stored value changes. setContext must receive the
 * Application for the lifecycle flags to move; isAppDidStop, isAppPausedByUser and
 * onUserClickAction then read and adjust that shared static state.
 */
package com.zenbevio.melteno;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class UnityGame {

    public static final Event<ListenerEx> listenerExs = new Event<>();

    private static final List<Listener> sListeners = new ArrayList<>();

    private static Context sAppContext;
    private static String sGameActivityName;
    private static boolean sIsGameDidPause;
    private static boolean sIsAppPausedByUser;
    private static boolean sIsAppDidStop;
    private static boolean sIsUserAction;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means no activity
     * of the app is visible.
     */
    private static int nActivity;

    @Deprecated
    public static void setListener(Listener listener) {
        addListener(listener);
    }

    public static void addListener(Listener listener) {
        if (!sListeners.contains(listener))
            sListeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        sListeners.remove(listener);
    }

    public static Listener[] collectListeners() {
        synchronized (sListeners) {
            // Returns a fresh array copy, so listeners added or removed during dispatch do not
            // disturb the loop; null when none are registered, which every caller checks.
            return sListeners.isEmpty() ? null : sListeners.toArray(new Listener[0]);
        }
    }

    public static void onGameEvent(final String eventId) {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                Listener[] listeners = collectListeners(); 
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        listener.onGameEvent(eventId, null);
                    }
                }
            }
        });
    }

    public static void onGameEvent(final String eventId, final String extra) {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                Listener[] listeners = collectListeners(); 
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        listener.onGameEvent(eventId, extra);
                    }
                }
            }
        });
    }

    public static void onUserLevel(final int userLevel) {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                Listener[] listeners = collectListeners(); 
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        listener.onUserLevelDidChange(userLevel);
                    }
                }
            }
        });
    }

    public static int getVictoryCount() {
        return UserPrefs.getIntegerForKey("victory_count", 0);
    }

    public static void onPlayLevel(int level, int victoryCount, String extra) {
        // The count is saved before the ListenerEx callbacks run, so they already see the new
        // value from getVictoryCount.
        updateVictoryCount(victoryCount);
        listenerExs.notifyListeners(listener -> {
            listener.onLevelStart(level);
        });
    }

    public static void onExitLevel(int level, int victoryCount, String extra) {
        updateVictoryCount(victoryCount);
        listenerExs.notifyListeners(listener -> {
            listener.onLevelExit(level);
        });
    }

    public static void onLevelEnd(int level, boolean isWin, int victoryCount, String extra) {
        updateVictoryCount(victoryCount);
        listenerExs.notifyListeners(listener -> {
            // A single end call chooses one callback: isWin true gives onLevelComplete, false
            // gives onLevelFail.
            if (isWin)
                listener.onLevelComplete(level);
            else
                listener.onLevelFail(level);
        });
    }

    private static void updateVictoryCount(int victoryCount) {
        // Writing and notifying only on change keeps repeated calls quiet; with 3 stored, passing
        // 3 does nothing, while passing 4 stores 4 and sends onGameLevelDidChange(4).
        if (getVictoryCount() != victoryCount) {
            UserPrefs.setIntegerForKey("victory_count", victoryCount);
            AppContext.run(new Runnable() {
                @Override
                public void run() {
                    Listener[] listeners = collectListeners(); 
                    if (listeners != null) {
                        for (Listener listener : listeners) {
                            listener.onGameLevelDidChange(victoryCount);
                        }
                    }
                }
            });
        }
    }

    /* 支持判断应用最小化状态 */

    public static boolean isAppDidStop() {
        return sIsAppDidStop;
    }

    public static boolean isAppPausedByUser() {
        return sIsAppPausedByUser;
    }

    public static boolean isGameActivity(Activity activity) {
        // Matches the fully qualified class name given to setContext; before setContext, or with a
        // null name, every activity reads as not the game.
        return sGameActivityName != null && sGameActivityName.equals(activity.getClass().getName());
    }

    public static void setContext(Context context, String gameActivityName) {
        sAppContext = context;
        sGameActivityName = gameActivityName;
        // With a plain Context no callbacks are registered, so the pause and stop flags keep their
        // initial false values.
        if (sAppContext instanceof Application) {
            ((Application) sAppContext).registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // Any start clears the stop flag and any pending user-action mark.
                    ++nActivity;
                    sIsUserAction = false;
                    sIsAppDidStop = false;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    --nActivity;
                    // Only the last stop marks the app as backgrounded; with two activities,
                    // stopping one leaves nActivity at 1 and the flags untouched.
                    if (nActivity == 0) {
                        sIsAppDidStop = true;
                        // A stop not preceded by onUserClickAction is recorded as the user leaving
                        // the app.
                        if (!sIsUserAction) {
                            sIsAppPausedByUser = true;
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (!sIsGameDidPause && isGameActivity(activity)) {
                        sIsGameDidPause = true;
                    }
                    // Every pause clears the flag, so it can only be true after a stop that
                    // brought nActivity to zero with no user action marked.
                    sIsAppPausedByUser = false;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (sIsGameDidPause && isGameActivity(activity)) {
                        sIsGameDidPause = false;
                    }
                }
            });
        }
    }

    public static void onUserClickAction() {
        // Clicks count only while the game activity has paused and not yet resumed.
        if (!sIsGameDidPause)
            return;

        // Trace: the game pauses, then a click arrives; the pause left sIsAppPausedByUser false,
        // so sIsUserAction becomes true and the next full stop leaves sIsAppPausedByUser false. A
        // click after a user-pause stop instead clears that flag.
        if (sIsAppPausedByUser) {
            sIsAppPausedByUser = false;
        } else {
            sIsUserAction = true;
        }
    }

    public static void setAccountId(final String account_id) {
        String storedAccountId = UserPrefs.getStringForKey("account_id", "");
        // An empty stored id always counts as a change, so setting "" over "" still writes and
        // notifies.
        if (TextUtils.isEmpty(storedAccountId) || !storedAccountId.equals(account_id)) {
            UserPrefs.setStringForKey("account_id", account_id);
            AppContext.run(() -> {
                Listener[] listeners = collectListeners();
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        listener.onGameAccountDidChange(account_id);
                    }
                }
            });
        }
    }

    public static String getAccountId() {
        // Returns an empty string when no id has been stored.
        return UserPrefs.getStringForKey("account_id", "");
    }

    public interface Listener {
        void onGameEvent(String eventID, String attributes);

        void onUserLevelDidChange(int user_level);

        void onGameLevelDidChange(int victory_count);

        void onGameAccountDidChange(String account_id);
    }

    public interface ListenerEx {
        void onLevelStart(int game_level);

        void onLevelExit(int game_level);

        void onLevelComplete(int game_level);

        void onLevelFail(int game_level);
    }
}
