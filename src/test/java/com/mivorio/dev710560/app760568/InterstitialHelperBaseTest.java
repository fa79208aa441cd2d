package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /**
     * The ad side: an interstitial with the timing given, which shows when it is told it can.
     */
    static class Interstitial extends InterstitialHelperBase {
        /**
         * Action timing constant, handed to the base class through getState.
         */
        final int timing;
        final boolean canShow;
        final List<String> events;

        Interstitial(int timing, boolean canShow, List<String> events) {
            this.timing = timing;
            this.canShow = canShow;
            this.events = events;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean isReadyToShow(Activity activity) {
            return canShow;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            // Records each attempt so the test can see where the action falls relative to it.
            events.add(canShow ? "shown" : "not shown");
            return canShow;
        }

        @Override
        protected boolean isAvailable() {
            return canShow;
        }

        @Override
        protected void load() {
        }
    }

    @After
    public void tearDown() {
        // The receiver is registered on the shared application, so it is unregistered after every
        // test.
        InterstitialHelperBase.unregisterAudioReceiver(Host.app());
    }

    private List<String> show(int timing, boolean canShow, boolean closed) {
        List<String> events = new ArrayList<>();
        Interstitial ad = new Interstitial(timing, canShow, events);
        ad.show(null, () -> events.add("action"));
        // Ends the ad either by closing it or by failing it, which decides whether the
        // ON_AD_FAILED timings fire.
        if (closed) {
            ad.onAdClosed();
        } else {
            ad.onAdFailed();
        }
        return events;
    }

    @Test
    public void showRunsTheActionAtTheTimingsPointOrAtOnceWhenTheAdCannotShow() {
        // Traces: BEFORE_SHOW runs the action before tryShow; ON_AD_FAILED with a closed ad never
        // runs it; an ad that cannot show fails and still runs the action after the failed
        // attempt.
        assertEquals(List.of("action", "shown"), show(InterstitialActionTiming.BEFORE_SHOW, true, true));
        assertEquals(List.of("shown", "action"), show(InterstitialActionTiming.AFTER_SHOW, true, true));
        assertEquals(List.of("shown", "action"), show(InterstitialActionTiming.ON_AD_FAILED, true, false));
        assertEquals(List.of("shown"), show(InterstitialActionTiming.ON_AD_FAILED, true, true));
        assertEquals(List.of("shown", "action"), show(InterstitialActionTiming.ON_AD_FAILED_OR_CLOSED, true, true));
        assertEquals(List.of("not shown", "action"), show(InterstitialActionTiming.ON_AD_FAILED_OR_CLOSED, false, false));
    }

    private void command(AudioService service, String action, int track) throws Exception {
        Intent intent = new Intent(action);
        // Track index -1 goes with pause, which names no track.
        intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", track);
        service.onStartCommand(intent, 0, 1);
        // Runs the service's work until it is playing or paused after the command.
        Host.await(() -> service.isPlaying() || service.isPaused());
    }

    @Test
    public void theReceiverKeepsTheItemOfTheFirstPauseAfterItIsAwaited() throws Exception {
        Host.installMedia();
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistExpander("ads", "Ads").expand(new String[]{"morning_bell.mp3", "evening_chime.mp3"},
                new String[]{"Morning Bell", "Evening Chime"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build());
        // Clears static state that other tests may have left.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.registerAudioReceiver(Host.app());

        command(service, service.getPlayAction(), 0);
        command(service, service.getPauseAction(), -1);
        // Before awaitingItem is set, a pause records nothing.
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelperBase.awaitingItem = true;
        command(service, service.getPlayAction(), 0);
        command(service, service.getPauseAction(), -1);
        // The second pause, on track 1, does not replace the item captured by the first.
        command(service, service.getPlayAction(), 1);
        command(service, service.getPauseAction(), -1);
        assertEquals("Morning Bell", InterstitialHelperBase.currentItem.title);
    }
}
