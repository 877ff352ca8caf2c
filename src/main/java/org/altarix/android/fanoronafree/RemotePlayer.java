package org.altarix.android.fanoronafree;

import android.os.Bundle;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Asynchronous player driven by some other mechanism.
 * Users of this class must send messages to it
 * and the player will send messages by
 * implementing a protected method.
 * RemotePlayer only handles message encoding
 * and decoding and assumes an implementation
 * that can deliver arbitrary strings reliably,
 * in order, and without duplication.
 * <P>
 * Messages sent from a RemotePlayer each have
 * a gameTurnId attached, which is the game
 * and turn that the message is responding in
 * response to. Messages received must have
 * this same gameTurnId attached to them.
 * Messages with the wrong gameTurnId
 * must be ignored.
 * <P>
 * Utility classes for different message types
 * are inner classes of this one.
 * They share a common superclass, Message.
 */
public abstract class RemotePlayer implements IPlayer {
    /**
     * The game we're attached to, or null.
     */
    private Game game = null;

    /**
     * Must be set before takeTurn, newGame, resumeTurn, won, youWon or yourTurn is called, since
     * each of them reads the game to build a message or to reach the resources.
     */
    public void setGame(Game g) { game = g; }

    /**
     * Send a message to whatever is driving this player.
     * This should end up eventually called onMessage()
     * on the other end. This method should never
     * block and must keep the messages in the order
     * they were passed in if there is buffering.
     */
    protected abstract void sendMessage(Message msg);

    /**
     * Cached name of the peer, returned by name(). The derived class sets it from the peer's
     * Greeting.
     */
    protected String cachedName = null;

    /**
     * To be overridden by derived classes.
     * Block until we've received a greeting
     * from the peer driver.
     */
    protected abstract void blockUntilGreeting();

    /**
     * Handle a message came in from whatever
     * is driving this player. Messages with a
     * stale gameTurnId must be ignored.
     * Any response should end up calling sendMessage().
     */
    protected abstract void onMessage(Message msg);

    /**
     * The message is stamped with game.curTurnId as read now, not with the gameTurnId argument.
     */
    public void takeTurn(int gameTurnId) {
        sendMessage(new TakeTurn(game));
    }

    public void newGame() {
        sendMessage(new NewGame(game));
    }

    public void resumeTurn(int gameTurnId) {
        sendMessage(new ResumeTurn(game));
    }

    /**
     * Cancels the current turn. This should only be called
     * when the underlying platform initiates termination,
     * for example because the activity was killed or the
     * network dropped. No callback is called: the game
     * should have been paused or started playing a different
     * player's turn. It is not guaranteed that the message
     * will have been delivered or even sent. The operation
     * is idempotent. This operation should not block.
     */
    public abstract void cancelTurn();

    public void won(int score, boolean wonAlready) {
        sendMessage(new WonGame(game, score));
    }

    /**
     * Blocks in blockUntilGreeting() first, so anything that formats the name can block too,
     * including youWon() and yourTurn().
     */
    public String name() {
        blockUntilGreeting();
        return cachedName;
    }

    /**
     * Format the "youWonResourceId" or "yourTurnResourceId" string.
     */
    private String formatResourceWithName(int id) {
        // The peer's name is passed as the single format argument of the string resource.
        return game.getContext().getResources()
                .getString(id, name());
    }

    /**
     * String saying that this player won,
     * in the present language, with ellipses at the end
     * indicating that we're waiting for the remote player to confirm
     * he or she has seen the message before advancing to the next turn.
     */
    protected abstract int youWonResourceId();

    /**
     * Like youWonResourceId, but "your turn".
     */
    protected abstract int yourTurnResourceId();

    /**
     * String saying that this player won,
     * in the present language, with ellipses at the end
     * indicating that we're waiting for the remote player to confirm
     * he or she has seen the message before advancing to the next turn.
     * Includes the name of the player from whom we're waiting.
     */
    public String youWon() { return formatResourceWithName(youWonResourceId()); }

