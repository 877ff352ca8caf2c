/*
 * Checks the Stop control, which ends a capture chain before it runs out. With forced captures off
 * (the third argument of startAIGame is false) it hands the turn to the AI. Once a chain has ended
 * by itself it is disabled again, and with forced captures on it is disabled and ignored. The
 * shared helper leaves the human mid-chain with one follow-up capture offered.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stop ends a capture chain early, only with forced captures off. */
public class EndTurnTest extends AppTestBase
{
    private void captureWithAChainToFollow()
    {
        // The human stone at (2,0) moves to (3,0) and approaches (4,0); a further step to (3,1)
        // would approach (3,2).
        position("..2.1....",
                 ".........",
                 "...1.....",
                 ".........",
                 "........1");
        tap(2, 0);
        tap(3, 0);              // takes (4,0); (3,1) would go on to take (3,2)
        assertEquals(0, board.get(4, 0));
        assertTrue(board.isHighlighted(3, 1, IBoard.HighlightPossibleCapture));
    }

    @Test
    public void stopPassesTheTurnWhenCapturesAreNotForced()
    {
        start();
        activity.startAIGame(true, 1, false);
        captureWithAChainToFollow();
        assertTrue(enabled(R.id.stopMenuItem));
        // Stopping leaves (3,2) on the board, gives the AI its turn and clears canStop.
        click(R.id.stopButton);
        assertEquals(1, game().getCurPlayer());
        assertEquals("Android's turn", title());
        assertEquals(1, board.get(3, 2));
        assertFalse(game().canStop());
    }

    @Test
    public void aChainThatEndsByItselfLeavesStopDisabledForTheNextTurn()
    {
        start();
        activity.startAIGame(true, 1, false);
        position(".........",
                 "...1.....",
                 ".........",
                 "..2.11...",
                 "......1..");
        tap(2, 3);
        tap(3, 3);              // takes (4,3) and (5,3); (3,2) would go on to take (3,1)
        assertTrue(game().canStop());
        tap(3, 2);              // takes (3,1); nothing is left to take, so the turn passes
        assertTrue(awaitHumansTurn());
        // canStop was true during the previous human turn, so the menu item shows it was reset
        // once the chain ended by itself.
        assertFalse(enabled(R.id.stopMenuItem));
        click(R.id.stopButton);
        // A click on the button while Stop is disabled leaves the human's turn in place.
        assertEquals(2, game().getCurPlayer());
        assertEquals("Your turn", title());
    }

    @Test
    public void stopDoesNothingWhenCapturesAreForced()
    {
        start();
        captureWithAChainToFollow();
        // With forced captures left at their default here, Stop stays disabled even though a
        // follow-up capture is offered.
        assertFalse(enabled(R.id.stopMenuItem));
        click(R.id.stopButton);
        assertEquals(2, game().getCurPlayer());
        assertEquals("Your turn", title());
    }
}
