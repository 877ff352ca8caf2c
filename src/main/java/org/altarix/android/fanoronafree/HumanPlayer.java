package org.altarix.android.fanoronafree;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** Handles the presence of a human player */
public class HumanPlayer
    implements IPlayer, IBoard.ITouchMonitor
{
    /** Key in Bundle for the temporary state */
    private final static String stateKey = "humanPlayer.state";

    /** Key in Bundle for the current turn id */
    private final static String curTurnIdKey = "humanPlayer.curTurnId";

    /** Key in Bundle for the "from" position */
    private final static String fromKey = "humanPlayer.from";

    /** Key in Bundle for the "to" position */
    private final static String toKey = "humanPlayer.to";

    /** Key in Bundle for the position captured by approach */
    private final static String forApproachKey = "humanPlayer.forApproach";

    /** Key in Bundle for the position captured by withdrawal */
    private final static String forWithdrawalKey = "humanPlayer.forWithdrawal";

    /** Key in Bundle for the list of possible destinations */
    private final static String possibleDestsKey = "humanPlayer.possibleDests";

    /** Key in Bundle for the list of places thus far visited this turn */
    private final static String placesThisTurnKey = "humanPlayer.placesThisTurn";

    /** Key in Bundle holding the player name */
    private final static String nameKey = "humanPlayer.name";

    /** {@link #state} value when our turn, before choosing which piece
     * to move */
    private final static int STATE_START = 1;

    /** {@link #state} value when our turn, after choosing which piece
     * to move but before choosing where to move it */
    private final static int STATE_CHOSE_FROM = 2;

    /** {@link #state} value when our turn, after choosing which to move but
     * before choosing by which method to capture */
    private final static int STATE_BY_WHICH = 3;

    /** @brief Describes our current state.
     *
     * 0 when it is not our turn, otherwise one of STATE_START,
     * STATE_CHOSE_FROM or STATE_BY_WHICH.
     */
    private int state = 0;

    /** ID of this player */
    private int playerId = 0;

    /** Current turn ID */
    private int curTurnId = -1;

    /** Position from which the piece is moving */
    private IReadOnlyBoard.Position from = null;

    /** Position to which the piece is moving */
    private IReadOnlyBoard.Position to = null;

    /** When we are in STATE_BY_WHICH, the position captured by approach */
    private IReadOnlyBoard.Position forApproach = null;

    /** When we are in STATE_BY_WHICH, the position captured by withdrawal */
    private IReadOnlyBoard.Position forWithdrawal = null;

    /** When we are in STATE_CHOSE_FROM, the possible "to" positions */
    private List<IReadOnlyBoard.Position> possibleDests = null;

    /** When we are our turn, the positions thus far visited this turn
     * (including the "from" position).
     */
    private List<IReadOnlyBoard.Position> placesThisTurn = null;

    /** The name of the human player */
    private String name;

    /** Game being played */
    private Game game;

    /** @brief Constructor
     * @param state state to be loaded, or <code>null</code> if no
     *   state is available to load.
     * @param _name string of our name
     */
    public HumanPlayer(Bundle state, String _name, int _playerId) {
        // Name and id are set before loadState because loadState builds its keys from playerId. A
        // loaded state then replaces _name with the saved name.
        name = _name;
        playerId = _playerId;
        if (state != null) loadState(state);
    }

    /** @brief Load our partial state from a Bundle
     *
     * @param state Bundle from which to load our state
     */
    public synchronized void loadState(Bundle state) {
        // Every key gets ".<playerId>", so both players can save into one Bundle. For example,
        // player 2's state goes under "humanPlayer.state.2".
        String infix = "." + Integer.toString(playerId);
        // A missing key reads as 0, which means "not our turn".
        this.state = state.getInt(stateKey + infix);
        curTurnId = state.getInt(curTurnIdKey + infix);
        // Position.load gives null when the keys are absent. Positions not saved because this was
        // not the current player therefore come back null.
        from = IReadOnlyBoard.Position.load(state, fromKey + infix);
        to = IReadOnlyBoard.Position.load(state, toKey + infix);
        forApproach = IReadOnlyBoard.Position.load(state, forApproachKey + infix);
        forWithdrawal = IReadOnlyBoard.Position.load(state, forWithdrawalKey + infix);
        // loadList gives null when no list was saved, which is different from an empty list.
        possibleDests = IReadOnlyBoard.Position.loadList(state, possibleDestsKey + infix);
        placesThisTurn = IReadOnlyBoard.Position.loadList(state, placesThisTurnKey + infix);
        name = state.getString(nameKey + infix);
    }

    /** @brief Save the player's state to a Bundle
     * @param state the Bundle to which to save our state
     * @param isCurrentPlayer whether the player has the current
     *   turn.  See {@link IPlayer#saveState}.
     */
    public void saveState(Bundle state, boolean isCurrentPlayer) {
        // The keys must be built exactly as in loadState, or the saved state cannot be found
        // again.
        String infix = "." + Integer.toString(playerId);
        state.putInt(stateKey + infix, this.state);
        state.putInt(curTurnIdKey + infix, curTurnId);
        // In-progress move data is written only for the player whose turn it is. For the other
        // player it is omitted and loads back as null.
        if (isCurrentPlayer) {
            if (from != null) from.save(state, fromKey + infix);
            if (to != null) to.save(state, toKey + infix);
            if (forApproach != null) forApproach.save(state, forApproachKey + infix);
            if (forWithdrawal != null) forWithdrawal.save(state, forWithdrawalKey + infix);
            if (possibleDests != null)
                IReadOnlyBoard.Position.saveList(state, possibleDestsKey + infix, possibleDests);
            if (placesThisTurn != null)
                IReadOnlyBoard.Position.saveList(state, placesThisTurnKey + infix, placesThisTurn);
        }
        state.putString(nameKey + infix, name);
    }

    /** @brief Reset the state associated with the in-progress move */
    private void reset() {
        // State 0 means "not our turn". Every move field goes back to null, so no stale selection
        // survives into the next turn.
        state = 0;
        forWithdrawal = forApproach = to = from = null;
        possibleDests = placesThisTurn = null;
    }

    //
    // IPlayer methods
    //

    /** @see org.altarix.android.fanoronafree.IPlayer.newGame */
    public void newGame() {
        reset();
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.setGame */
    public void setGame(Game _game) {
        game = _game;
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.takeTurn */
    public synchronized void takeTurn(int turnId) {
        // Kept so that each game.apply call in onTouch carries this turn's id.
        curTurnId = turnId;
        IBoard board = game.getBoard();

        // Highlight all of our pieces which have a possible move
        Iterator<IBoard.Move> i = Utilities.legalMoves(board, playerId, null);
        while (i.hasNext()) {
            IBoard.Move m = i.next();
            board.highlight(m.getFrom(), IBoard.HighlightPossibleMove);
        }
        // Both this method and onTouch are synchronized on this player. A touch delivered now
        // cannot run until state is STATE_START.
        board.setTouchMonitor(this);
        state = STATE_START;
    }

    /** @see org.altarix.android.fanoronafree.IBoard.ITouchMonitor.onTouch */
    public synchronized void onTouch(IBoard board, int h, int k) {
        // Saved before any transition so that finishOnTouch can tell which state this touch
        // started in.
        int origState = state;

        switch (state) {
        case STATE_START:
            // Only our own pieces that takeTurn marked as movable can be picked. Any other touch
            // leaves the state at STATE_START.
            if (board.get(h, k) == playerId &&
                board.isHighlighted(h, k, IBoard.HighlightPossibleMove)) {
                from = new IReadOnlyBoard.Position(h, k);

                // Whether or not we find any legal moves, "from" becomes
                // one of the places visited this turn
                placesThisTurn = new Vector<IReadOnlyBoard.Position>();
                placesThisTurn.add(from);

                // One destination can come from several legal moves, for example with different
                // byWithdrawal flags, so each position is listed only once.
                possibleDests = new Vector<IReadOnlyBoard.Position>();
                Iterator<IBoard.Move> i =
                    Utilities.legalMoves(board, playerId, from);
                while (i.hasNext()) {
                    IBoard.Move m = i.next();
                    IReadOnlyBoard.Position to = m.getTo();
                    boolean already = false;
                    for (IReadOnlyBoard.Position p : possibleDests) {
                        if (p.equals(to))
                            already = true;
                    }
                    if (!already)
                        possibleDests.add(to);
                }

                // Removes the movable-piece marks from the other pieces before the chosen piece's
                // destinations are shown.
                game.getBoard().clearChoiceHighlights();

                // With nowhere to go, the state stays STATE_START so another piece can be picked.
                // possibleDests is dropped back to null.
                if (possibleDests.isEmpty()) {
                    game.checkpoint();
                    possibleDests = null;
                } else {
                    game.setActive(from);
                    Iterator<IReadOnlyBoard.Position> j =
                        possibleDests.iterator();
                    while (j.hasNext()) {
                        IReadOnlyBoard.Position p = j.next();

                        game.getBoard().highlight(p, IBoard.HighlightPossibleMove);
                    }
                    state = STATE_CHOSE_FROM;

                    game.playerIsActing(playerId);
                }
            }
            break;

        case STATE_CHOSE_FROM:
        {
            // Is this a legal next step?
            boolean legal = false;
            // Here possibleDests is never null. It was filled non-empty in STATE_START, or
            // replaced with next steps by finishOnTouch.
            Iterator<IReadOnlyBoard.Position>i = possibleDests.iterator();
            while (i.hasNext()) {
                IReadOnlyBoard.Position p = i.next();
                if (p.getH() == h && p.getK() == k) {
                    legal = true;
                    break;
                }
            }
            // A touch on a square not in possibleDests is ignored, and the state stays
            // STATE_CHOSE_FROM.
            if (legal) {
                game.getBoard().clearChoiceHighlights();
                to = new IReadOnlyBoard.Position(h, k);
                // The destination is added to the visited list before apply, so the list handed
                // over includes it.
                placesThisTurn.add(to);

                boolean byWithdrawal = false;

                // Choose by approach or withdrawal?
                Game.CanCapture canCapture = game.canCapture(playerId, from, to);
                // Only withdrawal possible: capture by withdrawal. Only approach, or neither:
                // byWithdrawal stays false. Both: the user must pick a target, so the move is not
                // applied yet.
                if (canCapture.getByWithdrawal()) {
                    if (! canCapture.getByApproach()) {
                        byWithdrawal = true;
                    } else {
                        state = STATE_BY_WHICH;
                        game.playerIsActing(playerId);
                        forApproach = from.nextByApproach(to);
                        forWithdrawal = from.nextByWithdrawal(to);
                        game.getBoard().highlight(forApproach, IBoard.HighlightPossibleCapture);
                        game.getBoard().highlight(forWithdrawal, IBoard.HighlightPossibleCapture);
                        // Leaving the switch here keeps the touch monitor installed. The next
                        // touch then arrives in STATE_BY_WHICH.
                        break;
                    }
                }

                // Touches are cut off while the move is applied. finishOnTouch reinstalls the
                // monitor only if the turn can continue.
                game.getBoard().setTouchMonitor(null);
                try {
                    game.apply(playerId, new IBoard.Move(from, to, byWithdrawal),
                               placesThisTurn, curTurnId,
                               new Game.ApplyResultsAccepter() {
                                   @Override public void onApplyCompleted
                                       (List<IReadOnlyBoard.Position> nextSteps)
                                   {
                                       // A null nextSteps ends the turn, so the player's move
                                       // state is cleared back to 0.
                                       if (nextSteps == null) {
                                           game.clearActive();
                                           reset();
                                       } else {
                                           // Next move is active
                                           game.setActive(to);

                                           // One more turn to get
                                           // feedback from the user
                                           curTurnId++;
                                       }

                                       game.playerIsActing(playerId);

                                       finishOnTouch(origState, nextSteps);
                                   }
                               });
                } catch (IBoard.InvalidMove ex) {}
            }
            break;
        }

        case STATE_BY_WHICH:
        {
            // Only the two highlighted targets are accepted. Any other touch leaves STATE_BY_WHICH
            // unchanged.
            IReadOnlyBoard.Position p = new IReadOnlyBoard.Position(h, k);
            boolean byWithdrawal = false;
            if (p.equals(forWithdrawal)) {
                byWithdrawal = true;
            } else if (! p.equals(forApproach))
                break;

            // The choice is now final, so the highlights and the touch monitor are removed before
            // the move is applied.
            game.playerIsActing(playerId);

            game.getBoard().clearChoiceHighlights();
            game.getBoard().setTouchMonitor(null);
            try {
                game.apply(playerId, new IBoard.Move(from, to, byWithdrawal),
                           placesThisTurn, curTurnId,
                           new Game.ApplyResultsAccepter() {
                               @Override public void onApplyCompleted
                                   (List<IReadOnlyBoard.Position> nextSteps)
                               {
                                   if (nextSteps == null) {
                                       game.clearActive();
                                       reset();
                                   } else {
                                       // Next move is active
                                       game.setActive(to);

                                       // One more turn to get feedback from the user
                                       curTurnId++;
                                   }

                                   finishOnTouch(origState, nextSteps);
                               }
                           });
            } catch (IBoard.InvalidMove ex) {}
            break;
        }
        }
    }

    /** @brief After declaring a move, end the turn, continue the turn,
     *    or abandon a possible continuation
     *
     * @param origState value of {@link #state} before the invocation of
     *   {@link #onTouch}
     * @param nextSteps if non-null, a list of positions to which this
     *   turn could continue by capturing; null to give up this turn.
     */
    private void finishOnTouch(int origState,
                               List<IReadOnlyBoard.Position> nextSteps) {
        // The turn continues from the square just reached. The next steps become the only legal
        // destinations, shown as possible captures.
        if (nextSteps != null) {
            if (origState != STATE_START) {
                // It was not an initial move; may therefore end the turn
                game.enableEndTurn();
            }
            // The piece now stands on "to", so it is the start of the next step.
            from = to;
            to = null;
            possibleDests = nextSteps;
            game.getBoard().clearChoiceHighlights();
            Iterator<IReadOnlyBoard.Position> i = nextSteps.iterator();
            while (i.hasNext()) {
                IReadOnlyBoard.Position p = i.next();
                game.getBoard().highlight(p, IBoard.HighlightPossibleCapture);
            }
            // The next touch is checked against nextSteps, as with an ordinary destination choice.
            state = STATE_CHOSE_FROM;
            game.getBoard().setTouchMonitor(this);
        }
        // A checkpoint is taken whether the turn ended or continues.
        game.checkpoint();
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.resumeTurn */
    public void resumeTurn(int turnId) {
        // turnId is unused. The move state is expected to have come from loadState, so only the
        // touch monitor needs reinstalling.
        game.getBoard().setTouchMonitor(this);
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.cancelTurn */
    public void cancelTurn() {
        // Noop for human players
    }

    /** @brief From a level, return the corresponding Achievement
     *
     * @param level the level for which we want an achievement
     * @return the corresponding achievement, or <code>null</code> if
     *   none exists
     */
    private Achievements.Achievement achievementForLevel(int level) {
        Achievements.Achievement achievement;
        switch (level) {
        // Levels 1 to 4 map to win achievements. Any other level yields null, and no level
        // achievement is counted.
        case 1: achievement = Achievements.EASY_WIN; break;
        case 2: achievement = Achievements.MEDIUM_WIN; break;
        case 3: achievement = Achievements.HARD_WIN; break;
        case 4: achievement = Achievements.VERY_HARD_WIN; break;
        default: achievement = null; break;
        }
        return achievement;
    }

    /** @brief Won.
     *
     * See {@link IPlayer#won}
     *
     * Updates the leaderboard, "Veteran", and "Lightning Play" if
     * applicable.  For wins against AI, updates the corresponding
     * achievements.  Updates the victory achievements depending on
     * the number of pieces on the board.
     */
    public void won(int score, boolean wonAlready) {
        // Counted once per win and never in multiplayer. wonAlready stops a repeated report from
        // counting twice.
        if (! wonAlready && ! game.isMultiplayer()) {
            long elapsedMS = game.msSinceGameStarted(); // ms since game started
            game.getLeaderboard().update(score);
            game.achievements.incrAchievementCounter(Achievements.VETERAN);

            // 2*60*1000 = 120000 ms, so a win at exactly two minutes still counts.
            if (elapsedMS <= 2*60*1000) // 2min
                game.achievements.incrAchievementCounter(Achievements.LIGHTNING_PLAY);

            // Which AI opponent?
            IPlayer otherPlayer = game.getPlayer(Utilities.otherPlayer(playerId));
            // Relies on the opponent in a non-multiplayer game being an AIPlayer.
            AIPlayer otherAIPlayer = (AIPlayer) otherPlayer;
            int level = otherAIPlayer.getLevel();

            // Increment the corresponding achievement
            Achievements.Achievement achievement = achievementForLevel(level);
            if (achievement != null)
                game.achievements.incrAchievementCounter(achievement);

            // The thresholds are cumulative. Winning with 12 pieces counts Strong and Decisive but
            // not Overwhelming.
            int count = game.getBoard().numPieces(playerId);
            if (count >= 5) {
                game.achievements.incrAchievementCounter(Achievements.STRONG_VICTORY);
                if (count >= 10) {
                    game.achievements.incrAchievementCounter(Achievements.DECISIVE_VICTORY);
                    if (count >= 15) {
                        game.achievements.incrAchievementCounter(Achievements.OVERWHELMING_VICTORY);
                    }
                }
            }
        }
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.name */
    public String name() {
        // A null name, for example one missing from a loaded Bundle, is shown as "Human".
        return name == null ? "Human" : name;
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.youWon */
    public String youWon() {
        Resources res = game.getContext().getResources();

        // The format string takes the name as its argument.
        return (name == null ?
                res.getString(R.string.humanWon) :
                res.getString(R.string.humanWonTurnFormat, name));
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.yourTurn */
    public String yourTurn() {
        Resources res = game.getContext().getResources();

        return (name == null ?
                res.getString(R.string.humansTurn) :
                res.getString(R.string.humanNameTurnFormat, name));
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.isHuman */
    public boolean isHuman() {
        return true;
    }

    /** @see org.altarix.android.fanoronafree.IPlayer.getKind */
    public int getKind() {
        return 1;
    }
}
