/*
 * Keeps the player's leaderboard identity (display name, a server-issued user id and a legacy user
 * id) and score totals, and talks to a remote leaderboard service. Reads try the default shared
 * preferences first and fall back to a plain-text copy on external storage kept by the nested
 * IdentCacheFile. Writes commit to preferences and are mirrored to that file only when the commit
 * succeeds. update posts the name, an id and a score on a background thread, then stores the id
 * and totals from the XML reply. view opens the leaderboard page with the same data as query
 * parameters.
 */
package org.altarix.android.fanoronafree;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Leaderboard
{
    private Context context;
    private SharedPreferences prefs = null;
    /**
     * A negative value means the cache is not filled yet; the getters replace it with a value of
     * zero or more.
     */
    private int numGamesCache = -1;
    private int totalCache = -1;
    private int bestCache = -1;
    private IdentCacheFile identCacheFile = null;

    /**
     * Synchronized because update reads preferences from its own worker thread while UI code may
     * call in at the same time.
     */
    private synchronized SharedPreferences getPrefs()
    {
        if (prefs == null)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    private final static String KEY_NAME = "name";
    private final static String KEY_OLD_USERID = "userid";
    private final static String KEY_NUM_GAMES = "num_games";
    private final static String KEY_TOTAL = "total";
    private final static String KEY_BEST = "best";
    private final static String KEY_NEW_USERID = "new_userid";

    public Leaderboard(Context _context)
    {
        this.context = _context;
        identCacheFile = new IdentCacheFile(context);
    }

    /**
     * Falls back to the file copy and then to the fixed label "Anonymous", so the result is never
     * null.
     */
    public String getName()
    {
        String name = getPrefs().getString(KEY_NAME, null);
        if (name == null)
        {
            name = identCacheFile.getName();
            if (name == null)
            {
                name = "Anonymous";
            }
        }
        return name;
    }

    /**
     * The legacy id is read from preferences only, with no file fallback; update and view send it
     * only while no new id exists.
     */
    private String getOldUserid()
    {
        return getPrefs().getString(KEY_OLD_USERID, null);
    }

    /**
     * Returns null when neither preferences nor the file hold an id, which tells update to adopt
     * the id in the next server reply.
     */
    private String getNewUserid()
    {
        String userid = getPrefs().getString(KEY_NEW_USERID, null);

        if (userid == null)
        {
            userid = identCacheFile.getUserid();
        }

        return userid;
    }

    /**
     * Lookup order is cache, then preferences (default -1 marks a missing key), then the file (-1
     * when its line is empty or bad), then 0. For example, with no preference key and a file line
     * of "12", 12 is cached and returned. Once the cache is filled, preferences are not read again
     * until setScores replaces it.
     */
    private synchronized int getNumGames()
    {
        if (numGamesCache < 0)
        {
            numGamesCache = getPrefs().getInt(KEY_NUM_GAMES, -1);
        }
 
        if (numGamesCache < 0)
        {
            numGamesCache = identCacheFile.getNumGames();
        }
 
        if (numGamesCache < 0)
        {
            numGamesCache = 0;
        }

        return numGamesCache;
    }

    /**
     * Same three-step lookup as getNumGames, for the running total.
     */
    private synchronized int getTotal()
    {
        if (totalCache < 0)
        {
            totalCache = getPrefs().getInt(KEY_TOTAL, -1);
        }
 
        if (totalCache < 0)
        {
            totalCache = identCacheFile.getTotal();
        }
 
        if (totalCache < 0)
        {
            totalCache = 0;
        }

        return totalCache;
    }

    /**
     * Same three-step lookup as getNumGames, for the best score.
     */
    private synchronized int getBest()
    {
        if (bestCache < 0)
        {
            bestCache = getPrefs().getInt(KEY_BEST, -1);
        }
 
        if (bestCache < 0)
        {
            bestCache = identCacheFile.getBest();
        }
 
        if (bestCache < 0)
        {
            bestCache = 0;
        }

        return bestCache;
    }

    /**
     * The file copy and the server update follow only a successful commit, so a failed commit
     * changes nothing anywhere.
     */
    public void setName(String name)
    {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString(KEY_NAME, name);
        if (ed.commit())
        {
            update(0); // Force an update with the new display name; don't
                       // actually register a win.
            identCacheFile.setName(name);
        }
    }

    /**
     * A null id clears the preference key, and the file then holds an empty first line.
     */
    private void setUserid(String userid)
    {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString(KEY_NEW_USERID, userid);
        if (ed.commit())
        {
            identCacheFile.setUserid(userid);
        }
    }

    /**
     * Unlike the new id, the legacy id is not mirrored to the file, so it is lost if preferences
     * are wiped.
     */
    private void setOldUserid(String userid)
    {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString(KEY_OLD_USERID, userid);
        ed.commit();
    }

    /**
     * Caches change only after a successful commit, so after a failed commit the getters keep
     * returning the earlier values.
     */
    private synchronized void setScores(int numGames, int total, int best)
    {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putInt(KEY_NUM_GAMES, numGames);
        ed.putInt(KEY_TOTAL, total);
        ed.putInt(KEY_BEST, best);
        if (ed.commit())
        {
            numGamesCache = numGames;
            totalCache = total;
            bestCache = best;
            identCacheFile.setScores(numGames, total, best);
        }
    }

    /**
     * Loads a fixed profile: 7 games, total 15, best 7. It clears the new id and sets a fixed
     * legacy id, so later update and view calls identify by the legacy id until a server reply
     * supplies a new one.
     */
    public void beFrank()
    {
        setName("Fanorona Frank");
        setScores(7, 15, 7);
        setUserid(null);
        setOldUserid("ahRmYW5vcm9uYS1sZWFkZXJib2FyZHILCxIEVXNlchiJJww");
    }

    /**
     * Same as beFrank with another fixed profile: 101 games, total 364, best 11.
     */
    public void beHenri()
    {
        setName("Jules");
        setScores(101, 364, 11);
        setUserid(null);
        setOldUserid("ahRmYW5vcm9uYS1sZWFkZXJib2FyZHIMCxIEVXNlchihigcM");
    }

    // -- IdentCacheFile: identity cache stored in a file --
    // Keep a copy of the user's identity information in a file on the SD card.
    // That way, if the application data are ever 'cleaned', the user's identity
    // will be preserved.
 
    public static class IdentCacheFile
    {
        /**
         * The file holds five lines in order: user id, name, games, total, best. An absent value
         * is written as an empty line.
         */
        private static final String relPath = "ident-cache.txt";
        private final File absPath = new File(mkAbsPath());
        private final File dirPath = absPath.getParentFile();
        /**
         * Set once load reaches a final result. It stays false while the media is unmounted or a
         * read fails, so the next access tries again.
         */
        private boolean loaded = false;
        private String userid = null;
        private String name = null;
        /**
         * -1 marks an absent score, both in memory and as an empty line in the file.
         */
        private int numGames = -1;
        private int total = -1;
        private int best = -1;
        private final Context context;
 
        public IdentCacheFile(Context _context)
        {
            context = _context;
        }

        private String mkAbsPath()
        {
            String absPath = Environment.getExternalStorageDirectory().toString();
            absPath += "/persist/data/org.example.fanorona/";
            absPath += relPath;
            return absPath;
        }
    
        /**
         * A read-only mount counts as usable only when needsWrite is false; any state other than
         * the two mounted states gives false.
         */
        private boolean mediaMounted(boolean needsWrite)
        {
            boolean mounted = false;
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED))
            {
                mounted = true;
            }
            else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            {
                mounted = !needsWrite;
            }
            return mounted;
        }

        /**
         * Every getter and setter loads lazily on first use.
         */
        public synchronized String getUserid()
        {
            if (!loaded) load();
            return userid;
        }
 
        public synchronized String getName()
        {
            if (!loaded) load();
            return name;
        }
 
        public synchronized int getNumGames()
        {
            if (!loaded) load();
            return numGames;
        }
 
        public synchronized int getTotal()
        {
            if (!loaded) load();
            return total;
        }
 
        public synchronized int getBest()
        {
            if (!loaded) load();
            return best;
        }
 
        /**
         * Loads before assigning because store rewrites all five lines; without the load the other
         * fields would be written as empty.
         */
        public synchronized void setUserid(String _userid)
        {
            if (!loaded) load();
            userid = _userid;
            store();
        }
 
        public synchronized void setName(String _name)
        {
            if (!loaded) load();
            name = _name;
            store();
        }
 
        private synchronized void setScores(int _numGames, int _total, int _best)
        {
            if (!loaded) load();
            numGames = _numGames;
            total = _total;
            best = _best;
            store();
        }
 
        /**
         * Gives -1 at end of stream, for an empty line, on a read error or for non-numeric text
         * such as "abc", so it pairs with writeIntLine's empty line for negatives.
         */
        private static int readIntLine(BufferedReader b)
        {
            int i = -1;
            try
            {
                String t = b.readLine();
                if (t != null && t.length() > 0)
                {
                    i = Integer.parseInt(t);
                }
            }
            catch (IOException e)
            {
                /* ignore */
            }
            catch (NumberFormatException e)
            {
                /* ignore */
            }
            return i;
        }
 
        /**
         * Negative values become an empty line, so -1 survives a store and load cycle unchanged.
         */
        private static void writeIntLine(Writer out, int i) throws IOException
        {
            if (i >= 0)
            {
                out.write(Integer.toString(i));
            }
            out.write("\n");
        }
 
        /**
         * Without the storage permission, the cache counts as loaded with no identity, and no
         * retry happens. If the media is not mounted, loaded stays false and the next access
         * retries. A missing directory means there is nothing to load.
         */
        private synchronized void load()
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                name = null;
                userid = null;
                loaded = true;
            }
            else if (!mediaMounted(false))
            {
                /* can't load; keep trying */
                name = null;
                userid = null;
            }
            else if (!dirPath.exists())
            {
                /* doesn't exist; nothing to load */
                name = null;
                userid = null;
                loaded = true;
            }
            else
            {
                // Stays false unless all five lines are read, so an exception leaves the cache
                // open to a retry.
                loaded = false;
                FileReader in = null;
                BufferedReader b = null;
                try
                {
                    in = new FileReader(absPath);
                    b = new BufferedReader(in);
    
                    // An empty line is turned back into null, matching how store writes a null id
                    // or name.
                    userid = b.readLine();
                    if (userid != null && userid.length() == 0)
                    {
                        userid = null;
                    }
                    name = b.readLine();
                    if (name != null && name.length() == 0)
                    {
                        name = null;
                    }
                    numGames = readIntLine(b);
                    total = readIntLine(b);
                    best = readIntLine(b);
    
                    loaded = true;
    
                    b.close();
                }
                catch (IOException e)
                {
                    try
                    {
                        if (b != null)
                        {
                            b.close();
                        }
                        else if (in != null)
                        {
                            in.close();
                        }
                    }
                    catch (IOException e2)
                    {
                        /* ignore */
                    }
                    // After a failed read, every field returns to its absent value, so callers
                    // fall back to their defaults.
                    name = null;
                    userid = null;
                    numGames = total = best = -1;
                }
            }
        }
 
        /**
         * Without the permission, or with media that is not writable, nothing is written; the
         * fields keep their values, and the next successful store writes all of them.
         */
        private synchronized void store()
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            else if (!mediaMounted(true))
            {
                /* can't store now; the values are kept for the next store */
            }
            else
            {
                if (!dirPath.exists())
                {
                    dirPath.mkdirs();
                }
                FileWriter out = null;
                try
                {
                    out = new FileWriter(absPath);
                    // A null id or name is written as an empty line, which load reads back as
                    // null.
                    if (userid != null)
                    {
                        out.write(userid);
                    }
                    out.write("\n");
                    if (name != null)
                    {
                        out.write(name);
                    }
                    out.write("\n");
                    writeIntLine(out, numGames);
                    writeIntLine(out, total);
                    writeIntLine(out, best);
                    out.close();
                }
                catch (IOException e)
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e2)
                        {
                            /* ignore */
                        }
                    }
                    // Removes the partly written file so that a truncated copy is not read back
                    // later.
                    absPath.delete();
                }
            }
        }
    }

    // -- leaderboard access --

    public void view()
    {
        // Query parameters are added only when an id is known, and the new id wins over the legacy
        // one. For example, with new id "x" the query begins "?userid=x&name=..." and then gives
        // numGames, total and best.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        String u = "http://game-leaderboard.example/view";
        String userid = getNewUserid();
        String oldUserid = getOldUserid();
        if (userid != null || oldUserid != null)
        {
            u += "?";
            if (userid != null)
            {
                u += "userid=" + Uri.encode(userid);
            }
            else if (oldUserid != null)
            {
                u += "oldUserid=" + Uri.encode(oldUserid);
            }
            u += "&name=" + Uri.encode(getName());
            u += "&numGames=" + Uri.encode(Integer.toString(getNumGames()));
            u += "&total=" + Uri.encode(Integer.toString(getTotal()));
            u += "&best=" + Uri.encode(Integer.toString(getBest()));
        }
        Uri uri = Uri.parse(u);
        i.setData(uri);
        // Required because the context may not be an Activity, and starting an activity from
        // another context needs a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Returns at once; the network call and the parsing run on a new thread, and results show up
     * only through the stored id and scores.
     */
    public void update(final int score)
    {
        new Thread(new Runnable()
                {
                    public void run()
                    {
                        HttpClient hc = new DefaultHttpClient();
                        HttpPost hp = new HttpPost(
                                "http://game-leaderboard.example/update");

                        // Read when the thread runs, not when update is called, so they reflect
                        // the preferences at that moment.
                        String userid = getNewUserid();
                        String oldUserid = getOldUserid();
                        String name = getName();

                        try
                        {
                            List<NameValuePair> nvps = new Vector<NameValuePair>();
                            nvps.add(new BasicNameValuePair("name", name));
                            // Sends the new id if present, or else the legacy id, or neither when
                            // both are null.
                            if (userid != null)
                            {
                                nvps.add(new BasicNameValuePair("userid", userid));
                            }
                            else if (oldUserid != null)
                            {
                                nvps.add(new BasicNameValuePair("oldUserid", oldUserid));
                            }
                            nvps.add(new BasicNameValuePair("score", Integer.toString(score)));
                            hp.setEntity(new UrlEncodedFormEntity(nvps));
                            
                            // The reply is parsed as XML, and only attributes of its root element
                            // are used.
                            InputStream s = hc.execute(hp).getEntity().getContent();
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            try
                            {
                                // Refuse DOCTYPE declarations so no external entities get resolved
                                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            }
                            catch (ParserConfigurationException e)
                            {
                                /* feature not supported by this parser */
                            }
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(new InputSource(s));
                            Element root = doc.getDocumentElement();
                            root.normalize();
                            // Only when no new id was sent: the id from the reply is adopted, so
                            // later requests carry it instead of the legacy id.
                            if (userid == null)
                            {
                                // Don't try again to send oldUserid
                                setUserid(root.getAttribute("id"));
                                setOldUserid(null);
                            }
                            try
                            {
                                // Any missing or non-numeric attribute (DOM returns an empty
                                // string for a missing one) throws before setScores, so all three
                                // totals are stored together or none are.
                                int numGames = Integer.parseInt(root.getAttribute("games"));
                                int total = Integer.parseInt(root.getAttribute("score"));
                                int best = Integer.parseInt(root.getAttribute("best"));
                                setScores(numGames, total, best);
                            }
                            catch (NumberFormatException e)
                            {
                                /* ignore */
                            }
                        }
                        catch (Exception e)
                        {
                            // An uncaught exception in this thread would be
                            // fatal. Other than preventing the user from
                            // receiving updates, ignoring it has no ill effects.
                        }
                        finally
                        {
                            // Releases the client's connections on success and on failure alike.
                            hc.getConnectionManager().shutdown();
                        }
                    }
                }).start();
    }
}
