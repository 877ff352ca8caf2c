/*
 * Plays one side of a Fanorona game by searching candidate moves on background AsyncTasks and
 * applying the chosen move to the shared Game. On the first step of a turn, takeTurn starts one
 * search task per distinct starting piece, and mergePartial keeps the best-scoring result until
 * all tasks report back. During a capture chain, placesThisTurn records every square visited this
 * turn and a single task searches only continuations from its last square. finishTakeTurn applies
 * the move, and the Game callback either ends the turn or calls takeTurn again for the next
 * capture in the chain.
 */
package org.altarix.android.fanoronafree;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.altarix.android.fanoronafree.IBoard.Move;
import org.altarix.android.fanoronafree.IReadOnlyBoard.Position;

public class AIPlayer implements IPlayer {
	private static final String DIFFICULTY_LEVEL_KEY = "DIFFICULTY_LEVEL_KEY";
	public static final int EASY_LEVEL = 1;
	public static final int MEDIUM_LEVEL = 2;
	public static final int HARD_LEVEL = 3;
	public static final int VERY_HARD_LEVEL = 4;

	/**
	 * Search settings for one level: maxDepth is the starting search depth in plies, and
	 * maxThinkingTime is added to the turn start time to form the search deadline in milliseconds.
	 */
	public static class Difficulty {
		public final int maxDepth;
		public final int maxThinkingTime;
		public final int level;
		public Difficulty(final int _maxDepth, final int _maxThinkingTime,
				final int _level) {
			maxDepth = _maxDepth;
			maxThinkingTime = _maxThinkingTime;
			level = _level;
		}
	}

	public final static Difficulty EASY = new Difficulty(3, 1000, EASY_LEVEL);
	public final static Difficulty MEDIUM = new Difficulty(5, 2000, MEDIUM_LEVEL);
	public final static Difficulty HARD = new Difficulty(7, 3000, HARD_LEVEL);
	public final static Difficulty VERY_HARD = new Difficulty(9, 4000, VERY_HARD_LEVEL);
	
	/**
	 * Any unrecognised level, such as 0 or 7, falls back to EASY, so a missing or corrupt saved
	 * level still gives a usable setting.
	 */
	private static Difficulty levelToDifficulty(final int level) {
		Difficulty ret;
		switch (level) {
		case MEDIUM_LEVEL:
			ret = MEDIUM;
			break;
		case HARD_LEVEL:
			ret = HARD;
			break;
		case VERY_HARD_LEVEL:
			ret = VERY_HARD;
			break;
		default:
			ret = EASY;
			break;
		}
		return ret;
	}

	private static class ScoredMove {
		public final IBoard.Move move;
		public final int score;

		public ScoredMove(final IBoard.Move _move, final int _score) {
			move = _move;
			score = _score;
		}
		
		public String toString() {
			return "{ScoredMove: " + move + ", " + Integer.toString(score) + "}";
		}
	}

	/**
	 * Returns WinningScore when the opponent has no pieces or no legal move, and -WinningScore
	 * when forPlayer has none. Otherwise it returns the piece difference, for example 10 own
	 * pieces against 7 gives 3. A lost opponent is checked before forPlayer's own count.
	 */
	private static int score(final IReadOnlyBoard board,
			final int forPlayer) {
		final int otherPlayer = Utilities.otherPlayer(forPlayer);
		final int numFor = board.numPieces(forPlayer);
		final int numAgainst = board.numPieces(otherPlayer);

		int result = WinningScore;

		if (numAgainst == 0) {
		} else if (numFor == 0) {
			result = -WinningScore;
		} else if (!Utilities.hasLegalMove(board, forPlayer)) {
			result = -WinningScore;
		} else if (!Utilities.hasLegalMove(board, otherPlayer)) {
		} else {
			result = numFor - numAgainst;
		}
		return result;
	}

