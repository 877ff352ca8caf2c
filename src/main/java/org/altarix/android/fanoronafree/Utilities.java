package org.altarix.android.fanoronafree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

public class Utilities {
    /**
     * Popup a transient message from a string resource.
     */
    public static void say(Activity activity, int template) {
        Toast.makeText(activity.getApplicationContext(), template, Toast.LENGTH_LONG)
             .show();
    }

    /**
     * Popup a transient message.
     */
    public static void say(Activity activity, String message) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG)
             .show();
    }

    /**
     * Shared random generator.
     */
    public final static Random rand = new Random();

    /**
     * Return the opponent of the given player (1 or 2).
     */
    public static int otherPlayer(int whichPlayer) {
        // This is checked only when assertions are enabled. Otherwise any value other than 1 maps
        // to 1.
        assert whichPlayer == 1
            || whichPlayer == 2;
        return (whichPlayer == 1) ? 2
                : 1;
    }

    /**
     * Return an IReadOnlyBoard as it would look after applying the move.
     */
    public static IReadOnlyBoard ifBoard(IReadOnlyBoard board, IBoard.Move m) {
        // The mover is whoever stands on the source point. The move is taken as valid without
        // checks.
        int mover = board.get(m.getFrom());
        int other = otherPlayer(mover);
        // All changes go to the OverlayBoard built on board, and that overlay is what is returned.
        IReadOnlyBoard.OverlayBoard b = new IReadOnlyBoard.OverlayBoard(board);

        // assume move is valid and don't check
        b.set(m.getTo(), mover);
        b.set(m.getFrom(), 0);

        // This is the step vector of the move. Approach captures start beyond 'to' along it;
        // withdrawal reverses it and starts beyond 'from'. E.g. from (2,2) to (3,2), approach
        // removes from (4,2) onward and withdrawal from (1,2) onward. The whole unbroken run of
        // opponent pieces goes, stopping at the edge, an empty point or an own piece.
        int dh, dk;
        /* find target */
        dh = m.getTo().getH() - m.getFrom().getH();
        dk = m.getTo().getK() - m.getFrom().getK();
        IReadOnlyBoard.Position pos;
        if (m.getByWithdrawal()) {
            dh = -dh;
            dk = -dk;
            pos = m.getFrom();
        } else
            pos = m.getTo();

        /* remove captured pieces */
        for (pos = pos.step(dh, dk); pos.legal()
                && b.get(pos) == other; pos = pos.step(dh, dk))
            b.set(pos, 0);

        return b;
    }

    /**
     * Determine if player has any legal moves.
     */
    public static boolean hasLegalMove(IReadOnlyBoard theBoard, int player) {
        // the board is 9 wide and 5 high
        for (int h = 0; h < 9; h++)
            for (int k = 0; k < 5; k++) {
                // Only plain steps into an empty adjacent point are tested, since every move,
                // capturing or not, needs one.
                if (theBoard.get(h, k) != player)
                    continue;

                // now see if there are any
                // adjacent squares this piece can move to
                for (int h1 = h - 1; h1 <= h + 1; h1++) {
                    if (h1 < 0 || h1 >= 9) // off-board
                        continue;
                    for (int k1 = k - 1; k1 <= k + 1; k1++) {
                        if (k1 < 0 || k1 >= 5) // off-board
                            continue;
                        if (h1 == h && k1 == k)
                            // this is the source
                            continue;
                        // Points where h - k is odd have only straight lines. Java's % keeps the
                        // sign, so (0 - 1) % 2 is -1, and testing != 0 covers both signs.
                        if ((h - k) % 2 != 0 && h1 != h && k1 != k)
                            // no diagonal from this point
                            continue;
                        if (theBoard.get(h1, k1) != 0)
                            // target is occupied
                            continue;

                        // found a valid move
                        return true;
                    }
                }
            }

        // didn't find any
        return false;
    }

    /**
     * Generate an iterator over valid moves.
     * If onlyFrom is a non-null position, only those moves
     * starting from onlyFrom will be generated.
     */
    public static Iterator<IBoard.Move> legalMoves(IReadOnlyBoard theBoard, int player, IReadOnlyBoard.Position onlyFrom) {
        // If the player has any capture, only captures are produced; otherwise all plain moves
        // are.
        return new PreferCaptures(theBoard, player,
                new LegalMoveIterator(theBoard, player, onlyFrom));
    }

    /**
     * Build an Intent.ACTION_VIEW intent for the given URL.
     */
    public static Intent mkURLIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Open the given URL in a viewer activity.
     */
    public static void goToURL(Activity activity, String url) {
        activity.startActivity(mkURLIntent(url));
    }

    /**
     * Use Intent.ACTION_VIEW to go to the web site.
     */
    public static void viewWebSite(Activity activity) {
        goToURL(activity, "http://game-site.example");
    }

    /**
     * Send e-mail by popping up a send dialog.
     * Falls back to the web site if no mail app is available.
     * @param activity root UI activity.
     */
    public static void sendMail(final Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "support@game-site.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Question about Fanorona");
        i.putExtra(Intent.EXTRA_TEXT, "\n\n--\nSent from within the Fanorona app\n");
        try {
            // ActivityNotFoundException is thrown when no app handles ACTION_SEND; the toast and
            // the web site then stand in.
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            say(activity, R.string.mail_not_configured);
            viewWebSite(activity);
        }
    }

    /**
     * Write a bundle into a preferences editor.
     * The editor is not committed.
     * The bundle can be read out again with readBundleFromPreferences.
     * Preferences are not cleared when writing bundles.
     * @param editor write into this editor
     * @param where write into this path
     * @param b write this Bundle
     */
    public static void writeBundleToPreferences(SharedPreferences.Editor editor, String where, Bundle b) {
        // Keys come out as where + "/" + "/" + encoded key, e.g. where "s" and key "a" give
        // "s//a". readBundleFromPreferences builds the same double slash, so the two must change
        // together.
        if (!where.endsWith("/"))
            where = where + "/";
        for (String k : b.keySet()) {
            Object o = b.get(k);
            // URL encoding turns '/', ':' and '#' in the key into escapes, so those characters in
            // stored names come only from the path and the type tags.
            String p = where + "/" + URLEncoder.encode(k);
            // Type tags after ':' tell the reader what to rebuild: "b" byte, "c" char, "cs"
            // CharSequence, "bu" nested bundle, "ai" int array. Int, long, float, boolean and
            // String values have no tag, and values of other types are skipped. A Double is stored
            // as a float, losing precision, and reads back as a Float. String is tested before
            // CharSequence, so only non-String sequences get "cs".
            if (o instanceof Integer)
                editor.putInt(p, (Integer)o);
            else if (o instanceof Byte)
                editor.putInt(p + ":b", (Byte) o);
            else if (o instanceof Long)
                editor.putLong(p, (Long)o);
            else if (o instanceof Float)
                editor.putFloat(p, (Float)o);
            else if (o instanceof Double)
                editor.putFloat(p, ((Double)o).floatValue());
            else if (o instanceof Boolean)
                editor.putBoolean(p, (Boolean)o);
            else if (o instanceof String)
                editor.putString(p, (String)o);
            else if (o instanceof Character)
                editor.putString(p + ":c", ((Character)o).toString());
            else if (o instanceof CharSequence)
                editor.putString(p + ":cs", ((CharSequence)o).toString());
            else if (o instanceof Bundle) {
                Bundle o2 = (Bundle)o;
                // The stored size only marks that a nested bundle exists. Its entries go under p +
                // "/" through the recursive call, e.g. "s//sub//x".
                editor.putInt(p + ":bu", o2.size());
                writeBundleToPreferences(editor, p, o2);
            } else if (o instanceof int[]) {
                int[] o2 = (int[])o;
                // An int array {4, 7} under "a" is stored as "s//a:ai" = 2, "s//a#0" = 4 and
                // "s//a#1" = 7.
                editor.putInt(p + ":ai", o2.length);

                for (int i = 0; i < o2.length; i++)
                    editor.putInt(p + "#" + i, o2[i]);
            }           
        }
    }

    /**
     * Read a bundle from a shared preference, as previously
     * written using writeBundleToPreferences.
     * @param prefs preferences object.
     * @param where path to read from
     * @param nullIfEmpty if true, then if the requested bundle is empty, return null
     */
    public static Bundle readBundleFromPreferences(
            SharedPreferences prefs, String where, boolean nullIfEmpty) {
        if (!where.endsWith("/"))
            where = where + "/";
        Bundle b = new Bundle();
        Map<String, ?> all_prefs = prefs.getAll();

        // This must match the writer's double slash.
        String prefix = where +  "/";

        for (String k : all_prefs.keySet()) {
            if (!k.startsWith(prefix))
                continue;

            String k_suffix = k.substring(prefix.length());
            // Keys with a further '/' belong to a nested bundle and are read by the recursive call
            // for its ":bu" entry; keys with '#' are int array elements, read for its ":ai" entry.
            if (k_suffix.indexOf('/') >= 0 || k_suffix.indexOf('#') >= 0)
                continue; // part of sub-bundle or int array

            // strip out the ":" part if any
            int type_start = k_suffix.indexOf(':');
            // Splits on the first ':', which in written keys only begins a type tag.
            String type = "";
            if (type_start >= 0) {
                type = k_suffix.substring(type_start + 1);
                k_suffix = k_suffix.substring(0, type_start);
            }

            // The writer URL-encoded the key; the path below keeps the encoded form.
            String key = URLDecoder.decode(k_suffix);
            Object v = all_prefs.get(k);
            if (v instanceof Integer) {
                Integer v_int = (Integer) v;
                if (type.equals("bu")) {
                    // An empty nested bundle comes back as null here and is left out of the
                    // result.
                    Bundle sub_b = readBundleFromPreferences(prefs, prefix + k_suffix, true);
                    if (sub_b != null)
                        b.putBundle(key, sub_b);
                } else if (type.equals("b"))
                    b.putByte(key, v_int.byteValue());
                else if (type.equals("ai")) {
                    // Elements missing from the preferences read as 0.
                    int[] v_aint = new int[v_int];

                    for (int i = 0; i < v_aint.length; i++)
                        v_aint[i] = prefs.getInt(prefix + k_suffix + "#" + i, 0);

                    b.putIntArray(key, v_aint);
                } else
                    b.putInt(key, v_int);
            } else {
                // Longs, floats and booleans are stored without a tag, so they come back under the
                // key as it stands.
                if (v instanceof Long)
                    b.putLong(key, (Long) v);
                if (v instanceof Float)
                    b.putFloat(key, (Float) v);
                if (v instanceof Boolean)
                    b.putBoolean(key, (Boolean) v);
                if (v instanceof String) {
                    if (type.equals("c"))
                        b.putChar(key, ((String)v).charAt(0));
                    else if (type.equals("cs"))
                        b.putCharSequence(key, (String)v);
                    else
                        b.putString(key, (String)v);
                }
            }
        }
        // With nullIfEmpty false, an empty Bundle is returned and never null.
        if (nullIfEmpty && b.isEmpty())
            b = null;

        return b;
    }



    /**
     * Prefers captures over non capturing moves.
     * Does this by caching all non-capturing moves
     * when no capturing moves were encountered yet.
     * Once a capturing move is encountered, all cached
     * moves are dropped and only capturing moves are produced.
     */
    private static class PreferCaptures
            implements Iterator<IBoard.Move> {
        // have we seen a capturing move yet?
        private boolean foundAnyCaptures = false;
        // a capturing move that we cached
        private IBoard.Move cachedWithCapture = null;

        private Vector<IBoard.Move> withoutCapture;
        private Iterator<IBoard.Move> withoutCaptureI;

        private Iterator<IBoard.Move> base;
        private int other;
        private IReadOnlyBoard board;

        /**
         * If base yields A (plain), B (capture), C (plain), D (capture), the output is B, D. Plain
         * moves are produced only after base runs out without any capture.
         */
        public PreferCaptures(IReadOnlyBoard theBoard, int player, Iterator<IBoard.Move> base) {
            withoutCapture = new Vector<IBoard.Move>();
            withoutCaptureI = null;

            board = theBoard;
            this.base = base;
            other = Utilities.otherPlayer(player);
        }

        private boolean hasCapture(IBoard.Move m) {
            // A move counts as capturing when the opponent stands at m.getTarget().
            IReadOnlyBoard.Position pos = m.getTarget();
            if(board.get(pos) == other)
                return true;
            return false;
        }

        /**
         * Lazily pull moves from base.
         * Once things are updated, either base is out of
         * moves or cachedWithCapture is set.
         * Once foundAnyCaptures is set, withoutCapture is null.
         */
        private void update() {
            // Stops after one capture, so only one capture is cached at a time and base is drained
            // lazily.
            while(base.hasNext() && cachedWithCapture == null) {
                IBoard.Move m = base.next();
                if(hasCapture(m)) {
                    cachedWithCapture = m;
                    foundAnyCaptures = true;

                    // flush withoutCapture
                    withoutCapture = null;

                    break;
                }
                else {
                    // After the first capture, plain moves are discarded as they arrive.
                    if(!foundAnyCaptures)
                        withoutCapture.add(m);
                }
            }
        }

        public boolean hasNext() {
            update();

            // The order of tests matters: a cached capture comes first, then any capture seen
            // means nothing else is left, then the buffered plain moves.
            if(cachedWithCapture != null)
                return true;
            else if(foundAnyCaptures)
                return false;
            else if(withoutCaptureI != null)
                return withoutCaptureI.hasNext();
            else if(!withoutCapture.isEmpty())
                return true;
            else 
                return false;
        }

        public IBoard.Move next() throws NoSuchElementException {
            update();

            if(cachedWithCapture != null) {
                IBoard.Move tmp = cachedWithCapture;
                cachedWithCapture = null;
                return tmp;
            }
            else if(foundAnyCaptures)
                throw new NoSuchElementException();
            else {
                // The iterator is made only here, after update() found base empty with no capture,
                // so the buffer is complete.
                if(withoutCaptureI == null) {
                    if(withoutCapture == null)
                        throw new NoSuchElementException();
                    withoutCaptureI = withoutCapture.iterator();
                    withoutCapture = null;
                }
                return withoutCaptureI.next();
            }
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Yields each legal move of player, scanning sources with h fastest across 9 columns, then k
     * over 5 rows. One empty neighbour can yield both an approach move (cache1) and a withdrawal
     * move (cache2).
     */
    private static class LegalMoveIterator
            implements Iterator<IBoard.Move> {
        // moves found but not yet returned
        private IBoard.Move cache1 = null;
        private IBoard.Move cache2 = null;

        // current source position; -1 when exhausted
        private int fromH = 0;
        private int fromK = 0;

        private IReadOnlyBoard board;
        private int player;
        private Iterator<IReadOnlyBoard.Position> adjacent = null;
        private boolean onlyOneFrom;
        private int other;

        public LegalMoveIterator(IReadOnlyBoard theBoard, int player, IReadOnlyBoard.Position onlyFrom) {
            board = theBoard;
            this.player = player;
            other = Utilities.otherPlayer(player);
            onlyOneFrom = onlyFrom != null;
            if(onlyOneFrom) {
                fromH = onlyFrom.getH();
                fromK = onlyFrom.getK();
            }
        }

        private void updateCache() {
            // A fromH of -1 marks the scan as finished.
            while(fromH >= 0
                    && cache1 == null
                    && cache2 == null) {
                if(adjacent == null)
                    adjacent = IReadOnlyBoard.Position.adjacentPositions(fromH, fromK);

                // && binds tighter than ||, so the owner test runs only at (0,0), the default
                // start. Sources reached through the loop below always hold the player's piece.
                if(fromH == 0 && fromK == 0 && board.get(fromH, fromK) != player
                        || !adjacent.hasNext()) {
                    // advance to the next piece of the player
                    adjacent = null;
                    do {
                        // With a single source, running out of its neighbours ends the whole
                        // iteration.
                        if(onlyOneFrom) {
                            fromH = -1;
                            fromK = -1;
                            return;
                        }
                        fromH++;
                        if(fromH >= 9) {
                            fromH = 0;
                            fromK++;
                            if(fromK >= 5) {
                                fromH = -1;
                                fromK = -1;
                                return;
                            }
                        }
                    } while(board.get(fromH, fromK) != player);

                    // go back up and try again
                    continue;
                }

                IReadOnlyBoard.Position from = new IReadOnlyBoard.Position(fromH, fromK);
                IReadOnlyBoard.Position to = adjacent.next();

                // Only empty neighbours are destinations.
                if(board.get(to) == 0) {
                    int dh, dk; // approach vector

                    /* approach captures the piece beyond 'to';
                     * withdrawal captures the piece behind 'from'.
                     */
                    dh = to.getH() - fromH;
                    dk = to.getK() - fromK;
                    boolean canCapture = false;

                    // check approach
                    IReadOnlyBoard.Position pos = to.step(dh, dk);
                    // Approach: the opponent stands one step beyond 'to' along the move.
                    if(pos.legal() && board.get(pos) == other) {
                        cache1 = new IBoard.Move(from, to, false);
                        canCapture = true;
                    }

                    // check withdrawal
                    pos = from.step(-dh, -dk);
                    // Withdrawal: the opponent stands one step behind 'from', opposite the move.
                    if(pos.legal() && board.get(pos) == other) {
                        cache2 = new IBoard.Move(from, to, true);
                        canCapture = true;
                    }

                    if(!canCapture) {
                        // plain move without capture
                        cache1 = new IBoard.Move(from, to, pos.legal());
                    }
                }
            }
        }

        public synchronized boolean hasNext() {
            updateCache();

            return cache1 != null || cache2 != null;
        }

        public synchronized IBoard.Move next() throws NoSuchElementException {
            updateCache();

            IBoard.Move res;
            // cache1 goes first, so for the same step an approach move comes before a withdrawal.
            if(cache1 != null) {
                res = cache1;
                cache1 = null;
            }
            else if(cache2 != null) {
                res = cache2;
                cache2 = null;
            }
            else
                throw new NoSuchElementException();

            return res;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

    }
}
