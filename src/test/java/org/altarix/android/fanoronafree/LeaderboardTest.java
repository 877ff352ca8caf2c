/*
 * Checks that won games are posted to a leaderboard server and that its answer (an assigned user
 * id, the game count, total and best) is kept in default shared preferences. That answer then goes
 * into the address the leaderboard menu item opens. A new name set in settings is also posted. A
 * local server from stubs/ is started before the class if nothing is listening on port 80 of the
 * loopback address, and stopped after it.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The leaderboard, against the stand-in in stubs/, which the hosts file in stubs/ points the app at. */
public class LeaderboardTest extends AppTestBase
{
    /**
     * This is set only when this class started the server itself, so stopStandIn never ends a
     * server that was already running.
     */
    private static Process server;

    /**
     * A connection that opens counts as listening; any exception, such as a refused connection,
     * counts as not.
     */
    private static boolean listening()
    {
        try (Socket s = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        if (!listening()) {
            // The server source is run through the java launcher of the JDK running the tests,
            // with its output and errors both written to one log under target.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LeaderboardServer.java")
                .redirectOutput(new File("target/leaderboard-stand-in.log")).redirectErrorStream(true).start();
            // The check is polled up to 100 times at 100 ms, about ten seconds; if the server
            // never answers, the tests go on and their own waits time out.
            for (int i = 0; i < 100 && !listening(); i++)
                Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopStandIn()
    {
        if (server != null)
            server.destroy();
    }

    private SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void winsArePostedAndTheAnswerKeptAndShown()
    {
        start();
        winQuickly();
        // num_games reaching 1 shows that the server's answer to the first win was stored.
        assertTrue(waitFor(() -> prefs().getInt("num_games", 0) == 1, 10000));
        String id = prefs().getString("new_userid", null);
        assertTrue(id != null && !id.isEmpty());
        assertEquals(1, prefs().getInt("total", -1));
        assertEquals(1, prefs().getInt("best", -1));

        dismissAchievements();
        // A second game against the AI is started for the second quick win; the same id must come
        // back, total becomes 2 and best stays 1.
        activity.startAIGame(true, 1, true);
        winQuickly();
        assertTrue(waitFor(() -> prefs().getInt("num_games", 0) == 2, 10000));
        assertEquals(id, prefs().getString("new_userid", null));
        assertEquals(2, prefs().getInt("total", -1));
        assertEquals(1, prefs().getInt("best", -1));

        dismissAchievements();
        // The scores reach the preferences a moment before the leaderboard's own copy of them.
        String expected = "http://game-leaderboard.example/view?userid=" + id
            + "&name=Anonymous&numGames=2&total=2&best=1";
        // After two wins of one each, the address carries numGames=2, total=2 and best=1, and it
        // is polled until the leaderboard's copy catches up.
        assertTrue(waitFor(() -> expected.equals(viewedAddress()), 2000));
    }

    private String viewedAddress()
    {
        // Each call selects the menu item again and reads the intent it starts, so polling sees
        // the latest values.
        select(R.id.leaderboardMenuItem);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void aNewNameInSettingsIsPosted()
    {
        Prefs settings = Robolectric.buildActivity(Prefs.class).setup().get();
        Preference name = settings.findPreference("name");
        // The listener is called directly, as a settings change would call it, without starting a
        // game; num_games then reads 0.
        name.getOnPreferenceChangeListener().onPreferenceChange(name, "Rakoto");
        // The app keeps the answered id a moment before the scores, so wait for the scores.
        assertTrue(waitFor(() -> prefs().getInt("num_games", -1) == 0, 10000));
        assertTrue(prefs().contains("new_userid"));
        assertEquals("Rakoto", prefs().getString("name", null));
    }
}