    /**
     * Like youWon, but "your turn".
     */
    public String yourTurn() { return formatResourceWithName(yourTurnResourceId()); }

    public boolean isHuman() { return true; }
    public abstract int getKind();

    /**
     * Save player state into a bundle.
     * The player should have paused() the game prior to saving state.
     * You can also save the state of an already paused game.
     * From saved state, you should be able to
     * unpause() and get the same sequence of calls that
     * you'd get if you hadn't saved and restored state,
     * or paused() without unpause()'ing.
     * I.e., set up state such that the next time takeTurn() etc.
     * is called, it's exactly as though the load() had nothing
     * happened — unless things in the external world
     * have changed since then or unless there's
     * filesystem corruption, etc.
     */
    public abstract void saveState(Bundle b, boolean isCurrentPlayer);

    /**
     * Load player state from a bundle which may have been saved
     * with saveState().
     * You must still call pause() on the game to get back into a sensible state.
     * Note that takeTurn() can be be called before loadState() is called.
     * An implementation may also choose to throw an exception
     * if there's a player state mismatch.
     */
    public abstract void loadState(Bundle b);

    /**
     * Because this is an IOException, a bad message string can be handled by the same catch as a
     * transport failure.
     */
    protected static class MessageFormatException
    extends IOException {
        private static final long serialVersionUID = 1L;

        public MessageFormatException(String s) {
            super(s);
        }
    }

    /**
     * Decode the result of toString on a Message
     * back into a Message.
     */
    protected static Message decodeMessageString(String str)
    throws RemotePlayer.MessageFormatException {
        // The wire form is "<turn id>#<name>[:<param>]", e.g. "12#won:3" decodes to WonGame(12,
        // 3). Only the first '#' splits the string, so the contents may hold further '#'
        // characters.
        int pos = str.indexOf('#');
        if (pos < 0)
            throw new RemotePlayer.MessageFormatException("No #");
        else if (pos == 0)
            throw new RemotePlayer.MessageFormatException("No integer before #");
        int gti;
        String tmp = str.substring(0, pos);
        String contents;
        try {
            // Integer.parseInt also accepts a sign, so "-1#new-game" decodes with id -1. Ids
            // outside the int range fail here.
            gti = Integer.parseInt(tmp);
        } catch (NumberFormatException e) {
            throw new RemotePlayer.MessageFormatException
                    ("Invalid integer before #: "
                            + e.getMessage());
        }
        contents = str.substring(pos+1);
        
        // now find colon, if any
        pos = contents.indexOf(':');
        // Only the first ':' splits, so the parameter may itself contain ':'. With no ':' the
        // parameter is null.
        String param;
        if (pos < 0)
            param = null;
        else if (pos == 0) {
            throw new RemotePlayer.MessageFormatException("Contents starts with :");
        }
        else {
            param = contents.substring(pos+1);
            contents = contents.substring(0,pos);
        }

        Message r;
        // A parameter after a fixed name, as in "take-turn:x", is accepted and dropped.
        if (contents.equals("take-turn"))
            r = new TakeTurn(gti);
        else if (contents.equals("new-game"))
            r = new NewGame(gti);
        else if (contents.equals("resume-turn"))
            r = new ResumeTurn(gti);
        else if (contents.equals("won")) {
            int score;
            try {
                // A "won" with no ':' reaches here with a null param. Integer.parseInt rejects
                // that with NumberFormatException, so it also becomes a MessageFormatException.
                score = Integer.parseInt(param);
            } catch (NumberFormatException e) {
                throw new RemotePlayer.MessageFormatException("Score in won: message is not integer: "
                        + e.getMessage());
            }
            r = new WonGame(gti, score);
        } else if (contents.equals("greeting")) {
            // Reverses URLEncoder.encode in Greeting, turning '+' back into spaces and %XX escapes
            // back into characters.
            if (param == null)
                throw new MessageFormatException("No name in greeting");
            String name = URLDecoder.decode(param);
            r = new Greeting(gti, name);
        } else
            throw new MessageFormatException("Invalid message contents: "
                    + contents);

        return r;
    }

