/*
 * Tests the rules on a Robolectric application with no activity. Boards are built from text rows
 * and legal moves are compared as strings. Winners are read from Board and from its overlay,
 * bundles are stored in and read back from the default SharedPreferences, and achievements report
 * through a listener. Each test builds its own board or bundle.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the game rests on: legal moves, the winner, the saved bundles, achievements. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each string is one row, the first being y=0, and each character is one x. '1' and '2' are
     * the players' pieces and '.' is empty, so (4,2) is the middle of the third string.
     */
    private Board board(String... rows)
    {
        Board b = new Board(context, null);
        AppTestBase.fill(b, rows);
        return b;
    }

    /**
     * A null from lists moves for every piece of the player; a position lists only the piece
     * there.
     */
    private static List<String> moves(IReadOnlyBoard b, int player, IReadOnlyBoard.Position from)
    {
        List<String> res = new ArrayList<String>();
        for (Iterator<IBoard.Move> i = Utilities.legalMoves(b, player, from); i.hasNext(); )
            res.add(i.next().toString());
        return res;
    }

    @Test
    public void capturesAreTheOnlyLegalMovesWhileThereAreAny()
    {
        // Player 2 could capture here too, going from (4,2) to (3,2) and approaching (2,2), yet
        // the query for (8,4) below still returns that corner's three steps.
        Board b = board(".........",
                        ".........",
                        "..1.2....",
                        ".........",
                        "........2");
        // (2,2) to (3,2) approaches (4,2); nothing else of player 1's captures.
        assertEquals(List.of("((2,2) => (3,2) by approach)"), moves(b, 1, null));
        // Asked for one piece only, its plain moves stand: the corner (8,4) has three.
        assertEquals(3, moves(b, 2, new IReadOnlyBoard.Position(8, 4)).size());
        // Without captures every step to an empty neighbour is legal, diagonals only from
        // strong points: (4,2) has eight, (4,1) four.
        assertEquals(8, moves(board(".........", ".........", "....2....", ".........", "........1"),
                              2, null).size());
        assertEquals(4, moves(board(".........", "....2....", ".........", ".........", "........1"),
                              2, null).size());
    }

    @Test
    public void aMoveOnTheOverlayTakesTheLineAndLeavesTheBoardAlone()
    {
        // Stepping the 2 from x=0 into x=1 meets the four 1s at x=2..5, so the overlay must take
        // all four while b keeps them.
        Board b = board(".........", ".........", "2.1111..2", ".........", ".........");
        IReadOnlyBoard after = Utilities.ifBoard(b, new IBoard.Move(
            new IReadOnlyBoard.Position(0, 2), new IReadOnlyBoard.Position(1, 2), false));
        assertEquals(4, b.numPieces(1));
        assertEquals(0, after.numPieces(1));
        assertEquals(0, after.get(0, 2));
        assertEquals(2, after.get(1, 2));
        assertEquals(2, b.get(0, 2));
    }

    @Test
    public void theWinnerIsWhoeverLeavesTheOtherNoPiecesOrNoMoves()
    {
        // 0 means no winner yet, as both players still have a piece and a move.
        assertEquals(0, board(".........", ".........", "....2....", ".........", "1........").winner());
        assertEquals(2, board(".........", ".........", "....2....", ".........", ".........").winner());
        // Player 1 at (0,0) is walled in by player 2.
        Board walled = board("12.......", "22.......", ".........", ".........", ".........");
        // (0,0) touches only (1,0), (0,1) and (1,1), all held by 2s, so player 1 loses with a
        // piece still on the board.
        assertEquals(2, walled.winner());
        // An overlay with no move added must agree with the board beneath it.
        assertEquals(2, new IReadOnlyBoard.OverlayBoard(walled).winner());
        assertFalse(Utilities.hasLegalMove(walled, 1));
    }

    @Test
    public void bundlesRoundTripThroughPreferences()
    {
        // The '/', '#' and ':' in keys and values must survive the encoding; 1L << 40 is past the
        // int range.
        Bundle inner = new Bundle();
        inner.putIntArray("a/b#c", new int[] {4, 7});
        Bundle b = new Bundle();
        b.putInt("i", 1);
        b.putLong("l", 1L << 40);
        b.putFloat("f", 1.5f);
        b.putBoolean("z", true);
        b.putString("s", "x:y");
        b.putByte("b", (byte) 3);
        b.putChar("c", 'q');
        b.putCharSequence("cs", new StringBuilder("seq"));
        b.putBundle("inner", inner);
        // The reader drops an empty nested bundle, so of the ten keys put here nine come back.
        b.putBundle("empty", new Bundle());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Utilities.writeBundleToPreferences(editor, "saved", b);
        editor.commit();

        Bundle back = Utilities.readBundleFromPreferences(prefs, "saved", true);
        assertEquals(1, back.getInt("i"));
        assertEquals(1L << 40, back.getLong("l"));
        assertEquals(1.5f, back.getFloat("f"), 0f);
        assertTrue(back.getBoolean("z"));
        assertEquals("x:y", back.getString("s"));
        assertEquals(3, back.getByte("b"));
        assertEquals('q', back.getChar("c"));
        assertEquals("seq", back.getCharSequence("cs").toString());
        assertArrayEquals(new int[] {4, 7}, back.getBundle("inner").getIntArray("a/b#c"));
        assertFalse(back.containsKey("empty"));
        assertEquals(9, back.size());
        // For a name never written, true gives null and false gives an empty bundle.
        assertNull(Utilities.readBundleFromPreferences(prefs, "nothing", true));
        assertTrue(Utilities.readBundleFromPreferences(prefs, "nothing", false).isEmpty());
    }

    @Test
    public void anAchievementIsAnnouncedOnceAtItsThreshold()
    {
        List<String> announced = new ArrayList<String>();
        Achievements achievements = new Achievements(context);
        // Titles are recorded in the order they are announced.
        achievements.setAchievementListener((c, a) -> announced.add(a.getTitle(c)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < 9; i++)
            achievements.incrAchievementCounter(Achievements.VETERAN);
        assertFalse(Achievements.VETERAN.achieved(prefs));
        assertTrue(announced.isEmpty());
        // The tenth and eleventh increments give one Veteran announcement between them, and the
        // counter goes on to 11.
        achievements.incrAchievementCounter(Achievements.VETERAN);
        achievements.incrAchievementCounter(Achievements.VETERAN);
        achievements.incrAchievementCounter(Achievements.BIG_CAPTURE);
        assertEquals(List.of("Veteran", "Big capture"), announced);
        assertEquals(11, Achievements.VETERAN.getCounter(prefs));
        assertTrue(Achievements.VETERAN.achieved(prefs));
    }
}
