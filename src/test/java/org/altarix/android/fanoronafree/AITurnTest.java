package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The AI's turn. */
public class AITurnTest extends AppTestBase
{
    @Test
    public void theAICapturesAndHandsTheTurnBack()
    {
        start();
        tap(3, 3);
        tap(4, 2);              // approach takes (5,1) and (6,0)
        assertEquals(20, board.numPieces(1));
        assertEquals("Android's turn", title());
        // It has captures, so it must take one.
        assertTrue(awaitHumansTurn());
        assertTrue(board.numPieces(2) < 22);
    }
}
