/*
 * Checks that a capture earning an achievement leaves a panel over the board that blocks taps,
 * disables the new-game menu item and holds the AI back until it is tapped away. It then checks
 * that the achievements screen, reached through the intent the menu item starts, lists each
 * achievement with its progress and a filled or outline trophy.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;

/** An achievement shows over the board until tapped away; the achievements screen. */
public class AchievementsTest extends AppTestBase
{
    @Test
    public void anAchievementBlocksTheBoardAndPausesTheAI()
    {
        start();
        // The human (player 2) at (0,2) moves right to (1,2) and approaches the row of five
        // player-1 stones, taking all of them; only the AI stone at (8,4) is left.
        position(".........",
                 ".........",
                 "2.11111..",
                 ".........",
                 "........1");
        tap(0, 2);
        tap(1, 2);              // five in one move: Big capture
        assertEquals(1, board.numPieces(1));
        assertTrue(board.isBlocked());
        ShadowCanvas.RectPaintHistoryEvent panel = shadowOf(drawBoard()).getLastDrawnRect();
        // The panel's left and right edges add up to the board's width only when the panel is
        // centred, within one pixel.
        assertEquals(board.getWidth(), panel.left + panel.right, 1);  // centred over the board
        assertFalse(enabled(R.id.newGameMenuItem));
        // waitFor returning false means (8,4) was never vacated in three seconds, so the AI made
        // no move while the panel was up.
        assertFalse(waitFor(() -> board.get(8, 4) == 0, 3000));  // the AI waits

        // A single achievement needed a single tap; once it is gone the AI moves its last stone
        // off (8,4).
        assertEquals(1, dismissAchievements());
        assertTrue(awaitHumansTurn());
        assertEquals(0, board.get(8, 4));

        select(R.id.achievementsMenuItem);
        Intent started = started();
        assertEquals(AchievementsActivity.class.getName(), started.getComponent().getClassName());
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class, started).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.achievementsListView);
        ListAdapter rows = list.getAdapter();
        // Of the 13 rows, row 0 shows the earned capture at 1/1 with the filled trophy and row 11
        // an unearned counter at 0/10 with the outline.
        assertEquals(13, rows.getCount());
        assertRow(rows.getView(0, null, list), "Big capture", "1/1", R.drawable.trophy);
        assertRow(rows.getView(11, null, list), "Veteran", "0/10", R.drawable.trophy_outline);
    }

    private static void assertRow(View row, String title, String progress, int trophy)
    {
        String text = ((TextView) row.findViewById(R.id.rowTitleDescTextView)).getText().toString();
        // A row's text must begin with the title and a colon and end with a blank line and the
        // progress; the actual text is the assertion message.
        assertTrue(text, text.startsWith(title + ": ") && text.endsWith("\n\n" + progress));
        ImageView image = (ImageView) row.findViewById(R.id.rowTrophyImageView);
        assertEquals(trophy, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
