package org.altarix.android.fanoronafree;

/** @brief Interface to the place where the game shows its status,
 * such as whose turn it is or who won.
 */
public interface IStatusDisplay
{
    /** @brief Show a status message
     *
     * @param msg message to show
     */
    void show(String msg);
}
