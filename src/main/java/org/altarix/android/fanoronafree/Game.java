/*
 * Runs one fanorona match between two IPlayer objects on an IBoard. A player calls apply(); the
 * board animates the move, and finishApply then removes captured pieces, updates achievement
 * counters, and either returns squares for a follow-up capture or hands the turn to the other
 * player. Each turn carries an id in curTurnId, and calls with an old id or from the wrong player
 * are answered with null. checkpoint() snapshots the game into a Bundle kept in the nested
 * History, which drives undo and redo, is saved to shared preferences and is read back lazily one
 * entry at a time. While the AI player is paused, turn hand-offs only start turns for human
 * players.
 */
package org.altarix.android.fanoronafree;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Game implements Achievements.IAchievementListener
{
	/**
	 * Undo/redo list of state Bundles with a cursor; position is -1 exactly when the list is
	 * empty.
	 */
	private static class History
	{
		private Vector<Bundle> states = new Vector<Bundle>();
		private int position = -1;
		/**
		 * When null, entries are not backed by preferences, so an empty slot stays null in
		 * elementAt.
		 */
		private SharedPreferences prefs = null;
		
		public History()
		{
			// nothing to do here
		}
		
		/**
		 * Creates one null placeholder per stored entry; each is read from preferences on first
		 * access. The stored cursor defaults to the last entry, and moveTo throws if the saved
		 * value is out of range.
		 */
		public History(SharedPreferences _prefs)
		{
			prefs = _prefs;
			int numHistoryBundles = prefs.getInt(numHistoryBundlesKey, 0);
			if (numHistoryBundles > 0)
			{
				for (int i=0; i<numHistoryBundles; i++)
				{
					states.add(null);
				}
				int pos = prefs.getInt(Game.historyPositionKey, numHistoryBundles-1);
				moveTo(pos);
			}
		}
		
		public void add(Bundle state)
		{
			// Drops the redo branch before appending. Example: size 5 at position 2 removes
			// indices 4 and 3, then appends at index 3 and sets position to 3.
			for (int i=(states.size()-1); i>position; i--)
			{
				states.removeElementAt(i);
			}
			states.add(state);
			position = states.size()-1;
		}
		
		public void moveTo(int newPosition)
		{
			if (newPosition < 0 || newPosition >= states.size())
			{
				throw new ArrayIndexOutOfBoundsException("History has " + states.size() + " elements; can't move to #" + newPosition);
			}
			position = newPosition;
		}
		
		public void clear()
		{
			states.clear();
			position = -1;
		}
		
		public Bundle elementAt(int i)
		{
			Bundle b = states.elementAt(i);
			if (b == null)
			{
				// Without preferences there is nothing to load from, so null is returned.
				if (prefs==null) {
					b = null;
				} else {
					String key = gameHistoryKey(i);
					b = Utilities.readBundleFromPreferences(prefs, key, true);
					// The loaded bundle is cached so the preferences are read at most once per
					// slot.
					states.set(i, b);
				}
			}
			return b;
		}
		
		public void save(SharedPreferences.Editor editor)
		{
			for (int i=0; i<states.size(); i++)
			{
				// The elements are lazy-loaded.  If this one hasn't been touched, no need to save.
				Bundle b = states.elementAt(i);
				if (b!=null)
				{
					Utilities.writeBundleToPreferences(editor, Game.gameHistoryKey(i), b);
				}
			}
			// The count and cursor are always written, so a reload recreates the same number of
			// placeholders at the same position.
			editor.putInt(numHistoryBundlesKey, states.size());
			editor.putInt(historyPositionKey, position);
		}
		
		public Bundle curElement()
		{
			return elementAt(position);
		}
		
		public boolean isEmpty()
		{
			return states.isEmpty();
		}
		
		public int size()
		{
			return states.size();
		}
		
		public int position()
		{
			return position;
		}
		
		public boolean canUndo()
		{
			// Position 0 is the first snapshot, so undo needs position 1 or more.
			return position > 0;
		}
		
		public boolean canRedo()
		{
			// Example: with 4 entries, redo is possible at positions 0 to 2 but not at 3.
			return position < (size()-1);
		}
	}
	
	public final Achievements achievements;
	/**
	 * Created on the thread that builds the Game; post() runs work on that thread's looper.
	 */
	private Handler handler = new Handler();
	private IBoard board;
	private IStatusDisplay statusDisplay;
	private Context context;
	private fanorona fanorona;
	private Leaderboard leaderboard;
	private IPlayer player1;
	private IPlayer player2;
	private History history = new History();
	/**
	 * The square currently carrying HighlightActive, so clearActive can remove just that
	 * highlight.
	 */
	private IReadOnlyBoard.Position curActivePiece = null;
	/**
	 * The click and cheer players are created on first use and freed in close().
	 */
	private MediaPlayer player1_click = null;
	private MediaPlayer player2_click = null;
	private Vector<MediaPlayer> cheers = new Vector<MediaPlayer>();
	
	int curPlayer;	// current player (1 or 2)
	int curTurnId;	// id of the current turn; stale turn ids are ignored
	
	/**
	 * Passed to IPlayer.won so it can tell the first win of this Game from later ones; reset by
	 * newGame.
	 */
	private boolean wonOnce = false;
	private boolean useForcedCaptures = true;
	/**
	 * playerIsActing starts a new move when a player other than this one acts; -1 means no one has
	 * acted yet.
	 */
	private int lastPlayerActed = -1;
	/**
	 * Number of capturing steps in the current move, used for the rampage achievements.
	 */
	private int numCapturesInMove = 0;
	/**
	 * Total opponent pieces taken in the current move, used for the capture-size achievements.
	 */
	private int numPiecesCapturedThisMove = 0;
	private Calendar timeGameStarted = Calendar.getInstance();
	/**
	 * Set only by enableEndTurn when forced captures are off, and cleared whenever the turn
	 * changes hands or the game rolls.
	 */
	private boolean endTurnEnabled = false;
	
	private static final String curTurnIdKey = "game.curTurnId";
	private static final String curPlayerKey = "game.firstPlayer";
	private static final String historyPositionKey = "game.historyPosition";
	private static final String useForcedCapturesKey = "game.useForcedCaptures";
	private static final String lastPlayerActedKey = "game.lastPlayerActed";
	private static final String numCapturesInMoveKey = "game.numCapturesInMove";
	private static final String numPiecesCapturedThisMoveKey = "game.numPiecesCapturedThisMove";
	/**
	 * This key and historyPositionKey are also written directly to preferences by History.save.
	 */
	private static final String numHistoryBundlesKey = "game.numHistoryBundles2";
	private static final String aiPlayerPausedKey = "game.aiPlayerPaused";
	
	/**
	 * Transient: kept through saveTransientState/loadTransientState, not through checkpoints.
	 */
	private boolean aiPlayerPaused = false;
	
	public Game(IBoard _board, Bundle state, IStatusDisplay _statusDisplay, IPlayer _player1, IPlayer _player2, int firstPlayer, Context _context, fanorona _fanorona, boolean _useForcedCaptures)
	{
		board = _board;
		statusDisplay = _statusDisplay;
		context = _context;
		fanorona = _fanorona;
		leaderboard = new Leaderboard(context);
		achievements = new Achievements(context);
		achievements.setAchievementListener(this);
		assert(firstPlayer==1 || firstPlayer==2);
		// This reports firstPlayer before anything is loaded; loadSingleState or newGame then
		// reports the actual current player.
		fanorona.onCurrentPlayer(firstPlayer);
		// Loaded first so aiPlayerPaused is known before deciding whether to resume a turn.
		loadTransientState(state);
		// On success, loadHistory has already restored the turn, the counters, both players and
		// the board from the saved current snapshot.
		if (!loadHistory(_player1, _player2))
		{
			newGame(_player1, _player2, firstPlayer, _useForcedCaptures);
		}
		else
		{
			player1 = _player1;
			player2 = _player2;
			player1.setGame(this);
			player2.setGame(this);
			if (board.winner()==0)
			{
				final IPlayer p = getPlayer(curPlayer);
				// A paused AI is left idle; a human's turn resumes regardless.
				if (!aiPlayerPaused || p.isHuman())
				{
					fanorona.onCurrentPlayer(curPlayer);
					statusDisplay.show(p.yourTurn());
					// resumeTurn continues the saved turn under its saved id instead of starting a
					// new one.
					p.resumeTurn(curTurnId);
				}
			}
		}
	}

	synchronized public void close()
	{
		// Sounds freed here are recreated by the getters if they are needed again.
		if (player1_click!=null)
		{
			player1_click.release();
			player1_click = null;
		}
		if (player2_click!=null)
		{
			player2_click.release();
			player2_click = null;
		}
		for (MediaPlayer cheer : cheers)
		{
			cheer.release();
		}
		cheers.clear();
	}
    
    @Override
	public void finalize()
    {
    	this.close();
    }
    
    private synchronized MediaPlayer getPlayer1Click()
    {
    	if (player1_click==null)
    	{
    		player1_click = MediaPlayer.create(context, R.raw.player1_click);
    	}
    	return player1_click;
    }
    
    private synchronized MediaPlayer getPlayer2Click()
    {
    	if (player2_click==null)
    	{
    		player2_click = MediaPlayer.create(context, R.raw.player2_click);
    	}
    	return player2_click;
    }
    
    // extractCurrentState strips out the Game History info, converting a full history into the state of
    // the model at a certain point.
    //
    // Although this depends on contents in game.History, it doesn't actually write to it, so it is
    // declared static.
    static public Bundle extractCurrentState(Bundle state)
    {
    	if (state != null)
    	{
    		// A bundle holding historyPositionKey is treated as a whole history and replaced by
    		// its snapshot at that position. Example: position 2 selects the bundle under
    		// "game.history.2". Other bundles come back unchanged, and null stays null.
    		if (state.containsKey(historyPositionKey))
    		{
    			int position = state.getInt(historyPositionKey);
    			state = state.getBundle(gameHistoryKey(position));
    		}
    	}
    	return state;
    }
    
    synchronized public boolean loadHistory()
    {
    	return loadHistory(player1, player2);
    }
    
    private static String gameHistoryKey(int i)
	{
		return "game.history." + i;
	}
    
    /**
     * Returns false and keeps the current history when preferences hold no entries. Otherwise it
     * replaces the history and loads its current snapshot into the game, the given players and the
     * board.
     */
    synchronized public boolean loadHistory(IPlayer _player1, IPlayer _player2)
	{
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	final History newHistory = new History(prefs);
    	Log.d("fanorona.Game.loadHistory()", "newHistory.size()==" + newHistory.size());
    	boolean retval;
    	if (newHistory.isEmpty())
    	{
    		retval = false;
    	}
    	else
    	{
    		history = newHistory;
    		Log.d("fanorona.Game.loadHistory()", "historyPosition==" + history.position());
        	loadSingleState(history.curElement(), _player1, _player2);
    		retval = true;
    	}
    	return retval;
	}
    
    synchronized public void loadSingleState(Bundle state)
    {
    	loadSingleState(state, player1, player2);
    }

    synchronized public void loadSingleState(Bundle state, IPlayer _player1, IPlayer _player2)
    {
    	curPlayer = state.getInt(curPlayerKey);
    	curTurnId = state.getInt(curTurnIdKey);
    	// Missing keys fall back to forced captures on, no last actor and zero capture counts; a
    	// missing current player or turn id reads as 0.
    	useForcedCaptures = state.getBoolean(useForcedCapturesKey, true);
    	lastPlayerActed = state.getInt(lastPlayerActedKey, -1);
    	numCapturesInMove = state.getInt(numCapturesInMoveKey, 0);
    	numPiecesCapturedThisMove = state.getInt(numPiecesCapturedThisMoveKey, 0);
    	_player1.loadState(state);
    	_player2.loadState(state);
		board.loadState(state);
		fanorona.onCurrentPlayer(curPlayer);
 	}
    
    synchronized public void saveHistory(SharedPreferences.Editor editor)
    {
    	history.save(editor);
    }

    /**
     * Writes the keys loadSingleState reads, plus the board and both players. Each player is told
     * whether it is the one to move.
     */
    synchronized public void saveSingleState(Bundle state)
    {
		state.putInt(curPlayerKey, curPlayer);
		state.putInt(curTurnIdKey, curTurnId);
		state.putBoolean(useForcedCapturesKey, getUseForcedCaptures());
		state.putInt(lastPlayerActedKey, lastPlayerActed);
		state.putInt(numCapturesInMoveKey, numCapturesInMove);
		state.putInt(numPiecesCapturedThisMoveKey, numPiecesCapturedThisMove);
		board.saveState(state);
		// Record what kind of player each side is.
		state.putInt("PLAYER1_KIND_KEY", player1.getKind());
		state.putInt("PLAYER2_KIND_KEY", player2.getKind());		
		player1.saveState(state, curPlayer==1);
		player2.saveState(state, curPlayer==2);
	}

    @SuppressWarnings("unused")
	private char highlightChar(int highlights)
	{
		char ch;
		switch (highlights)
		{
		case 0:
			ch = ' ';
			break;
		case IBoard.HighlightPossibleMove:
			ch = 'm';
			break;
		case IBoard.HighlightPossibleCapture:
			ch = 'c';
			break;
		case IBoard.HighlightAlreadyBeenThere:
			ch = 'F';
			break;
		case IBoard.HighlightTombstone:
			ch = 't';
			break;
		case IBoard.HighlightTouching:
			ch = 'T';
			break;
		case IBoard.HighlightActive:
			ch = 'a';
			break;
		default:
			ch = '*';
		}
		return ch;
	}
    
    @SuppressWarnings("unused")
	private void logSingleState(String tag, Bundle state)
    {
    }
    
	private void logHistory(String tag)
    {
    }

    /**
     * Snapshots the current state and makes it the newest history entry, dropping any redo entries
     * beyond the cursor.
     */
    synchronized public void checkpoint()
    {
    	// Make a single state
    	final Bundle state = new Bundle();
    	saveSingleState(state);

    	// And make it the current element of the history.
    	history.add(state);

    	logHistory("fanorona.Game.checkpoint.after");
    }

    private synchronized void rollTo(int newPosition)
    {
    	// Out-of-range targets are ignored, and so is an empty slot.
    	if (newPosition>=0 && newPosition<history.size())
    	{
    		history.moveTo(newPosition);
    		final Bundle state = history.curElement();
    		if (state!=null)
    		{
    			// Pending turns are cancelled before the snapshot replaces the players' state.
    			player1.cancelTurn();
    			player2.cancelTurn();
    			loadSingleState(state);
    			// The end-turn option and any touch monitor belonged to the interrupted turn, so
    			// both are dropped.
    			endTurnEnabled = false;
    			board.setTouchMonitor(null);
    			final IPlayer p = getPlayer(curPlayer);
    			statusDisplay.show(p.yourTurn());
    			p.resumeTurn(curTurnId);
    			logHistory("fanorona.Game.rollTo.after");
    		}
    	}
    }
    
    // Moves through the history to the nearest state in which the controlling player is to move.
    private synchronized void rollInDirection(int dh)
    {
    	// Example: a human player 1 against an AI at position 5 with dh=-1 checks 4, 3 and so on,
    	// stopping at the first snapshot where player 1 is to move. If there is none, nothing
    	// changes.
    	for (int newPosition = history.position()+dh; newPosition>=0 && newPosition<history.size(); newPosition+=dh)
    	{
    		final Bundle state = history.elementAt(newPosition);
    		if (state.getInt(curPlayerKey, -1)==getControllingPlayer())
    		{
    			rollTo(newPosition);
    			break;
    		}
    	}
    }
    
    synchronized public void rollback()
    {
    	rollInDirection(-1);
    }
    
    synchronized public void rollforward()
    {
    	rollInDirection(+1);
    }
    
    public synchronized void rollbackOrForward(boolean forward)
    {
    	if (forward)
    	{
    		rollforward();
    	}
    	else
    	{
    		rollback();
    	}
    }

	synchronized public IPlayer getPlayer(int player)
	{
		assert(player==1 || player==2);
		IPlayer result;
		if (player==1)
		{
			result = player1;
		}
		else
		{
			result = player2;
		}
		return result;
	}
	
    public void post(Runnable r)
    {
    	handler.post(r);
    }
	
	public Context getContext()
	{
		return context;
	}
	
	public Leaderboard getLeaderboard()
	{
		return leaderboard;
	}
	
	public IBoard getBoard()
	{
		return board;
	}
	
	synchronized public int getControllingPlayer()
	{
		final IPlayer p = getPlayer(curPlayer);
		// Example: with curPlayer 2 an AI, this returns 3-2=1, the human's side. With two humans,
		// it returns the player to move.
		return p.isHuman() ? curPlayer : 3-curPlayer;
	}
	
	synchronized public int getCurPlayer()
	{
		return curPlayer;
	}
	
	private boolean enableSound()
	{
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on every call, so a change to the setting applies to the next sound.
        return prefs.getBoolean("sounds", false);
	}
	
	synchronized public void playerIsActing(int player)
	{
		// Repeated calls by the same player keep the counters, so they add up over a chain of
		// captures. The first action by the other player starts a fresh move.
		if (player != lastPlayerActed)
		{
			board.clearMoveHighlights();
			lastPlayerActed = player;
			numCapturesInMove = 0;
			numPiecesCapturedThisMove = 0;
		}
	}
	
	synchronized public void apply(final int playerId, final IBoard.Move move, final List<IReadOnlyBoard.Position> placesThisTurn, final int turnId, final ApplyResultsAccepter resultsAccepter) throws IBoard.InvalidMove
	{
		// Stale or out-of-turn calls get null at once and leave the board untouched.
		if (turnId!=curTurnId || playerId!=curPlayer)
		{
			// Turn is already over
			resultsAccepter.onApplyCompleted(null);
		}
		else
		{
			playerIsActing(playerId);
			// finishApply runs from the animation's completion callback, and its result goes to
			// the accepter.
			board.movePiece(playerId, move, new IBoard.MoveCompletedListener() {
				@Override
				public void onMoveCompleted()
				{
					resultsAccepter.onApplyCompleted(finishApply(playerId, move, placesThisTurn, turnId));
				}
			});
		}
	}
	
	// finishApply runs once the animation started by board.movePiece() has completed.
	synchronized private List<IReadOnlyBoard.Position> finishApply(final int playerId, final IBoard.Move move, final List<IReadOnlyBoard.Position> placesThisTurn, final int turnId)
	{
		// Make the capture - if any - at the end of the move, if the move was an approach, at the beginning
		// if the move was a withdrawal.
		final int otherId = Utilities.otherPlayer(playerId);
		// Counted before removal so the number taken can be found by difference.
		final int otherCountBefore = board.numPieces(otherId);
		final IPlayer player = getPlayer(curPlayer);
		if (enableSound())
		{
			final MediaPlayer click = (playerId==1 ? getPlayer1Click() : getPlayer2Click());
			click.start();
		}
		board.highlight(move.getFrom(), IBoard.HighlightAlreadyBeenThere);
		boolean madeCapture = false;
		// Step of the move. Example: from (2,3) to (3,3) gives dh=1, dk=0.
		final int dh = move.getTo().getH() - move.getFrom().getH();
		final int dk = move.getTo().getK() - move.getFrom().getK();
		int dh2 = dh;
		int dk2 = dk;
		IReadOnlyBoard.Position cur;
		// A withdrawal scans away from the origin opposite to the move; an approach scans onward
		// from the destination in the move's direction.
		if (move.getByWithdrawal())
		{
			cur = move.getFrom();
			dh2 = -dh2;
			dk2 = -dk2;
		}
		else
		{
			cur = move.getTo();
		}
		// Removes consecutive opponent pieces and stops at the first empty, own or off-board
		// square. Example: an approach to (3,3) with step (1,0) checks (4,3), then (5,3), and so
		// on.
		for (cur = cur.step(dh2, dk2); cur.legal() && board.get(cur)==otherId; cur = cur.step(dh2, dk2))
		{
			board.set(cur, 0, true);
			madeCapture = true;
		}
		// Advanced after every applied move, even one that allows a follow-up, so any later apply
		// must carry the new id.
		curTurnId++;
		if (madeCapture)
		{
			// Update achievements
			numCapturesInMove++;
			final int otherCountAfter = board.numPieces(otherId);
			final int numCaptured = otherCountBefore - otherCountAfter;
			numPiecesCapturedThisMove += numCaptured;
			if (player.isHuman() && !this.isMultiplayer())	// we don't increment achievement points when the opponent is also a human
			{
				// These checks run on every capturing step, so each step from the third onward
				// adds another SHORT_RAMPAGE point. Example: steps taking 2, 2 and 1 pieces reach
				// 5 on the third step and add a BIG_CAPTURE point.
				if (numCapturesInMove>=3)
				{
					achievements.incrAchievementCounter(Achievements.SHORT_RAMPAGE);
					if (numCapturesInMove>=6)
					{
						achievements.incrAchievementCounter(Achievements.LONG_RAMPAGE);
					}
				}
				if (numPiecesCapturedThisMove>=5)
				{
					achievements.incrAchievementCounter(Achievements.BIG_CAPTURE);
					if (numPiecesCapturedThisMove>=10)
					{
						achievements.incrAchievementCounter(Achievements.MEGA_CAPTURE);
					}
				}
			}
			
			// After a capture, the capturing piece may continue with another capturing move to an adjacent
			// empty position. Collect those positions.
			List<IReadOnlyBoard.Position> result = new Vector<IReadOnlyBoard.Position>();
			Iterator<IReadOnlyBoard.Position> i = move.getTo().adjacentPositions();
			while (i.hasNext())
			{
				IReadOnlyBoard.Position p = i.next();
				
				// A position already visited this turn may not be entered again.
				boolean found = false;
				for (IReadOnlyBoard.Position placeThisTurn : placesThisTurn)
				{
					if (placeThisTurn.equals(p))
					{
						found = true;
						break;
					}
				}
				if (!found && board.get(p)==0)
				{
					// Moving on in the same direction as the previous move is not allowed.
					int dh2a = p.getH() - move.getTo().getH();
					int dk2a = p.getK() - move.getTo().getK();
					if (dh!=dh2a || dk!=dk2a)
					{
						// Check for a capture by approach, then by withdrawal.
						IReadOnlyBoard.Position q;
						q = p.step(dh2a, dk2a);
						if (q.legal() && board.get(q)==otherId)
						{
							result.add(p);
						}
						else
						{
							q = move.getTo().step(-dh2a, -dk2a);
							if (q.legal() && board.get(q)==otherId)
							{
								result.add(p);
							}
						}
					}
				}
			}
			if (!result.isEmpty())
			{
				// This is the only situation where we return something other than null
				return result;
			}
		}
		// Reached when no capture was made or no follow-up exists: the turn ends. Only the mover
		// is checked for a win.
		endTurnEnabled = false;
		if (board.winner()==curPlayer)
		{
			gameOver(curPlayer);
		}
		else
		{
			// curPlayer switches even when the AI is paused. If the new player is a paused AI,
			// nothing starts here; resumeAIPlayer starts its turn later.
			curPlayer = otherId;
			if (!aiPlayerPaused)
			{
				fanorona.onCurrentPlayer(curPlayer);
				final IPlayer p = getPlayer(curPlayer);
				statusDisplay.show(p.yourTurn());
				board.clearHighlights();
				if (isMultiplayer())
				{
					// Two-human games drop the history at every hand-off, so canUndo becomes
					// false.
					clearHistory();
				}
				p.takeTurn(curTurnId);
			}
			else
			{
				// otherId now equals curPlayer, so this is the player who is to move.
				final IPlayer p = getPlayer(otherId);
				if (p.isHuman())
				{
					fanorona.onCurrentPlayer(curPlayer);
					statusDisplay.show(p.yourTurn());
					board.clearHighlights();
					if (isMultiplayer())
					{
						clearHistory();
					}
					p.takeTurn(curTurnId);
				}
			}
		}
		return null;
	}
	
	private void clearHistory(boolean withCheckpoint)
	{
		history.clear();
		if (withCheckpoint)
		{
			checkpoint();
		}
	}
	
	private void clearHistory()
	{
		clearHistory(false);
	}
	
	public void pass()
	{
		endTurnEnabled = false;
		// curTurnId is not advanced, but apply still rejects the passing player because its id no
		// longer matches curPlayer.
		curPlayer = Utilities.otherPlayer(curPlayer);
		if (isMultiplayer())
		{
			clearHistory();
		}
		final IPlayer p = getPlayer(curPlayer);
		if (!aiPlayerPaused || p.isHuman())
		{
			fanorona.onCurrentPlayer(curPlayer);
			statusDisplay.show(p.yourTurn());
			board.clearHighlights();
			p.takeTurn(curTurnId);
		}
	}
	
	/**
	 * Tells which captures a move from one square to another would make: by approach, by
	 * withdrawal, both or neither.
	 */
	public class CanCapture
	{
		private boolean byWithdrawal;
		private boolean byApproach;
		
		public CanCapture()
		{
			byWithdrawal = false;
			byApproach = false;
		}
		
		public CanCapture(boolean _byApproach, boolean _byWithdrawal)
		{
			byApproach = _byApproach;
			byWithdrawal = _byWithdrawal;
		}
		
		public boolean getByApproach()
		{
			return byApproach;
		}
		
		public boolean getByWithdrawal()
		{
			return byWithdrawal;
		}
	}
		
	synchronized public CanCapture canCapture(int player, IReadOnlyBoard.Position from, IReadOnlyBoard.Position to)
	{
		CanCapture retval;
		// Neither capture is possible unless from holds the player's piece and to is empty.
		if (board.get(from)!=player)
		{
			retval = new CanCapture();
		}
		else if (board.get(to)!=0)
		{
			retval = new CanCapture();
		}
		else
		{
			final IReadOnlyBoard.Position approaching = from.nextByApproach(to);
			final IReadOnlyBoard.Position withdrawing = from.nextByWithdrawal(to);
			// A null neighbour counts as no capture in that direction.
			final boolean byApproach = (approaching != null ? (board.get(approaching)==Utilities.otherPlayer(player)) : false);
			final boolean canWithdraw = (withdrawing != null ? (board.get(withdrawing)==Utilities.otherPlayer(player)) : false);
			retval = new CanCapture(byApproach, canWithdraw); 
		}
		return retval;
	}
	
	synchronized public void newGame(IPlayer _player1, IPlayer _player2, int firstPlayer, boolean _useForcedCaptures)
	{
		wonOnce = false;
		endTurnEnabled = false;
		useForcedCaptures = _useForcedCaptures;
		player1 = _player1;
		player2 = _player2;
		player1.setGame(this);
		player2.setGame(this);
		curTurnId = 1;
		numCapturesInMove = 0;
		lastPlayerActed = -1;
		// The history is cleared and the board reset before resumeGame, and the checkpoint comes
		// after it, so the first snapshot already has firstPlayer to move.
		clearHistory();
		board.clear();
		player1.newGame();
		player2.newGame();
		resumeGame(firstPlayer);
		checkpoint();
		timeGameStarted = Calendar.getInstance();
	}
	
	public long msSinceGameStarted()
	{
		// Milliseconds since the last newGame, or since construction if none followed.
		return Calendar.getInstance().getTimeInMillis() - timeGameStarted.getTimeInMillis();
	}
	
	private void resumeGame(int firstPlayer)
	{
		// A board that already has a winner ends the game instead of starting a turn.
		int winner = board.winner();
		if (winner != 0)
		{
			gameOver(winner);
		}
		else
		{
			curPlayer = firstPlayer;
    		IPlayer p = getPlayer(curPlayer);
    		if (!aiPlayerPaused || p.isHuman())
    		{
    			fanorona.onCurrentPlayer(curPlayer);
    			statusDisplay.show(p.yourTurn());
    			p.takeTurn(curTurnId);
    		}
		}
	}
	
	private synchronized MediaPlayer getCheer()
	{
		if (cheers.isEmpty())
		{
			// All four sounds are created on first use, then one is picked at random: nextInt(4)
			// yields an index from 0 to 3.
			final int cheerIds[] = {R.raw.cheer1, R.raw.cheer2, R.raw.cheer3, R.raw.tadah};
			for (int i=0; i<cheerIds.length; i++)
			{
				cheers.add(MediaPlayer.create(context, cheerIds[i]));
			}
		}
		final int N = cheers.size();
		final int i = Utilities.rand.nextInt(N);
		return cheers.elementAt(i);
	}
	
	synchronized public void gameOver(int winner)
	{
		final IPlayer p = getPlayer(winner);
		if (enableSound())
		{
			// Cheers play only when sound is on and the winner is human.
			if (p.isHuman())
			{
				getCheer().start();
			}
		}
		final String msg = p.youWon();
		statusDisplay.show(msg);
		fanorona.say(msg);
		// The winner gets its remaining piece count and whether this Game had already recorded a
		// win.
		p.won(getBoard().numPieces(winner), wonOnce);
		wonOnce = true;
	}
	
	public void clearActive()
	{
		if (curActivePiece != null)
		{
			// Only the active-piece highlight is removed.
			getBoard().clearHighlight(curActivePiece, IBoard.HighlightActive);
		}
		curActivePiece = null;
	}
	
	public void setActive(IReadOnlyBoard.Position p)
	{
		clearActive();
		if (p != null)
		{
			IBoard board = getBoard();
			curActivePiece = p;
			board.highlight(p, IBoard.HighlightActive);
		}
	}
	
	public boolean isMultiplayer()
	{
		return player1.isHuman() && player2.isHuman();
	}
	
	public boolean canUndo()
	{
		return history.canUndo();
	}

	public boolean canRedo()
	{
		return history.canRedo();
	}
	
	public void say(String msg)
	{
		fanorona.say(msg);
	}
	
	public boolean getUseForcedCaptures()
	{
		return useForcedCaptures;
	}
	
	public boolean canStop()
	{
		return endTurnEnabled;
	}
	
	public void enableEndTurn()
	{
		// With forced captures on, a capturing move can never be ended early, so endTurn then does
		// nothing.
		if (!useForcedCaptures)
		{
			endTurnEnabled = true;
		}
	}
	
	public void endTurn()
	{
		if (endTurnEnabled)
		{
			pass();
		}
	}

	@Override
	public void onAchievementAchieved(Context context, Achievements.Achievement achievement)
	{
		fanorona.displayAchievement(achievement);
	}

	synchronized public void pauseAIPlayer()
	{
		aiPlayerPaused = true;
	}
	
	synchronized public void resumeAIPlayer()
	{
		aiPlayerPaused = false;
		final IPlayer p = getPlayer(curPlayer);
		// Only an AI to move has its turn started; if a human is to move, only the flag is
		// cleared.
		if (!p.isHuman())
		{
			fanorona.onCurrentPlayer(curPlayer);
			statusDisplay.show(p.yourTurn());
			board.clearHighlights();
			if (isMultiplayer())
			{
				clearHistory();
			}
			p.takeTurn(curTurnId);
		}
	}
	
	public void loadTransientState(Bundle state)
	{
		if (state != null)
		{
			// A bundle without the key reads as false, the same as no bundle at all.
			aiPlayerPaused = state.getBoolean(aiPlayerPausedKey);
		}
		else
		{
			aiPlayerPaused = false;
		}
	}
	
	public void saveTransientState(Bundle state)
	{
		state.putBoolean(aiPlayerPausedKey, aiPlayerPaused);
	}

	/**
	 * Receives null when the turn is over, whether ended by this move or already stale. Otherwise
	 * it gets the empty squares from which the moved piece can make another capture.
	 */
	public static interface ApplyResultsAccepter
	{
		void onApplyCompleted(List<IReadOnlyBoard.Position> results);
	}
}
