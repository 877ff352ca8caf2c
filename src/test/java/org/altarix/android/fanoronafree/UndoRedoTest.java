/*
 * Plays one human move and the AI's reply, then goes back and forth between the opening and that
 * reply. It does this through the undo and redo buttons, menu items and swipes, checking each time
 * the position and which menu items are enabled.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Undo and redo through the history, by button, menu and swipe. */
public class UndoRedoTest extends AppTestBase
{
    @Test
    public void undoAndRedoGoToWhereTheHumanWasToMove()
    {
        start();
        String opening = snapshot();
        assertFalse(enabled(R.id.undoMenuItem));
        assertFalse(enabled(R.id.redoMenuItem));
        tap(3, 3);
        tap(4, 2);
        assertTrue(awaitHumansTurn());
        String afterReply = snapshot();
        assertTrue(enabled(R.id.undoMenuItem));
        assertFalse(enabled(R.id.redoMenuItem));

        click(R.id.undoButton);             // past the AI's turn, to the opening
        assertEquals(opening, snapshot());
        assertEquals("Your turn", title());
        assertFalse(enabled(R.id.undoMenuItem));
        assertTrue(enabled(R.id.redoMenuItem));

        select(R.id.redoMenuItem);
        assertEquals(afterReply, snapshot());
        select(R.id.undoMenuItem);
        assertEquals(opening, snapshot());
        // A swipe with true redoes and one with false undoes, as the snapshots show.
        swipe(true);
        assertEquals(afterReply, snapshot());
        swipe(false);
        assertEquals(opening, snapshot());
        click(R.id.redoButton);
        assertEquals(afterReply, snapshot());
        click(R.id.undoButton);

        // A new move drops what could be redone.
        tap(3, 2);
        tap(4, 2);
        tap(2, 2);
        // Having undone to the opening, the new move drops the AI reply that redo could have
        // restored.
        assertFalse(game().canRedo());
        assertTrue(game().canUndo());
    }
}
