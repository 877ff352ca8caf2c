/*
 * Launches the app as the launcher does and checks the first screen: the loading toast and the
 * help question come first. Then comes the default game, with the AI as player 1 and the human,
 * player 2, to move. Each side has 22 pieces, the centre (4,2) is empty and the button bar is in
 * player 2's colour.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase
{
    @Test
    public void launcherOpensTheDefaultGame()
    {
        start();
        assertEquals(activity.getString(R.string.loading_saved_game), ShadowToast.getTextOfLatestToast());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.readHelpQuestion), shadowOf(question).getMessage().toString());

        assertEquals("Your turn", title());
        assertTrue(!game().getPlayer(1).isHuman() && game().getPlayer(2).isHuman());
        assertEquals(2, game().getCurPlayer());
        assertEquals(22, board.numPieces(1));
        assertEquals(22, board.numPieces(2));
        assertEquals(0, board.get(4, 2));
        int bar = ((ColorDrawable) activity.findViewById(R.id.buttonBar).getBackground()).getColor();
        assertEquals(activity.getResources().getColor(R.color.player2), bar);
    }
}
