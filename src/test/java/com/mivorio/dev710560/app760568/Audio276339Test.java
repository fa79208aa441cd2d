/*
 * Drives the Audio276339 screen through ScreenDriver and checks the context-menu groups offered on
 * track rows before and after each menu action. Rows 0 and 2 differ only by group 18, and after
 * each action the test waits on the service state before reading the groups again.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio276339Test extends ScreenDriver {

    public Audio276339Test() {
        super("Audio276339");
    }

    @Test
    public void theRowMenuOffersWhatTheTrackCanDoAndActsOnTheService() throws Exception {
        open();
        assertEquals(Set.of(6, 4, 14, 18), contextGroups(0));
        assertEquals(Set.of(6, 4, 14), contextGroups(2));

        // Selecting group 14 on row 1 starts Evening Chime and swaps 14 for 16 and 17; selecting
        // 16 pauses and brings 14 back, and selecting 17 stops playback.
        selectContextItem(14, 1);
        Host.await(() -> service.isPlaying() && "Evening Chime".equals(service.getNowPlayingText()));
        assertEquals(Set.of(6, 4, 16, 17, 18), contextGroups(1));
        selectContextItem(16, 1);
        Host.await(() -> service.isPaused());
        assertEquals(Set.of(6, 4, 14, 17, 18), contextGroups(1));
        selectContextItem(17, 1);
        Host.await(() -> service.isStopped());
    }
}
