package org.altarix.android.fanoronafree;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/** @brief Interface to Fanorana board, exposing read-only elements
 *
 * For read-write operations, see {@link IBoard}.  The two are
 * separate for preformance reasons or so that a user of an IBoard
 * does not accidentally call an IBoard method when they want only to
 * observe the state.  Critical methods such @link{movePiece} are
 * solely in IBoard's inventory.
 */
public interface IReadOnlyBoard {
    /** @brief width of the Fanorona board */
    public final static int NumCols = 9;

    /** @brief height of the Fanorona board */
    public final static int NumRows = 5;

    /** @brief The contents of an empty space */
    public final static int Empty = 0;

    /** @brief Player 1 */
    public final static int Player1 = 1;

    /** @brief Player 2 */
    public final static int Player2 = 2;

    /** @brief A board coordinate */
    public class Position {
        /**
         * h is the column (0 to 8) and k is the row (0 to 4). Both are final, so a Position never
         * changes after construction.
         */
        private final int h;
        private final int k;

        /** @brief Constructor; position must be legal */
        public Position(int _h, int _k) {
            // Nothing is checked here. Callers that may go off the board test legal(), as
            // nextByApproach does.
            h = _h;
            k = _k;
        }

        /** @brief x coordinate */
        public int getH() {
            return h;
        }

        /** @brief y coordinate */
        public int getK() {
            return k;
        }

        /** @brief equality per comparison of coordinates */
        public boolean equals(Position other) {
            // Coordinates only. A null argument throws NullPointerException.
            return h == other.h && k == other.k;
        }

        /** @brief Position legality */
        public boolean legal() {
            // Example: (8,4) is legal, but (9,0) and (0,5) are not.
            return h >= 0 && h < NumCols && k >= 0 && k < NumRows;
        }

        /** @brief Whether a point is strong, i.e. has diagonal connections */
        private static boolean strong(int h, int k) {
            // (2,2) and (1,3) are strong, and (1,2) is not. A diagonal step keeps h+k's parity, so
            // both ends of a diagonal are either strong or weak.
            return (h+k) % 2 == 0;
        }

        /** @brief Whether two points are adjacent */
        public static boolean adjacent(int h1, int k1, int h2, int k2) {
            if (h1 == h2 && k1 == k2)
                return false;
            if (Math.abs(h1-h2) > 1)
                return false;
            if (Math.abs(k1-k2) > 1)
                return false;

            // Orthogonal neighbours are always adjacent. Diagonal ones are adjacent only from a
            // strong point: (1,1)-(2,2) is adjacent, but (1,2)-(2,3) is not.
            return (h1 == h2 || k1 == k2) ? true : strong(h1, k1);
        }

        /** @brief Adjacency to some other position
         *
         * @param h2 Another position's h coordinate and
         * @param k2 y coordinate
         * @return true if the other position is adjacent (including
         *   multiply adjacent), false otherwise
         */
        public boolean adjacent(int h2, int k2) {
            return adjacent(h, k, h2, k2);
        }

        /** @brief Adjacency to some other position
         *
         * @param p Another position
         * @return true if the other position is adjacent (including
         *   multiply adjacent), false otherwise
         */
        public boolean adjacent(Position p) {
            return adjacent(p.getH(), p.getK());
        }

        /** @brief If capture by approach occurs, what is vacated?
         *
         * @param to Position to which we are moving.
         * @return null if this move would not engender capture by
         *   approach, else the position that will be vacated by
         *   capture
         */
        public Position nextByApproach(Position to) {
            Position res;
            if (! adjacent(to))
                res = null;
            else {
                int dh = to.getH() - h;
                int dk = to.getK() - k;
                // Approach captures the square one step beyond the destination. Example: from
                // (2,2) to (3,3) gives (4,4).
                res = new Position(to.getH() + dh, to.getK() + dk);
                if (! res.legal())
                    res = null;
            }

            return res;
        }

        /** @brief If capture by withdrawal occurs, what is vacated?
         *
         * @param to Position to which we are moving.
         * @return null if this move would not engender capture by
         *   withdrawal, else the position that will be vacated by
         *   capture
         */
        public Position nextByWithdrawal(Position to) {
            Position res;
            if (! adjacent(to))
                res = null;
            else {
                int dh = to.getH() - h;
                int dk = to.getK() - k;
                // Withdrawal captures the square one step behind the origin. Example: from (2,2)
                // to (3,3) gives (1,1).
                res = new Position(h - dh, k - dk);
                if (! res.legal())
                    res = null;
            }

            return res;
        }

