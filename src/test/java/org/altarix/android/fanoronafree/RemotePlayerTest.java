/*
 * Checks the text form of RemotePlayer messages: a turn id, '#', a kind and, for some kinds, ':'
 * and an argument. decodeMessageString must rebuild a message with the same class, turn id and
 * text. A small subclass records messages instead of sending them, so those produced by newGame,
 * takeTurn, resumeTurn and won can be read back in order. Malformed strings must raise
 * MessageFormatException with a non-empty message.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** RemotePlayer's messages, sent for a game and decoded again. */
public class RemotePlayerTest extends AppTestBase
{
    /** The least a RemotePlayer needs; nothing in the app makes one. */
    static class Peer extends RemotePlayer
    {
        /**
         * Messages are kept in send order, so indexes 0 to 3 follow the order of the calls.
         */
        final List<Message> sent = new ArrayList<Message>();
        protected void sendMessage(Message msg) { sent.add(msg); }
        /**
         * Returns at once, so no call waits for a greeting.
         */
        protected void blockUntilGreeting() {}
        protected void onMessage(Message msg)
        {
            // A greeting sets cachedName, which yourTurn then puts into its message.
            if (msg instanceof Greeting)
                cachedName = ((Greeting) msg).getName();
        }
        public void cancelTurn() {}
        protected int youWonResourceId() { return R.string.humanWonTurnFormat; }
        protected int yourTurnResourceId() { return R.string.humanNameTurnFormat; }
        /**
         * 3 differs from the kinds 1 and 2 that getKind names for human and AI.
         */
        public int getKind() { return 3; }
        public void saveState(Bundle b, boolean isCurrentPlayer) {}
        public void loadState(Bundle b) {}
    }

    /**
     * The decoded message is returned so that callers can check its own getters too.
     */
    private static RemotePlayer.Message roundTrip(RemotePlayer.Message msg) throws Exception
    {
        RemotePlayer.Message back = RemotePlayer.decodeMessageString(msg.toString());
        assertEquals(msg.getClass(), back.getClass());
        assertEquals(msg.getGameTurnId(), back.getGameTurnId());
        assertEquals(msg.toString(), back.toString());
        return back;
    }

    @Test
    public void messagesForTheGameDecodeAgain() throws Exception
    {
        start();
        Peer peer = new Peer();
        peer.setGame(game());
        peer.newGame();
        peer.takeTurn(0);
        peer.resumeTurn(0);
        peer.won(3, false);
        // Each message is prefixed with the game's current turn id.
        int turn = game().curTurnId;
        assertEquals(turn + "#new-game", peer.sent.get(0).toString());
        assertEquals(turn + "#take-turn", peer.sent.get(1).toString());
        assertEquals(turn + "#resume-turn", peer.sent.get(2).toString());
        assertEquals(turn + "#won:3", peer.sent.get(3).toString());
        for (RemotePlayer.Message msg : peer.sent)
            roundTrip(msg);
        // A negative score also survives decoding.
        assertEquals(-2, ((RemotePlayer.WonGame) roundTrip(new RemotePlayer.WonGame(7, -2))).getScore());

        RemotePlayer.Greeting hello = new RemotePlayer.Greeting(12, "A:B C#1");
        // The name is form-encoded, so ':' becomes %3A, a space '+' and '#' %23, and the
        // separators cannot occur inside the argument.
        assertEquals("12#greeting:A%3AB+C%231", hello.toString());
        assertEquals("A:B C#1", ((RemotePlayer.Greeting) roundTrip(hello)).getName());
        peer.onMessage(roundTrip(hello));
        assertEquals("A:B C#1's turn", peer.yourTurn());
    }

    @Test
    public void malformedMessagesAreRefused()
    {
        // These cover a missing '#', an empty id, a non-numeric id, an id beyond the int range, an
        // empty kind, a won message without a score, a non-numeric score and an unknown kind.
        for (String bad : new String[] {"new-game", "#new-game", "x#new-game", "99999999999#new-game",
                                         "1#:3", "1#won", "1#won:x", "1#hello"}) {
            try {
                RemotePlayer.decodeMessageString(bad);
                fail(bad);
            } catch (RemotePlayer.MessageFormatException e) {
                assertTrue(bad, e.getMessage().length() > 0);
            }
        }
    }
}
