package org.altarix.android.fanoronafree;

import android.os.Bundle;

/** @brief Interface to the Fanorona board, exposing read-write
 * operations.
 *
 * For read-only operations, see {@link IReadOnlyBoard}.  The two are
 * separate for preformance reasons or so that a user of an IBoard
 * does not accidentally call an IBoard method when they want only to
 * observe the state.  Critical methods such @link{movePiece} are
 * solely in IBoard's inventory.
 */
public interface IBoard
    extends IReadOnlyBoard
{
    /** @brief Receive touch events */
    public interface ITouchMonitor {
        /** @breif Receive touch events
         *
         * @param board the board that was touched
         * @param h x position on Fanorona board
         * @param k y position on Fanorona board
         */
        void onTouch(IBoard board, int h, int k);
    }

    /** @brief Classification of board highlight: possible move */
    public final static int HighlightPossibleMove = 1;

    /** @brief Classification of board highlight: possible capture */
    public final static int HighlightPossibleCapture = 2;

    /** @brief Classification of board highlight: previously visited this turn */
    public final static int HighlightAlreadyBeenThere = 4;

    /** @brief Classification of board highlight: vacated by capture */
    public final static int HighlightTombstone = 8;

    /** @brief Classification of board highlight: being touched */
    public final static int HighlightTouching = 16;

    /** @brief Classification of board highlight: active space */
    public final static int HighlightActive = 32;

    /** @brief Board-external representation of a move */
    public class Move {
        /** Source of the move */
        private final Position from;

        /** Destination of the move */
        private final Position to;

        /** Indicates whether the opponent's corresponding piece
         * should withdraw.  (If not, it will be captured on approach.)
         */
        private boolean byWithdrawal;

        /** @brief Constructor
         * @param _from Start of the move
         * @param _to End of the move
         * @param _byWithdrawal whether to capture by withdrawal or approach
         */
        public Move(Position _from, Position _to, boolean _byWithdrawal) {
            // Both positions are stored as given. No legality or adjacency check happens here.
            from = _from;
            to = _to;
            byWithdrawal = _byWithdrawal;
        }

        /** @brief Position from which moving */
        public Position getFrom() {
            return from;
        }

        /** @brief Position to which moving */
        public Position getTo() {
            return to;
        }

        /** @brief Whether to capture by withdrawal
         *
         * @return true if intend that opponent should withdraw
         *   adjacent; false if intend that they should approach.
         */
        public boolean getByWithdrawal() {
            return byWithdrawal;
        }

        /** @brief Target of this move
         *
         * @return the position we would expect to be vacated if there
         * is a capture
         */
        public Position getTarget() {
            // Example: a move from (2,2) to (3,2) targets (1,2) by withdrawal and (4,2) by
            // approach. The result is null when that square is off the board or the two positions
            // are not adjacent.
            return (byWithdrawal ?
                    from.nextByWithdrawal(to) :
                    from.nextByApproach(to));
        }

        /** @brief String display of this move */
        public String toString() {
            // Both endpoints must be non-null, or this throws.
            return ("(" + from.toString() + " => " + to.toString() +
                    " by " + (byWithdrawal ? "withdrawal" : "approach") + ")");
        }

        /** @brief Load from a Bundle */
        public static Move load(Bundle state, String baseKey) {
            // Uses the same ".h"/".k" layout as Position.save under baseKey + ".from" and ".to".
            Position from = Position.load(state, baseKey + ".from");
            Position to = Position.load(state, baseKey + ".to");
            // If either endpoint is missing, no move was saved, so the flag is not read at all.
            if (from == null || to == null)
                return null;

            // A missing flag reads as false, which means capture by approach.
            boolean byWithdrawal = state.getBoolean(baseKey + ".byWithdrawal");
            return new Move(from, to, byWithdrawal);
        }
    }

    /** @brief Carry out a move and any captures it engenders.
     *
     * @param player who will perform the moves
     * @param m move
     * @param listener called when the move is completed
     * @throws InvalidMove
     */
    void movePiece(int player, Move m,
                   MoveCompletedListener listener)
        throws InvalidMove;

    /** @brief Test legality of a move.
     *
     * @param player who will perform the moves
     * @param m move under consideration
     * @return true if legal, false if not.
     */
    boolean isValid(int player, Move m);

    /** @brief Save the board state to a Bundle
     *
     * @param state Bundle where state is to be saved.
     */
    void saveState(Bundle state);

    /** @brief Load the board state from a Bundle
     *
     * @param state Bundle from state is to be loaded
     * @return true if Board content was found, else false
     */
    boolean loadState(Bundle state);

    /** @brief Set an element of the board
     *
     * @param h x coordinate on Fanorona board
     * @param k y coordinate on Fanorona board
     * @param contents new contents (one of {@link #Empty},
     *   {@link #Player1}, {@link #Player2})
     */
    void set(int h, int k, int contents);

    /** @brief Set an element of the board
     *
     * @param p Position of the board element to be set
     * @param contents new contents (one of {@link #Empty},
     *   {@link #Player1}, {@link #Player2})
     */
    void set(Position p, int contents);

    /** @brief Set an element of the board
     *
     * @param h x coordinate on Fanorona board
     * @param k y coordinate on Fanorona board
     * @param contents new contents (one of {@link #Empty},
     *   {@link #Player1}, {@link #Player2})
     * @param signify show momentarily
     */
    void set(int h, int k, int contents, boolean signify);

    /** @brief Set an element of the board
     *
     * @param p Position of the board element to be set
     * @param contents new contents (one of {@link #Empty},
     *   {@link #Player1}, {@link #Player2})
     * @param signify show momentarily
     */
    void set(Position p, int contents, boolean signify);

    /** @brief Clear this board: remove all pieces from it */
    void clear();

    /** @brief Signal completion of a move */
    public interface MoveCompletedListener {
        /** @brief Signal completion of a move
         *
         * This method is called by the implementor of IBoard when a
         * move and all associated animations have been completed,
         * which may involve user interaction such as clicking on the
         * destination of a capture.
         */
        void onMoveCompleted();
    }

    /** @brief Exception indicating that a player has attempted an
     * invalid move */
    public class InvalidMove
        extends Exception
    {
        /**
         * A fixed id for the Exception's Java serialization.
         */
        static final long serialVersionUID = 0L;

        private int player;
        private Move m;

        /** @brief Construct an InvalidMove */
        public InvalidMove(int _player, Move _m) {
            player = _player;
            m = _m;
        }

        /** @brief String form */
        public String toString() {
            // Assumes a non-null move, since its toString is called directly.
            return "Invalid move for player " + Integer.toString(player) + ": " + m.toString();
        }
    }

    //
    // For drawing
    //

    /** @brief Set (or clear) the touch monitor
     *
     * @param _touchMonitor touch monitor interface to the Game
     */
    void setTouchMonitor(ITouchMonitor _touchMonitor);

    /** @brief Turn on a highlight for a position on the board
     * @param h x coordinate on Fanorona board
     * @param k y coordinate on Fanorona board
     * @param classification kind of classification to apply to the space
     */
    void highlight(int h, int k, int classification);

    /** @brief Turn on a highlight for a position on the board
     *
     * @param p Position of the board element to be highlighted
     * @param classification kind of classification to apply to the space
     */
    void highlight(Position p, int classification);

    /** @brief Highlight a move */
    void highlightMove(Move m);

    /** @brief Turn off a highlight for a position on the board
     *
     * @param h x coordinate on Fanorona board
     * @param k y coordinate on Fanorona board
     * @param classification kind of classification to remove from the space
     */
    void clearHighlight(int h, int k, int classification);

    /** @brief Turn off a highlight for a position on the board
     *
     * @param p Position of the board element to be highlighted
     * @param classification kind of classification to remove from the space
     */
    void clearHighlight(Position p, int classification);

    /** @brief Determine whether this space is highlighted
     * @param h x coordinate on Fanorona board
     * @param k y coordinate on Fanorona board
     * @param classification kind of classification to test
     * @return true if the space is highlighted by this classification
     */
    boolean isHighlighted(int h, int k, int classification);

    /** @brief Determine whether this space is highlighted
     * @param p Position of the board element to be highlighted
     * @param classification kind of classification to test
     * @return true if the space is highlighted by this classification
     */
    boolean isHighlighted(Position p, int classification);

    /** @brief Turn off all highlights */
    void clearHighlights();

    /** @brief Turn off all highlights that could involve move choice */
    void clearChoiceHighlights();

    /** @brief Turn off all highlights that engage move selection */
    void clearMoveHighlights();
}