    /**
     * Generic message object.
     * Messages can be encoded as strings with toString
     * and then decoded using decodeMessageString.
     * <P>
     * This class implements everything that's required
     * to encode and decode messages except for the contentsToString() method,
     * which returns the string encoding of the message's
     * contents. These are implemented as
     * static inner classes of RemotePlayer.
     */
    protected static abstract class Message {
        /**
         * The game turn id of the game and turn
         * that this message reponds to (if this is
         * a reply) or is expected to be replied
         * to (if this is a request).
         */
        private int gameTurnId;

        /**
         * For requests, supply the game that we're
         * waiting for a response in.
         */
        protected Message(Game forWhat) {
            // The turn id is copied when the message is built, so later turns do not change it.
            gameTurnId = forWhat.curTurnId;
        }

        /**
         * For decoding or replies, supply
         * the game turn id that the message
         * belongs to.
         */
        protected Message(int _gameTurnId) {
            gameTurnId = _gameTurnId;
        }

        /**
         * Make a string representation of the contents.
         * The string must be URL encoded.
         * This is exactly what's in a message after the
         * game turn id and '#'.
         */
        public abstract String contentsToString();

        public String toString() {
            // For example, id 12 with contents "won:3" gives "12#won:3". Decoding splits on the
            // first '#', so a '#' inside the contents does not disturb it.
            return gameTurnId + "#" + contentsToString();
        }

        public int getGameTurnId() {
            return gameTurnId;
        }
    }

    /**
     * Represent a message with no parameters.
     */
    protected static abstract class FixedStringMessage extends Message {
        protected FixedStringMessage(Game forWhat) {
            super(forWhat);
        }
        protected FixedStringMessage(int _gameTurnId) {
            super(_gameTurnId);
        }

        /**
         * Return the string encoding of this message.
         */
        protected abstract String getFixed();

        /**
         * The contents are just the fixed string.
         */
        public String contentsToString() {
            return getFixed();
        }
    }

    /**
     * Message of the form "take-turn".
     */
    protected static class TakeTurn extends FixedStringMessage {
        /**
         * These fixed strings must match the names tested in decodeMessageString, or the message
         * will not decode.
         */
        protected String getFixed() { return "take-turn"; }
        public TakeTurn(Game forWhat) { super(forWhat); }
        public TakeTurn(int _gameTurnId) { super(_gameTurnId); }
    }

    /**
     * Message of the form "new-game".
     */
    protected static class NewGame extends FixedStringMessage {
        protected String getFixed() { return "new-game"; }
        public NewGame(Game forWhat) { super(forWhat); }
        public NewGame(int _gameTurnId) { super(_gameTurnId); }
    }

    /**
     * Message of the form "resume-turn".
     */
    protected static class ResumeTurn extends FixedStringMessage {
        protected String getFixed() { return "resume-turn"; }
        public ResumeTurn(Game forWhat) { super(forWhat); }
        public ResumeTurn(int _gameTurnId) { super(_gameTurnId); }
    }

    /**
     * Message of the form "won:3".
     */
    protected static class WonGame extends Message {
        private final int score;
        public int getScore() { return score; }
        public WonGame(Game game, int score) {
            super(game);
            this.score = score;
        }
        public WonGame(int _gameTurnId, int score) {
            super(_gameTurnId);
            this.score = score;
        }
        public String contentsToString() {
            // The score is written in decimal and may be negative; "won:-2" decodes back to -2.
            return "won:" + score;
        }
    }

    /**
     * Message of the form "greeting:Computer".
     */
    protected static class Greeting extends Message {
        private final String name;
        public String getName() { return name; }
        public Greeting(Game forWhat, String name) {
            super(forWhat);
            this.name = name;
        }
        public Greeting(int _gameTurnId, String name) {
            super(_gameTurnId);
            this.name = name;
        }
        public String contentsToString() {
            // URL encoding keeps ':' and '#' out of the raw name, e.g. "A:B C" is sent as
            // "greeting:A%3AB+C".
            return "greeting:" + URLEncoder.encode(name);
        }
    }
}
