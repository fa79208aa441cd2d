/*
 * Base for interstitial ad helpers. show stores a caller's action, and the subclass's getState
 * timing decides whether that action runs before the ad, after tryShow returns, or when the ad
 * fails or closes. Each path clears the action once it has run and tells AdManager the
 * interstitial finished. Static fields, shared by all instances, hold audio state, and a single
 * receiver registered through registerAudioReceiver records the current item on a Paused broadcast
 * while awaitingItem is set.
 */
package com.mivorio.dev710560.app760568;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean interstitialEnabled = true;

    // State variables shared between multiple instances
    static AudioItem currentItem;
    static boolean playing;
    static boolean awaitingItem;
    private static AudioServiceReceiver audioServiceReceiver;

    static Context appContext;

    /**
     * Registers at most one receiver, and repeat calls do nothing until unregisterAudioReceiver
     * clears it.
     */
    static void registerAudioReceiver(final Context context) {
        if (audioServiceReceiver == null) {
            final IntentFilter i = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioServiceReceiver, i);
        }
    }

    static void unregisterAudioReceiver(final Context context) {
        if (audioServiceReceiver != null) {
            try {
                context.unregisterReceiver(audioServiceReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // The field is cleared even if unregister threw, so a later register creates a new
            // receiver.
            audioServiceReceiver = null;
        }
    }

    protected abstract int getState();

    private Runnable pendingAction;

    /**
     * Clearing the action after it runs means it runs at most once for each show call.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * With BEFORE_SHOW the action runs first, and if tryShow then fails AdManager is notified a
     * second time with no action left. With AFTER_SHOW it runs once tryShow returns. A failed
     * tryShow runs the action at once under any timing.
     */
    public final boolean show(final Activity activity, Runnable onAdClosedAction) {
        pendingAction = onAdClosedAction;
        if (getState() == InterstitialActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        final boolean result = tryShow(activity);
        if (!result || getState() == InterstitialActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return result;
    }

    protected abstract boolean isReadyToShow(final Activity activity);

    protected abstract boolean tryShow(final Activity activity);

    protected abstract boolean isAvailable();

    protected abstract void load();

    protected void onShown() {
        // Do nothing by default
    }

    /**
     * AdManager is notified on every failure, but the action runs only for the failure-related
     * timings.
     */
    protected final void onAdFailed() {
        if (getState() == InterstitialActionTiming.ON_AD_FAILED || getState() == InterstitialActionTiming.ON_AD_FAILED_OR_CLOSED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Under ON_AD_FAILED a close leaves the action pending until the next show replaces it.
     */
    protected final void onAdClosed() {
        if (getState() == InterstitialActionTiming.ON_AD_FAILED_OR_CLOSED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
                // valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Only Paused is acted on. It stores the broadcast item once, then clears
                    // awaitingItem so later pauses leave it unchanged.
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev710560.app760568.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
