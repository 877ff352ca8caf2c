package org.altarix.android.fanoronafree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as its launcher does and drives it as a player would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public abstract class AppTestBase
{
    protected ActivityController<fanorona> controller;
    protected fanorona activity;
    protected Board board;

    protected fanorona start()
    {
        controller = Robolectric.buildActivity(fanorona.class).setup();
        activity = controller.get();
        board = (Board) activity.findViewById(R.id.board);
        waitFor(() -> game() != null, 5000);
        // The board gets its size only when drawn.
        drawBoard();
        return activity;
    }

    /** Draws the board as the screen would and returns the canvas it was drawn on. */
    protected Canvas drawBoard()
    {
        Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        return canvas;
    }

    protected Game game()
    {
        try {
            Field f = fanorona.class.getDeclaredField("game");
            f.setAccessible(true);
            return (Game) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and background work until the condition holds or the time is up. */
    protected static boolean waitFor(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Lets move animations finish. */
    protected static void settle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private int centre(String method, int i)
    {
        try {
            Method m = Board.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            return (Integer) m.invoke(board, i);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void touch(int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        board.dispatchTouchEvent(e);
        e.recycle();
    }

    protected void tap(int h, int k)
    {
        touch(MotionEvent.ACTION_DOWN, centre("cx", h), centre("cy", k));
        touch(MotionEvent.ACTION_UP, centre("cx", h), centre("cy", k));
        settle();
    }

    /** A horizontal swipe across the whole board: rightward redoes, leftward undoes. */
    protected void swipe(boolean rightward)
    {
        int from = centre("cx", rightward ? 0 : 8), to = centre("cx", rightward ? 8 : 0), y = centre("cy", 2);
        touch(MotionEvent.ACTION_DOWN, from, y);
        touch(MotionEvent.ACTION_UP, to, y);
        settle();
    }

    /** Sets up one stone each and lets the human (player 2) capture the last AI stone. */
    protected void winQuickly()
    {
        board.initForQuickWin();
        game().getPlayer(2).takeTurn(game().curTurnId);
        tap(1, 0);
        tap(2, 0);
    }

    /**
     * Sets the board from five rows of nine characters ('.', '1' or '2'), top row first, and gives
     * the human (player 2) the turn on it.
     */
    protected void position(String... rows)
    {
        fill(board, rows);
        board.clearHighlights();
        game().getPlayer(2).takeTurn(game().curTurnId);
    }

    static void fill(IBoard b, String... rows)
    {
        for (int k = 0; k < 5; k++)
            for (int h = 0; h < 9; h++)
                b.set(h, k, rows[k].charAt(h) == '.' ? 0 : rows[k].charAt(h) - '0');
    }

    protected String snapshot()
    {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 5; k++) {
            for (int h = 0; h < 9; h++)
                b.append(board.get(h, k));
            b.append('/');
        }
        return b.toString();
    }

    protected RoboMenu menu()
    {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void select(int itemId)
    {
        activity.onOptionsItemSelected(menu().findItem(itemId));
        settle();
    }

    protected boolean enabled(int itemId)
    {
        return menu().findItem(itemId).isEnabled();
    }

    /** Waits for the AI to finish its turn and hand it back to the human. */
    protected boolean awaitHumansTurn()
    {
        return waitFor(() -> game().getCurPlayer() == 2 && title().equals("Your turn"), 20000);
    }

    protected static Intent started()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** New game, then the AI (positive) or two humans (negative): returns the dialog that follows. */
    protected Dialog chooseOpponent(int button)
    {
        click(R.id.newGameButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    protected void click(int viewId)
    {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** Taps away the achievements shown over the board. */
    protected int dismissAchievements()
    {
        int n = 0;
        for (; board.isBlocked(); n++)
            tap(4, 2);
        return n;
    }

    protected String title()
    {
        return activity.getTitle().toString();
    }

    @After
    public void stopSearches()
    {
        // A search still running would move a stale game in the next test.
        if (activity != null && game() != null) {
            game().getPlayer(1).cancelTurn();
            game().getPlayer(2).cancelTurn();
        }
    }
}
