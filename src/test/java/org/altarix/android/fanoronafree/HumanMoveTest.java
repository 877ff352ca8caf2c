package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A human move. */
public class HumanMoveTest extends AppTestBase
{
    @Test
    public void tapsMoveAPieceAndTakeTheChosenLine()
    {
        start();
        String before = snapshot();
        tap(0, 0);              // the opponent's piece
        tap(4, 4);              // an own piece that can't move
        tap(3, 2);              // movable
        tap(0, 4);              // not a destination
        assertEquals(before, snapshot());

        tap(4, 2);              // both approach (5,2) and withdrawal (2,2) capture
        assertTrue(board.isHighlighted(5, 2, IBoard.HighlightPossibleCapture));
        assertTrue(board.isHighlighted(2, 2, IBoard.HighlightPossibleCapture));
        assertEquals(before, snapshot());
        tap(2, 2);              // take the withdrawal line
        assertEquals(2, board.get(4, 2));
        assertEquals(0, board.get(3, 2));
        assertEquals(0, board.get(2, 2));
        assertEquals(1, board.get(5, 2));
        assertEquals(21, board.numPieces(1));
        assertEquals("Android's turn", title());
    }
}