        /** @brief For this space, iterate over all adjacent */
        public Iterator<Position> adjacentPositions() {
            return adjacentPositions(h, k);
        }

        /** @brief For this space, iterate over all adjacent */
        public static Iterator<Position> adjacentPositions(int h, int k) {
            class I implements Iterator<Position> {
                /**
                 * Starting at dh=-2, dk=1 makes the first update roll over to (-1,-1). Offsets are
                 * visited with dh outer and dk inner, each from -1 to 1.
                 */
                private int dh = -2;
                private int dk = 1;
                private int cachedNextH = -1;
                private int cachedNextK = -1;

                private int h;
                private int k;
                public I(int _h, int _k) {
                    h = _h;
                    k = _k;
                }

                private void update() {
                    // A cached H of -1 means nothing is pending. While a position is cached,
                    // update does nothing, so hasNext can be called repeatedly.
                    if (cachedNextH < 0) {
                        while (dh < 2) {
                            ++dk;
                            if (dk > 1) {
                                dk = -1;
                                ++dh;
                                // When dh reaches 2, all nine offsets have been tried. The cache
                                // stays at -1, so hasNext returns false.
                                if (dh >= 2) break;
                            }

                            if (dh == 0 && dk == 0)
                                continue;

                            int otherH = h + dh;
                            int otherK = k + dk;
                            if (otherH >= 0 &&
                                otherH < NumCols &&
                                otherK >= 0 &&
                                otherK < NumRows &&
                                (dh == 0 || dk == 0 || strong(h,k))) {
                                cachedNextH = otherH;
                                cachedNextK = otherK;
                                break;
                            }
                        }
                    }
                }

                public boolean hasNext() {
                    update();
                    return cachedNextH >= 0;
                }

                public Position next() {
                    if (! hasNext()) throw new NoSuchElementException();
                    Position res = new Position(cachedNextH, cachedNextK);
                    // Clearing the cache makes the next update advance past this position.
                    cachedNextH = cachedNextK = -1;
                    return res;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            }

            return new I(h, k);
        }

        /** @brief To string */
        public String toString() {
            return "(" + Integer.toString(h) + "," + Integer.toString(k) + ")";
        }

        /** @brief Compute a next step from some location */
        public Position step(int dh, int dk) {
            return new Position(h + dh, k + dk);
        }

        /** @brief Load position from a Bundle
         *
         * @param state Bundle from state is to be loaded
         * @param baseKey key prefix
         * @return decoded position, or null on failure
         */
        public static Position load(Bundle state, String baseKey) {
            // An absent key reads as -1, so a position that was never saved loads as null.
            int h = state.getInt(baseKey + ".h", -1);
            int k = state.getInt(baseKey + ".k", -1);
            if (h < 0 || k < 0)
                return null;
            else
                return new Position(h, k);
        }

        /** @brief Save position to a Bundle
         *
         * @param state Bundle to which state is to be saved
         * @param baseKey key prefix
         */
        public void save(Bundle state, String baseKey) {
            state.putInt(baseKey + ".h", h);
            state.putInt(baseKey + ".k", k);
        }

        /** @brief Load a List of positions from a Bundle
         * @param state Bundle to load
         * @param baseKey key prefix
         * @return the loaded List, or null on failure.
         */
        public static List<Position> loadList(Bundle state, String baseKey) {
            // An absent count reads as -1 and gives null. A saved count of 0 gives an empty list.
            int N = state.getInt(baseKey + ".N", -1);
            List<Position> res;
            if (N < 0)
                res = null;
            else {
                res = new Vector<Position>();
                for (int i = 0; i < N; ++i) {
                    Position p = load(state, baseKey + "." + Integer.toString(i));
                    // Missing elements are skipped, so the result can be shorter than N.
                    if (p != null)
                        res.add(p);
                }
            }
            return res;
        }

        /** @brief Save a List of positions to a Bundle
         * @param state Bundle to save
         * @param baseKey key prefix
         * @param ps positions to encode
         */
        public static void saveList(Bundle state, String baseKey,
                                    List<Position> ps) {
            // The layout is baseKey.N, then baseKey.0.h, baseKey.0.k, baseKey.1.h and so on, which
            // is what loadList reads.
            int N = ps.size();
            state.putInt(baseKey + ".N", N);
            for (int i = 0; i < N; ++i)
                ps.get(i).save(state, baseKey + "." + Integer.toString(i));
        }

        /** @brief Convert to dense integer representation */
        public int toInteger() {
            // Example: (3,2) maps to 3 + 2*9 = 21, and fromInteger(21) gives (21%9, 21/9) = (3,2).
            // Values range from 0 to 44.
            return h + k * IReadOnlyBoard.NumCols;
        }

        /** @brief Convert from dense integer representation */
        public static Position fromInteger(int i) {
            return new Position(i % IReadOnlyBoard.NumCols,
                                i / IReadOnlyBoard.NumCols);
        }
    }

