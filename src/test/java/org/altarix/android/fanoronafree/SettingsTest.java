/*
 * Checks that the settings screen shows the name, colour-blind and sound preferences. It also
 * checks that colour-blind mode changes the button bar colour and the default player names, and
 * that sounds play only when enabled. Preferences are written before start() so the new activity
 * reads them, and Game's private media players are read by reflection to see whether they were
 * created and started.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The settings screen, colour-blind mode and sounds. */
public class SettingsTest extends AppTestBase
{
    /**
     * commit stores the value at once, before the activity that reads it is started.
     */
    private void setPref(String key, boolean value)
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putBoolean(key, value).commit();
    }

    /**
     * Reads a private field of the current Game by name; it throws if no such field exists.
     */
    private Object gameField(String name) throws Exception
    {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game());
    }

    @Test
    public void theSettingsScreenHoldsTheKeysTheGameReads()
    {
        start();
        click(R.id.settingsButton);
        // This is the intent the settings button fired; the Prefs activity is then built from it.
        Intent started = started();
        Prefs prefs = Robolectric.buildActivity(Prefs.class, started).setup().get();
        assertEquals("Name", prefs.findPreference("name").getTitle());
        assertEquals("Colour-blind mode", prefs.findPreference("colorblind").getTitle());
        assertEquals("Sounds", prefs.findPreference("sounds").getTitle());
    }

    @Test
    public void colourBlindModeTakesOtherColoursAndNames()
    {
        setPref("colorblind", true);
        start();
        int bar = ((ColorDrawable) activity.findViewById(R.id.buttonBar).getBackground()).getColor();
        assertEquals(activity.getResources().getColor(R.color.player2_cb), bar);
        Dialog names = chooseOpponent(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Orange", ((EditText) names.findViewById(R.id.editName1)).getText().toString());
        assertEquals("Sky blue", ((EditText) names.findViewById(R.id.editName2)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void soundsClickOnMovesAndCheerAHumanWin() throws Exception
    {
        String base = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        // Each raw sound is registered with the shadow media player under its android.resource
        // URI, as 100 ms of media ready without delay, so the players can load it.
        for (int id : new int[] {R.raw.player1_click, R.raw.player2_click, R.raw.cheer1, R.raw.cheer2, R.raw.cheer3, R.raw.tadah})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + id), new ShadowMediaPlayer.MediaInfo(100, 0));

        start();
        tap(3, 3);
        tap(4, 2);
        assertNull(gameField("player2_click"));     // sounds are off by default
        // Cancels player 1's turn, the AI's reply to this move, before a new game starts.
        game().getPlayer(1).cancelTurn();

        setPref("sounds", true);
        activity.startAIGame(true, 1, true);
        tap(3, 3);
        tap(4, 2);
        MediaPlayer click = (MediaPlayer) gameField("player2_click");
        assertNotNull(click);
        // A state past PREPARED shows the click was started, not just loaded.
        assertTrue(shadowOf(click).getState() != ShadowMediaPlayer.State.PREPARED);
        game().getPlayer(1).cancelTurn();

        activity.startAIGame(true, 1, true);
        winQuickly();
        boolean cheered = false;
        // At least one of the cheer players must have left PREPARED after the win.
        for (MediaPlayer cheer : (List<MediaPlayer>) gameField("cheers"))
            cheered |= shadowOf(cheer).getState() != ShadowMediaPlayer.State.PREPARED;
        assertTrue(cheered);
    }
}
