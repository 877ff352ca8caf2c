/*
 * Checks the new-game flow. The positive button of the opponent choice opens a dialog setting who
 * goes first, the AI level and forced captures; its choices take effect and are offered again
 * after the activity is rebuilt. The negative button opens a dialog for two names, where an
 * emptied name falls back to a default and both names are saved in the default shared preferences.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;

/** New games against the AI and between two humans. */
public class NewGameTest extends AppTestBase
{
    @Test
    public void theAIDialogStartsTheGameAndRemembersTheChoices()
    {
        start();
        Dialog config = chooseOpponent(AlertDialog.BUTTON_POSITIVE);
        config.findViewById(R.id.goFirstNoRadioButton).performClick();
        ((Spinner) config.findViewById(R.id.skillLevelSpinner)).setSelection(2);
        config.findViewById(R.id.forcedMovesNoRadioButton).performClick();
        config.findViewById(R.id.startButton).performClick();
        settle();

        assertFalse(config.isShowing());
        assertEquals(3, ((AIPlayer) game().getPlayer(1)).getLevel());
        assertTrue(game().getPlayer(2).isHuman());
        // Choosing not to go first gives the AI, player 1, the first turn.
        assertEquals(1, game().getCurPlayer());
        assertFalse(game().getUseForcedCaptures());
        assertEquals("Android's turn", title());
        // The AI search is cancelled so that it cannot move after the activity is torn down.
        game().getPlayer(1).cancelTurn();

        // The next start offers the same choices.
        controller.pause().stop().destroy();
        start();
        config = chooseOpponent(AlertDialog.BUTTON_POSITIVE);
        assertFalse(((RadioButton) config.findViewById(R.id.goFirstYesRadioButton)).isChecked());
        assertTrue(((RadioButton) config.findViewById(R.id.goFirstNoRadioButton)).isChecked());
        assertEquals(2, ((Spinner) config.findViewById(R.id.skillLevelSpinner)).getSelectedItemPosition());
        assertTrue(((RadioButton) config.findViewById(R.id.forcedMovesNoRadioButton)).isChecked());
        config.findViewById(R.id.cancelButton).performClick();
        settle();
        assertFalse(config.isShowing());
    }

    @Test
    public void theNamesDialogFallsBackToTheDefaultNames()
    {
        start();
        // The negative button picks a game between two humans and opens the names dialog.
        Dialog names = chooseOpponent(AlertDialog.BUTTON_NEGATIVE);
        ((EditText) names.findViewById(R.id.editName1)).setText("");
        ((EditText) names.findViewById(R.id.editName2)).setText("Red");
        names.findViewById(R.id.forcedMovesNoRadioButton).performClick();
        names.findViewById(R.id.humanNameOKButton).performClick();
        settle();

        assertTrue(game().isMultiplayer());
        assertFalse(game().getUseForcedCaptures());
        // The emptied first name falls back to Blue, whose turn comes first; after one move it is
        // Red's turn.
        assertEquals("Blue's turn", title());
        tap(3, 3);
        tap(4, 2);
        assertEquals("Red's turn", title());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The second field's name is stored under HUMAN1_NAME_KEY and the fallback for the emptied
        // first field under HUMAN2_NAME_KEY.
        assertEquals("Red", prefs.getString("HUMAN1_NAME_KEY", null));
        assertEquals("Blue", prefs.getString("HUMAN2_NAME_KEY", null));
    }
}
