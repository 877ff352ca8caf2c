package org.altarix.android.fanoronafree;

import android.os.Bundle;

/** @brief Interface to a player of the game, human or not.
 *
 * The Game hands each player its turns; the player answers through
 * {@link Game#apply} and {@link Game#pass}.
 */
public interface IPlayer
{
    /** @brief Load the player's state from a Bundle
     *
     * @param state Bundle from which the state is to be loaded
     */
    void loadState(Bundle state);

    /** @brief Save the player's state to a Bundle
     *
     * @param state Bundle to which the state is to be saved
     * @param isCurrentPlayer whether the player has the current turn;
     *   only then is the move in progress saved
     */
    void saveState(Bundle state, boolean isCurrentPlayer);

    /** @brief Forget any move in progress: a new game starts */
    void newGame();

    /** @brief Set the game being played */
    void setGame(Game game);

    /** @brief Start a turn
     *
     * @param turnId id of the turn, to be handed back to the Game
     *   with the move
     */
    void takeTurn(int turnId);

    /** @brief Carry on with a turn restored from saved state
     *
     * @param turnId id of the turn
     */
    void resumeTurn(int turnId);

    /** @brief Abandon any turn in progress; no move is made */
    void cancelTurn();

    /** @brief The player won
     *
     * @param score number of the player's pieces left on the board
     * @param wonAlready whether this win was reported before
     */
    void won(int score, boolean wonAlready);

    /** @brief The player's name */
    String name();

    /** @brief Message saying that this player won */
    String youWon();

    /** @brief Message saying that it is this player's turn */
    String yourTurn();

    /** @brief Whether the player is a person at this device */
    boolean isHuman();

    /** @brief Kind of player, saved to rebuild it: 1 human, 2 AI */
    int getKind();
}