    /** @brief Fetch contents of a space */
    public int get(int h, int k);

    /** @breif Fetch contents of a space */
    public int get(Position p);

    /** @brief Number of pieces associated with a player. */
    public int numPieces(int player);

    /** @brief Who is the winner?
     * @return If no winner, Empty.  Else Player1 or Player2, as appropriate.
     */
    public int winner();

    /** @brief A modifiable copy of a board, leaving the parent board
     *  untouched.
     */
    public class OverlayBoard
        implements IReadOnlyBoard
    {
        /** Parent board */
        private IReadOnlyBoard parent;

        /** Player 1 piece count */
        private int player1Count;

        /** Player 2 piece count */
        private int player2Count;

        /** Start as a clone of the parent board */
        private int[][] spaces;

        /** Constructor.
         * @param _parent parent whose contents start this board;
         *   the parent is read-only from our perspective
         */
        public OverlayBoard(IReadOnlyBoard _parent) {
            // Counts and contents are copied once. Later changes to the parent are not seen, and
            // the parent is never written.
            parent = _parent;
            player1Count = parent.numPieces(Player1);
            player2Count = parent.numPieces(Player2);
            // Indexed [h][k], column first, to match get(h, k).
            spaces = new int[IReadOnlyBoard.NumCols][IReadOnlyBoard.NumRows];
            for (int h = 0; h < IReadOnlyBoard.NumCols; ++h)
                for (int k = 0; k < IReadOnlyBoard.NumRows; ++k)
                    spaces[h][k] = parent.get(h, k);
        }

        public int numPieces(int player) {
            switch (player) {
            case Player1: return player1Count;
            case Player2: return player2Count;
            // Any other value, including Empty, counts as 0.
            default: return 0;
            }
        }

        public int winner() {
            // Running out of pieces is checked before running out of moves. Player1 is checked
            // first, so if neither side can move, Player2 wins.
            if (numPieces(Player1) == 0)
                return Player2;

            if (numPieces(Player2) == 0)
                return Player1;

            if (! Utilities.hasLegalMove(this, Player1))
                return Player2;
            else if (! Utilities.hasLegalMove(this, Player2))
                return Player1;

            return Empty;
        }

        public int get(int h, int k) {
            return spaces[h][k];
        }

        public int get(Position p) {
            return get(p.getH(), p.getK());
        }

        public void set(int h, int k, int contents) {
            // The range check runs only when assertions are enabled. Otherwise an out-of-range
            // index fails on the array access.
            assert h >= 0 && h < IReadOnlyBoard.NumCols &&
                k >= 0 && k < IReadOnlyBoard.NumRows;

            // The old occupant's count drops before the new one's rises, so the counts follow the
            // contents. Writing the same value leaves them unchanged.
            switch (get(h, k)) {
            case Player1:
                --player1Count;
                break;
            case Player2:
                --player2Count;
                break;
            }

            spaces[h][k] = contents;

            switch (contents) {
            case Player1:
                ++player1Count;
                break;
            case Player2:
                ++player2Count;
                break;
            }
        }

        public void set(Position p, int contents) {
            set(p.getH(), p.getK(), contents);
        }

        public void saveState(Bundle state) {
        }
    };
}
