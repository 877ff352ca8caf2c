package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Capture lines and where a capture chain may go on (Game.finishApply), played by taps. */
public class CaptureRulesTest extends AppTestBase
{
    @Test
    public void approachTakesTheLineAndTheChainGoesOnButNotBack()
    {
        start();
        position("...1.....",
                 ".........",
                 ".12.11...",
                 ".........",
                 ".........");
        tap(2, 2);
        tap(3, 2);
        tap(4, 2);              // approach
        assertEquals(0, board.get(4, 2));
        assertEquals(0, board.get(5, 2));
        assertEquals(1, board.get(1, 2));
        // Back to (2,2) would capture (1,2) by approach, but (2,2) was visited this turn.
        assertFalse(board.isHighlighted(2, 2, IBoard.HighlightPossibleCapture));
        assertTrue(board.isHighlighted(3, 1, IBoard.HighlightPossibleCapture));
        assertEquals(2, game().getCurPlayer());

        tap(4, 4);              // not offered: ignored
        assertEquals(2, board.get(3, 2));
        tap(3, 1);
        assertEquals(0, board.get(3, 0));
        assertEquals(1, game().getCurPlayer());
        assertEquals("Android's turn", title());
    }

    @Test
    public void withdrawalTakesTheLineAndTheChainDoesNotGoStraightOn()
    {
        start();
        position(".........",
                 ".........",
                 "112..1...",
                 ".........",
                 ".........");
        tap(2, 2);
        tap(3, 2);              // only withdrawal captures: no choice asked
        assertEquals(0, board.get(0, 2));
        assertEquals(0, board.get(1, 2));
        // On to (4,2) would capture (5,2) by approach, but it is the same direction.
        assertEquals(1, board.get(5, 2));
        assertEquals(1, game().getCurPlayer());
    }
}