	/**
	 * Depth-limited search that returns the best move for forPlayer and its score from forPlayer's
	 * side, or null when depth runs out or the thread is interrupted. A capture recurses for the
	 * same player with the chain extended. A quiet move recurses for the opponent and negates the
	 * score. movesSoFar is null on a turn's first step; otherwise it holds the start square and
	 * every landing square so far.
	 */
	private static ScoredMove bestMove(final IReadOnlyBoard board,
			final int forPlayer, int depth, int permittedBoost,
			final List<Position> movesSoFar, final Position forcedFirstFrom,
			final long timeToStop) {
		// With fewer than 4 own pieces, up to permittedBoost extra plies are added, one each time
		// depth reaches 0; with the 2 passed by takeTurn, depth 0 can be extended twice.
		if (depth == 0) {
			if (permittedBoost > 0 && board.numPieces(forPlayer) < 4) {
				// increase search depth for situations where there are only
				// a small number of pieces on the board
				++depth;
				--permittedBoost;
			} else {
				return null;
			}
		}

		Move curBestMove = null;
		int curBestScore = 0;
		int numWithThisScore = 0;
		final int originalScore = score(board, forPlayer);

		// On a first step, moves come from forcedFirstFrom. In a chain, moves must start from the
		// last visited square, and a forced start that differs from that square gives no moves.
		Iterator<Move> lmi;
		if (movesSoFar == null) {
			lmi = Utilities.legalMoves(board, forPlayer, forcedFirstFrom);
		} else if (forcedFirstFrom != null
				&& !movesSoFar.get(movesSoFar.size() - 1)
						.equals(forcedFirstFrom)) {
			lmi = (new Vector<Move>()).iterator();
		} else {
			lmi = Utilities.legalMoves(board, forPlayer,
					movesSoFar.get(movesSoFar.size() - 1));
		}
		while (true) {
			if (!lmi.hasNext())
				break;

			if (Thread.interrupted())
				return null;

			// The deadline is honoured only once a candidate exists, so a search that is not
			// interrupted still returns a move when any legal move exists.
			if (System.currentTimeMillis() > timeToStop && curBestMove != null)
				break;
			final Move lm = lmi.next();
			if (movesSoFar != null) {
				// A chain list always holds at least the start and one landing square, so size() -
				// 2 is a valid index.
				final Position prev = movesSoFar.get(movesSoFar.size() - 2);
				// Skips a step in the same direction as the previous one: from (2,3) to (2,4)
				// after arriving from (2,2) repeats the offset (0,1).
				if ((lm.getTo().getH() - lm.getFrom().getH() == lm.getFrom()
						.getH()
						- prev.getH())
						&& (lm.getTo().getK() - lm.getFrom().getK() == lm
								.getFrom().getK()
								- prev.getK())) {
					continue;
				}
				boolean skip = false;
				for (final Position p : movesSoFar) {
					if (p.equals(lm.getTo())) {
						skip = true;
						break;
					}
				}
				if (skip) {
					continue;
				}
			}
			final IReadOnlyBoard ifBoard = Utilities.ifBoard(board, lm);
			int ifScore = score(ifBoard, forPlayer);
			// An unchanged score means nothing was captured, and a chain may only continue with
			// captures, so such moves are dropped mid-chain.
			if (ifScore == originalScore) {
				if (movesSoFar != null) {
					continue;
				}
				final ScoredMove sm = bestMove(ifBoard,
						Utilities.otherPlayer(forPlayer), depth - 1,
						permittedBoost, null, null, timeToStop);
				if (Thread.interrupted())
					return null;
				if (sm != null) {
					// The opponent's best score is this player's loss, so it is negated; if the
					// opponent's search hit depth 0, the static score stands.
					ifScore = -sm.score;
				}
			} else {
				List<Position> nextMovesSoFar = new Vector<Position>();
				if (movesSoFar == null) {
					nextMovesSoFar.add(lm.getFrom());
				} else {
					nextMovesSoFar.addAll(movesSoFar);
				}
				nextMovesSoFar.add(lm.getTo());

				final ScoredMove sm = bestMove(ifBoard, forPlayer, depth - 1,
						permittedBoost, nextMovesSoFar, null, timeToStop);
				if (Thread.interrupted())
					return null;
				if (sm != null) {
					// The chain continues for the same player, so the score is taken without
					// negation.
					ifScore = sm.score;
				}
			}
			// Ties are broken uniformly at random: the k-th move tying the best score replaces it
			// with probability 1/k, so with three equal moves each ends up chosen one time in
			// three.
			boolean shouldReplace = (curBestMove == null);
			if (!shouldReplace) {
				if (ifScore > curBestScore) {
					shouldReplace = true;
				} else if (ifScore == curBestScore) {
					numWithThisScore++;
					if (Utilities.rand.nextInt(numWithThisScore) == 0) {
						shouldReplace = true;
					}
				}
			}
			if (shouldReplace) {
				curBestMove = lm;
				// The first move, or a strictly better score, starts the tie count at 1.
				if (curBestScore != ifScore || numWithThisScore == 0) {
					curBestScore = ifScore;
					numWithThisScore = 1;
				}
			}
		}
		ScoredMove ret;
		if (curBestMove != null) {
			ret = new ScoredMove(curBestMove, curBestScore);
		} else {
			final ScoredMove sm = bestMove(board,
					Utilities.otherPlayer(forPlayer), depth - 1,
					permittedBoost, null, null, timeToStop);
			if (Thread.interrupted())
				ret = null;
			else if (sm != null) {
				ret = new ScoredMove(null, -sm.score);
			} else {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Set above any piece difference score can return, so wins and losses always outrank material
	 * counts.
	 */
	private static final int WinningScore = 46;

	private static final String _placesThisTurnKey = "aiPlayer.placesThisTurn";

	/**
	 * The player id suffix keeps two AI players' chain state apart in one Bundle.
	 */
	private String placesThisTurnKey() {
		return _placesThisTurnKey + "." + Integer.toString(playerId);

	}

	public static String difficultyLevelKey(final int _playerId) {
		return DIFFICULTY_LEVEL_KEY + "." + _playerId;
	}

	private String difficultyLevelKey() {
		return difficultyLevelKey(playerId);
	}

	private final int playerId;

	private Difficulty currentDifficulty = EASY;

	private Game game;

	/**
	 * Saved state is loaded first, but the level argument then overrides the saved difficulty.
	 */
	public AIPlayer(final Bundle state, final int _playerId, final int level) {
		playerId = _playerId;

		if (state != null) {
			loadState(state);
		}

		setDifficulty(level);
	}

	@Override
	public synchronized void loadState(final Bundle state) {
		cancelTurn();
		placesThisTurn = Position.loadList(state, placesThisTurnKey());
		final int difficultyLevel = state.getInt(difficultyLevelKey(),
				EASY.level);
		currentDifficulty = levelToDifficulty(difficultyLevel);
	}

	@Override
	public synchronized void saveState(final Bundle state,
			final boolean isCurrentPlayer) {
		// Chain state is saved only for the player whose turn it is; the difficulty is always
		// saved.
		if (isCurrentPlayer) {
			if (placesThisTurn != null) {
				Position.saveList(state, placesThisTurnKey(), placesThisTurn);
			}
		}
		state.putInt(difficultyLevelKey(), currentDifficulty.level);
	}

	@Override
	public void newGame() {
		placesThisTurn = null;
	}

	@Override
	public void won(final int score, final boolean wonAlready) {
	}

	/**
	 * Carries a task's outcome back to the UI thread along with the turn id and the owning player.
	 */
	private class BestMoveResult {
		public final int turnId;
		public final ScoredMove scoredMove;
		public final AIPlayer player;
		public final boolean isPartialResult;

		public BestMoveResult(final int _turnId,
				final ScoredMove _scoredMove,
				final AIPlayer _player,
				final boolean _isPartialResult) {
			turnId = _turnId;
			scoredMove = _scoredMove;
			player = _player;
			isPartialResult = _isPartialResult;
		}
	}
	
	/**
	 * Snapshot of one bestMove call plus the turn start time, which is needed for both the
	 * deadline and the minimum turn duration.
	 */
	private class BestMoveParams {
		public final int turnId;
		public final IReadOnlyBoard board;
		public final int forPlayer;
		public final int depth;
		public final int permittedBoost;
		public final List<Position> movesSoFar;
		public final Position startFrom;
		public final long timeBefore;
		public final long timeToStop;
		public final AIPlayer player;
		public BestMoveParams(final int _turnId,
				final IReadOnlyBoard _board,
				final int _forPlayer,
				final int _depth,
				final int _permittedBoost,
				final List<Position> _movesSoFar,
				final Position _startFrom,
				final long _timeBefore,
				final long _timeToStop,
				final AIPlayer _player) {
			turnId = _turnId;
			board = _board;
			forPlayer = _forPlayer;
			depth = _depth;
			permittedBoost = _permittedBoost;
			movesSoFar = _movesSoFar;
			startFrom = _startFrom;
			timeBefore = _timeBefore;
			timeToStop = _timeToStop;
			player = _player;
		}
	}
	
    /**
     * A task cancelled through cancelTurn interrupts its thread, which bestMove checks, and
     * AsyncTask then skips onPostExecute.
     */
    private class BestMoveTask extends AsyncTask<BestMoveParams, Integer, BestMoveResult> {

        protected BestMoveResult doInBackground(BestMoveParams... _params) {
    		BestMoveParams params = _params[0];
        	ScoredMove scoredMove = bestMove(
            		params.board, params.forPlayer, params.depth,
            		params.permittedBoost, params.movesSoFar, params.startFrom,
            		params.timeToStop);
        	long after = System.currentTimeMillis();
        	// Pads the turn to at least minTurnTime measured from turn start, so a 300 ms search
        	// still shows its move at 2000 ms.
        	long remaining = minTurnTime - (after - params.timeBefore);
        	if (remaining > 0) {
        		try {
					Thread.sleep(remaining);
				} catch (InterruptedException e) {
				}
        	}
            return new BestMoveResult(
            		params.turnId, scoredMove, params.player, (params.startFrom != null));
        }

        /**
         * A task with a forced start square is one of several first-step searches and must be
         * merged; otherwise it is the only task for this chain step.
         */
        protected void onPostExecute(BestMoveResult result) {
            if (result.isPartialResult) {
            	result.player.mergePartial(result.scoredMove, result.turnId);
            } else {
            	result.player.finishTakeTurn(result.scoredMove, result.turnId);
            }
        }
    }

	public void setDifficulty(final int level) {
		currentDifficulty = levelToDifficulty(level);
		android.util.Log.d("fanorona.AIPlayer.setDifficulty(" + level + ")",
				"level: " + currentDifficulty.level +
				"; maxDepth: " + currentDifficulty.maxDepth +
				"; maxThinkingTime: " + currentDifficulty.maxThinkingTime);
	}

	public int getLevel() {
		return currentDifficulty.level;
	}

	private List<BestMoveTask> bestMoveTasks = new Vector<BestMoveTask>();
	
	@Override
	public synchronized void cancelTurn() {
		for (BestMoveTask t : bestMoveTasks) {
			t.cancel(true);
		}
		bestMoveTasks.clear();
	}

	/**
	 * numOutstanding counts first-step tasks still to report, and topResult is the best of those
	 * reported so far.
	 */
	private List<Position> placesThisTurn = null;
	private int numOutstanding = 0;
	private ScoredMove topResult = null;
	
	/**
	 * A later result with an equal score does not replace the earlier one. When the last task
	 * reports, the counter is reset and the winner is passed on.
	 */
	private synchronized void mergePartial(final ScoredMove scoredMove, final int turnId) {
		if (topResult == null || topResult.score < scoredMove.score) {
			topResult = scoredMove;
		}
		--numOutstanding;
		android.util.Log.d("fanorona.AIPlayer.mergePartial",
				 "scoredMove==" + scoredMove +
                "; numOutstanding==" + numOutstanding);
		if (numOutstanding <= 0) {
			android.util.Log.d("fanorona.AIPlayer.mergePartial",
					"topResult==" + topResult);
			numOutstanding = 0;
			final ScoredMove sm = topResult;
			topResult = null;
			finishTakeTurn(sm, turnId);
		}
	}
	
	private static final int minTurnTime = 2000;
	
	@Override
	public synchronized void takeTurn(final int turnId) {
		if (bestMoveTasks.size() > 0) {
			return;
		}
		android.util.Log.d("fanorona.AIPlayer._takeTurn", "turnId==" + turnId
				+ ",game.getUseForcedCaptures()==" + game.getUseForcedCaptures());
		final long before = System.currentTimeMillis();
		if (placesThisTurn == null) {
			// Several legal moves can share a start square, so squares are deduplicated by their
			// integer form and one search runs per piece.
			Set<Integer> startFroms = new HashSet<Integer>();
			final Iterator<IBoard.Move> moves = Utilities.legalMoves(
					game.getBoard(), playerId, null);
			while (moves.hasNext()) {
				final IBoard.Move move = moves.next();
				startFroms.add(move.getFrom().toInteger());
			}
			for (Integer startFromI : startFroms) {
				Position startFrom = IReadOnlyBoard.Position.fromInteger(startFromI);
				android.util.Log.d("fanorona.AIPlayer.takeTurn()", 
						 "startFrom==" + startFrom);
				BestMoveParams params = new BestMoveParams(
						turnId, game.getBoard(), playerId, currentDifficulty.maxDepth,
						2, placesThisTurn, startFrom,
						before, before + currentDifficulty.maxThinkingTime, this);
				BestMoveTask bestMoveTask = new BestMoveTask();
				bestMoveTasks.add(bestMoveTask);
				bestMoveTask.execute(params);
			}
			// Set after the tasks start; mergePartial takes the same lock, so it cannot read the
			// counter before this assignment.
			numOutstanding = startFroms.size();
		} else {
			// In a chain only one continuation search runs, and its result goes straight to
			// finishTakeTurn.
			BestMoveParams params = new BestMoveParams(
					turnId, game.getBoard(), playerId, currentDifficulty.maxDepth,
					2, placesThisTurn, null,
					before, before + currentDifficulty.maxThinkingTime, this);
			BestMoveTask bestMoveTask = new BestMoveTask();
			bestMoveTasks.add(bestMoveTask);
			bestMoveTask.execute(params);
			numOutstanding = 0;
		}
	}

	/**
	 * Ignores results that arrive after cancelTurn emptied the task list. Clearing the list here
	 * lets the next takeTurn start.
	 */
	private synchronized void finishTakeTurn(final ScoredMove scoredMove,
			final int turnId) {
		if (bestMoveTasks.size() == 0 || scoredMove == null) {
			android.util.Log.d("fanorona.AIPlayer._takeTurn", "BestMoveTask cancelled");
			return;
		}

		bestMoveTasks.clear();
		android.util.Log.d("fanorona.AIPlayer._takeTurn",
						   "got scoredMove: is " + ((scoredMove == null) ? "null" : scoredMove.toString()));
		if (scoredMove != null && scoredMove.move != null) {
			game.setActive(scoredMove.move.getFrom());
		} else {
			game.clearActive();
		}
		if (scoredMove.move == null) {
			android.util.Log.d("fanorona.AIPlayer._takeTurn", "scoredMove.move==null");
		} else {
			android.util.Log.d("fanorona.AIPlayer._takeTurn",
					           "scoredMove.move==" + scoredMove.move);
		}
		if (scoredMove != null && scoredMove.move != null) {
			android.util.Log.d("fanorona.AIPlayer._takeTurn", "calculated move: " + scoredMove);
			// The first step of a turn begins the visited list with the moving piece's start
			// square.
			if (placesThisTurn == null) {
				placesThisTurn = new Vector<Position>();
				placesThisTurn.add(scoredMove.move.getFrom());
			} else {
				// Mid-chain, if the best continuation scores below stopping now, the chain ends
				// with a pass unless forced captures are on.
				final int curScore = score(game.getBoard(), playerId);
				if (scoredMove.score < curScore) {
					android.util.Log.d("fanorona.AIPlayer._takeTurn",
							           "best move score is worse than current score of " + curScore);
					if (!game.getUseForcedCaptures()) {
						placesThisTurn = null;
						game.pass();
						return;
					}
				}
			}
			placesThisTurn.add(scoredMove.move.getTo());
			try {
				// The callback's null result means the turn is over, so chain state is cleared.
				// Otherwise the same piece must move again, and the next step runs under turnId +
				// 1.
				game.apply(playerId, scoredMove.move, placesThisTurn, turnId,
						new Game.ApplyResultsAccepter() {
							@Override
							public void onApplyCompleted(
									List<Position> results) {
								if (results == null) {
									game.clearActive();
									android.util.Log.d("fanorona.AIPlayer._takeTurn",
											"no more turns");
									placesThisTurn = null;
									game.checkpoint();
								} else {
									android.util.Log.d("fanorona.AIPlayer._takeTurn",
											"ready for another turn");
									takeTurn(turnId + 1);
								}
							}
						});
			} catch (IBoard.InvalidMove ignore) {
				android.util.Log.d("fanorona.AIPlayer._takeTurn", "Can't happen: " + ignore);
			}
		} else {
			android.util.Log.d("fanorona.AIPlayer._takeTurn", "null move");
			game.pass();
		}
	}

	@Override
	public void resumeTurn(final int turnId) {
		android.util.Log.d("fanorona.AIPlayer.resumeTurn", "turnId==" + turnId);
		takeTurn(turnId);
	}

	@Override
	public void setGame(final Game _game) {
		game = _game;
	}

	@Override
	public String name() {
		return "Android";
	}

	@Override
	public String youWon() {
    	return game.getContext().getResources().getString(R.string.androidWon);
	}

	@Override
	public String yourTurn() {
		return game.getContext().getResources().getString(R.string.androidsTurn);
	}

	@Override
	public boolean isHuman() {
		return false;
	}

	@Override
	public int getKind() {
		return 2;
	}
}
