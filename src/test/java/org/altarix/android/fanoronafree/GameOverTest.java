/*
 * Plays a game to its end for each side and checks that the title and the latest toast name the
 * winner. Achievement counters in the default shared preferences are checked as well: a human win
 * increments some of them, an AI win leaves them at zero.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Game over, for either side. */
public class GameOverTest extends AppTestBase
{
    @Test
    public void aHumanWinIsShownAndCounted()
    {
        start();
        winQuickly();
        assertEquals("You won!", title());
        assertEquals("You won!", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // One quick win counts once toward VETERAN, EASY_WIN and LIGHTNING_PLAY but leaves
        // STRONG_VICTORY at zero.
        assertEquals(1, Achievements.VETERAN.getCounter(prefs));
        assertEquals(1, Achievements.EASY_WIN.getCounter(prefs));
        assertEquals(1, Achievements.LIGHTNING_PLAY.getCounter(prefs));
        assertEquals(0, Achievements.STRONG_VICTORY.getCounter(prefs));
    }

    @Test
    public void anAIWinIsShown()
    {
        start();
        position("....1....",
                 ".........",
                 ".........",
                 "....2....",
                 ".........");
        tap(4, 3);
        tap(4, 2);              // no capture; the AI's one capture then takes the last stone
        // The AI search may take a while, so the test waits up to twenty seconds for the human's
        // last stone to be gone.
        assertTrue(waitFor(() -> board.numPieces(2) == 0, 20000));
        // The capture animation and the status update must finish before the title is read.
        settle();
        assertEquals("The Android won!", title());
        assertEquals("The Android won!", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The AI's win adds nothing to the human's VETERAN counter.
        assertEquals(0, Achievements.VETERAN.getCounter(prefs));
    }
}
