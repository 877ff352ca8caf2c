/*
 * Plays one move against a level-2 AI and waits for its reply. It then checks the position, title,
 * AI level and undo history after an activity recreate, and again after a full teardown and fresh
 * start.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

/** The game, its history and the players survive rotation and a cold start. */
public class SavedGameTest extends AppTestBase
{
    @Test
    public void rotationAndAColdStartBringTheSamePositionBack()
    {
        start();
        activity.startAIGame(true, 2, true);
        tap(3, 3);
        tap(4, 2);
        assertTrue(awaitHumansTurn());
        String position = snapshot();

        controller.recreate();
        activity = controller.get();
        // The recreated activity has its own views, so the board is looked up again.
        board = (Board) activity.findViewById(R.id.board);
        assertEquals(position, snapshot());
        assertEquals("Your turn", title());

        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        start();
        assertEquals(position, snapshot());
        assertEquals("Your turn", title());
        assertEquals(2, ((AIPlayer) game().getPlayer(1)).getLevel());
        assertTrue(game().canUndo());
        click(R.id.undoButton);
        // One undo goes back to the opening, with 22 pieces each.
        assertEquals(22, board.numPieces(1));
        assertEquals(22, board.numPieces(2));
    }
}
