package org.altarix.android.fanoronafree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * The View that draws and stores the 9x5 board. The grid is indexed (h,k) with h the column 0..8
 * and k the row 0..4. Methods that touch the board state are synchronized on this object, and the
 * animation timers lock the same object.
 */
public class Board extends View implements IBoard
{
	private static final String LOG_TAG = Board.class.getCanonicalName();

	private Context context;

    private static final int VanishingSteps = 10;
    private static final int VanishingMsecs = 250;

    private static final int MoveSteps = 10;
    private static final int MoveMsecs = 250;

    public static final String savedSpacesKey = "board.savedSpaces";
    public static final String savedHighlightsKey = "board.savedHighlights";
    public static final String savedHighlightedMovesKey = "board.savedHighlightedMoves";

    /**
     * Screen rectangles for one achievement message, computed from the board's current bounds.
     * They are empty if computed before the view has a size, in which case onDraw rebuilds them.
     */
    private static class AchievementLayout
    {
        public final Rect trophyRect;
        public final Rect bgRect;
        public final Rect titleRect;
        public final Rect descRect;

        public final String title, desc;

        public AchievementLayout(Board board, String _title, String _desc)
        {
            // For example, with a 240 px cap: the trophy is 160 px, sits 80 px in from left, and
            // the background begins 20 px before the trophy on each of its left and top sides.
            final int bgHeight = min((int) board.dipToPixels(240), board.bottom - board.top);
            final int trophySize = bgHeight * 2 / 3;

            final int trophyX = board.left + trophySize / 2;
            final int trophyY = (board.getHeight() - trophySize) / 2;

            final int bgLeft = board.left + trophySize / 8;
            final int bgTop = trophyY - trophySize / 8;
            final int bgRight = board.right - trophySize / 8;
            final int bgBottom = bgTop + bgHeight;

            trophyRect = new Rect(trophyX, trophyY,
                trophyX + trophySize,
                trophyY + trophySize);
            bgRect = new Rect(bgLeft, bgTop, bgRight, bgBottom);

            final int textLeft = trophyX + trophySize + trophySize / 8;
            final int textTop = trophyY;
            final int textBottom = bgBottom - trophySize / 8;
            final int textRight = bgRight - trophySize / 8;

            final int titleTop = textTop;
            // The text height is split in thirds: the title takes the top third, a gap the middle,
            // and the description the bottom third. For example, 90 px gives the title 0..30 and
            // the description 60..90.
            final int titleBottom = textTop + (textBottom - textTop) / 3;
            final int descTop = titleBottom + (textBottom - textTop) / 3;
            final int descBottom = textBottom;
            titleRect = new Rect(textLeft, titleTop, textRight, titleBottom);
            descRect = new Rect(textLeft, descTop, textRight, descBottom);

            title = _title;
            desc = _desc;
        }
    }

	private static final int StrokeWidth = 4;
	
	private Game game;
	
	private final DisplayMetrics metrics;
	private float dipToPixels(float dip) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			dip, metrics); }
	
	private List<Move> highlightedMoves=new ArrayList<Move>();
	private int numPieces1=0,numPieces2=0; // number of Pieces of Player1, Player2

	private int width=0,height=0,spaceDiameter=0,padding=0,top=0,left=0,right=0,bottom=0;
	
	private ITouchMonitor touchMonitor=null;

    private Handler handler=new Handler();

	private Drawable woodgrain=null;
	
	private boolean colorblind;
	private Drawable stone1=null,stone2=null;
	private Drawable emptywood=null;
	
	/**
	 * While stones are moving, paint a round shape of the appropriate color in the interim location
	 */
	private Drawable movingStone=null;
	private Position movingStoneFrom=null,movingStoneTo=null;
	private int movingStoneStep=0;

    private Paint player1Paint,player2Paint,player1TouchedPaint,player2TouchedPaint,emptyPaint,outlinePaint,activeOutlinePaint,linePaint,borderPaint,backgroundPaint;
	private Paint player1HighlightPaint,player2HighlightPaint,emptyHighlightPaint,moveArrowPaint;

    private Position touchDownPosition =null;
    private int touchDownX=-1;
	
	private Drawable footprint;
	
	// indexed [h][k] (column, row); spaces holds 0 (empty), 1 or 2 (a player's stone)
	private int[][] spaces,highlights,vanishingOldContents,vanishingStepsLeft;

    private Drawable trophy=null;
    private Paint achievementBGPaint, achievementTextPaint; /* for achievement messages */
    private List<AchievementLayout> achievementLayouts=new ArrayList<AchievementLayout>();

    public static final String numSavedAchievementLayoutsKey="board.numSavedAchievementLayouts";
    public static final String savedAchievementTitleKey="board.savedAchievementTitle";
    public static final String savedAchievementDescKey="board.savedAchievementDesc";

	/*** constructor ***/
	public Board(Context _context, AttributeSet attributes)
	{
		super(_context, attributes);
    	context=_context;
		
		colorblind=fanorona.colorblindMode(context);
    	
    	// Must be set before dipToPixels is first called below.
    	metrics=context.getResources().getDisplayMetrics();
		player1Paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		player1Paint.setColor(context.getResources().getColor(colorblind?R.color.player1_cb:R.color.player1));
		player2Paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		player2Paint.setColor(context.getResources().getColor(colorblind?R.color.player2_cb:R.color.player2));
		player1TouchedPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		player1TouchedPaint.setColor(context.getResources().getColor(colorblind?R.color.touchedPlayer1_cb:R.color.touchedPlayer1));
		player2TouchedPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		player2TouchedPaint.setColor(context.getResources().getColor(colorblind?R.color.touchedPlayer2_cb:R.color.touchedPlayer2));
		emptyPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		emptyPaint.setColor(context.getResources().getColor(colorblind?R.color.board_cb:R.color.board));
		outlinePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(context.getResources().getColor(colorblind?R.color.outline_cb:R.color.outline));
		activeOutlinePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		activeOutlinePaint.setColor(context.getResources().getColor(colorblind?R.color.activeOutline_cb:R.color.activeOutline));
		
    	final float sw=dipToPixels(StrokeWidth);
    	
		linePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(context.getResources().getColor(colorblind?R.color.lines_cb:R.color.lines));
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(sw);
		borderPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(context.getResources().getColor(colorblind?R.color.lines_cb:R.color.lines));
		borderPaint.setStyle(Style.FILL);
		borderPaint.setStrokeWidth(sw);
		backgroundPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(context.getResources().getColor(colorblind?R.color.board_cb:R.color.board));
		
		player1HighlightPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		player1HighlightPaint.setColor(context.getResources().getColor(colorblind?R.color.player1_highlight_cb:R.color.player1_highlight));
		player1HighlightPaint.setStyle(Style.FILL_AND_STROKE);
		player1HighlightPaint.setStrokeWidth(dipToPixels(2));
		player1HighlightPaint.setTextAlign(Align.CENTER);
		player2HighlightPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		player2HighlightPaint.setColor(context.getResources().getColor(colorblind?R.color.player2_highlight_cb:R.color.player2_highlight));
		player2HighlightPaint.setStyle(Style.FILL_AND_STROKE);
		player2HighlightPaint.setStrokeWidth(dipToPixels(2));
		player2HighlightPaint.setTextAlign(Align.CENTER);
		emptyHighlightPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		emptyHighlightPaint.setColor(context.getResources().getColor(colorblind?R.color.highlight_cb:R.color.highlight));
		emptyHighlightPaint.setStyle(Style.FILL_AND_STROKE);
		emptyHighlightPaint.setStrokeWidth(dipToPixels(2));
		emptyHighlightPaint.setTextAlign(Align.CENTER);
		moveArrowPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		moveArrowPaint.setColor(context.getResources().getColor(colorblind?R.color.move_highlight_cb:R.color.move_highlight));
		moveArrowPaint.setStyle(Style.STROKE);
		moveArrowPaint.setStrokeWidth(sw);

		achievementBGPaint=null;
		achievementTextPaint=null;

		/*** Load resources needed to draw things ***/
        trophy=context.getResources().getDrawable(R.drawable.trophy);
		footprint=context.getResources().getDrawable(R.drawable.footprint);

        /*** Data structures holding the state of the game ***/
		spaces=new int[9][5];
		highlights=new int[9][5];
		// clear() needs both arrays allocated first.
		clear(); /* init spaces and highlights */

		vanishingOldContents=new int[9][5];
		vanishingStepsLeft=new int[9][5];
		for(int h=0;h<9;h++)
			for(int k=0;k<5;k++)
			{
				vanishingOldContents[h][k]=0;
				// -1 means no vanishing animation is running on that space.
				vanishingStepsLeft[h][k]=-1;
			}
	}

    private static int min(int a, int b) { return a<b?a:b; }

    /**
     * Set the game object this Board is associated with
     * @param _game the Game object to set the "game" member to
     */
    public void setGame(Game _game)
    {
        game=_game;

        // Achievements restored before the game was attached still need the AI paused.
        if(!achievementLayouts.isEmpty())
            game.pauseAIPlayer();
    }

    /**
     * Load the state part of the board from a Bundle
     * Note: achievements are not part of the "state" per se, so loadState() and loadTransientState()
     *       have to be called separately
     * @param state the Bundle to load from
     */
	public synchronized boolean loadState(Bundle state)
    {
        final int[] savedSpaces=state.getIntArray(savedSpacesKey);
        // Returns false before any field is changed if any saved array is missing.
        if(savedSpaces==null)
            return false;

        final int[] savedHighlights=state.getIntArray(savedHighlightsKey);
        if(savedHighlights==null)
            return false;

        final int[] savedHighlightedMoves=state.getIntArray(savedHighlightedMovesKey);
        if(savedHighlightedMoves==null)
            return false;

        for(int h=0;h<9;h++)
            for(int k=0;k<5;k++)
            {
                // Flat layout is row-major by k: i=k*9+h. For example, (h=3,k=2) is stored at 21.
                // saveState uses the same layout, and arrays shorter than 45 throw.
                final int i=k*9+h;
                spaces[h][k]=savedSpaces[i];
                highlights[h][k]=savedHighlights[i];
            }
        // The spaces were copied directly rather than through set(), so the counts have to be
        // rebuilt.
        initNumPieces();

        highlightedMoves.clear();

        // Each move occupies five ints: fromH, fromK, toH, toK, and 1 if by withdrawal else 0.
        for(int j=0;j<savedHighlightedMoves.length;j+=5)
        {
            Move m=new Move(
                new Position(savedHighlightedMoves[j+0],savedHighlightedMoves[j+1]),
                new Position(savedHighlightedMoves[j+2],savedHighlightedMoves[j+3]),
                savedHighlightedMoves[j+4]==1);
            highlightedMoves.add(m);
        }

        postInvalidate();

        return true;
	}

    /**
     * Load "transient state", i.e., state that doesn't show up in save/restore files, only
     * carried through pauses and orientation changes
     * @param transientState the "other" Bundle to load the state from (as opposed to the one that
     *                       shows up in save/restore files)
     */
    public synchronized void loadTransientState(Bundle transientState)
    {
        if(transientState==null)
        {
            // No transient bundle means no queued achievements.
            achievementLayouts.clear();
        }
        else
        {
            // Restored achievements are appended to whatever is already queued. Keys are the base
            // key plus "_" plus the index.
            final int count=transientState.getInt(numSavedAchievementLayoutsKey);
            for(int i=0;i<count;i++)
            {
                final String title=transientState.getString(savedAchievementTitleKey+"_"+i);
                final String desc=transientState.getString(savedAchievementDescKey+"_"+i);
                achievementLayouts.add(new AchievementLayout(this,title,desc));
            }
        }

        // Keep the AI paused while an achievement is on screen. If game is not set yet, setGame()
        // does this later.
        if(game!=null && !achievementLayouts.isEmpty())
            game.pauseAIPlayer();

        postInvalidate();
    }

    public synchronized void saveTransientState(Bundle transientState)
    {
        // The count is stored first, then per-index title and desc keys that loadTransientState
        // reads back.
        transientState.putInt(numSavedAchievementLayoutsKey,achievementLayouts.size());

        int i=0;
        for(AchievementLayout layout : achievementLayouts)
        {
            transientState.putString(savedAchievementTitleKey+"_"+i,layout.title);
            transientState.putString(savedAchievementDescKey+"_"+i,layout.desc);
            i++;
        }
    }

    /**
	 * Save the state member to a Bundle
	 * @param state Bundle to save() to
	 */
	public synchronized void saveState(Bundle state)
    {
        final int[] savedSpaces=new int[9*5],savedHighlights=new int[9*5];
        for(int h=0;h<9;h++)
            for(int k=0;k<5;k++)
            {
                final int i=k*9+h;
                savedSpaces[i]=spaces[h][k];
                savedHighlights[i]=highlights[h][k];
            }
        state.putIntArray(savedSpacesKey,savedSpaces);
        state.putIntArray(savedHighlightsKey,savedHighlights);

        // Same five-int layout per move that loadState reads back.
        final int[] savedHighlightedMoves=new int[highlightedMoves.size()*5];
        for(int i=0;i<highlightedMoves.size();i++)
        {
            final int j=i*5;
            final Move m=highlightedMoves.get(i);

            savedHighlightedMoves[j+0]=m.getFrom().getH();
            savedHighlightedMoves[j+1]=m.getFrom().getK();
            savedHighlightedMoves[j+2]=m.getTo().getH();
            savedHighlightedMoves[j+3]=m.getTo().getK();
            savedHighlightedMoves[j+4]=m.getByWithdrawal()?1:0;
        }
        state.putIntArray(savedHighlightedMovesKey,savedHighlightedMoves);
	}

    /**
     * Re-compute sizes needed for various parts of the drawing
     */
	private void computeSizes()
	{
		width=getWidth();
		height=getHeight();
		
		/*** In an ideal world the contents would fill the entire screen ***/
		final int openWidth=width-16, openHeight=height-16;
		// An 8 px margin is kept on each side, and the cell size is whichever axis is tighter. For
		// example, 1016x616 gives min(1000/9, 600/5) = 111, padding 11 and diameter 100. The board
		// is then 988x544, centered at left 14 and top 36.
		final int availSpaceWidth=openWidth/9, availSpaceHeight=openHeight/5;
		final int availSpaceDiameter=min(availSpaceWidth,availSpaceHeight);
		padding=availSpaceDiameter/10;
		spaceDiameter=availSpaceDiameter-padding;

		final int widthUsed=9*spaceDiameter+8*padding;
		final int heightUsed=5*spaceDiameter+4*padding;
		left=(width-widthUsed)/2;
		top=(height-heightUsed)/2;
		right=left+widthUsed;
		bottom=top+heightUsed;
		
		final int textSize=spaceDiameter*3/4;
		
		player1HighlightPaint.setTextSize(textSize);
		player2HighlightPaint.setTextSize(textSize);
		emptyHighlightPaint.setTextSize(textSize);
		
		woodgrain=getContext().getResources().getDrawable(R.drawable.wood50p);
		// Here StrokeWidth is used directly as pixels, while linePaint's stroke is StrokeWidth
		// converted from dip.
		woodgrain.setBounds(left-StrokeWidth, top-StrokeWidth, right+StrokeWidth, bottom+StrokeWidth);
		
		stone1=getContext().getResources().getDrawable(colorblind?R.drawable.stone1cb:R.drawable.stone1);
		stone2=getContext().getResources().getDrawable(colorblind?R.drawable.stone2cb:R.drawable.stone2);
		
		emptywood=getContext().getResources().getDrawable(R.drawable.emptywood);
	}

	/**
	 * Centers of column h and row k. Cell pitch is spaceDiameter+padding.
	 */
	private int cx(int h) { return left+(spaceDiameter+padding)*h+spaceDiameter/2; }
	private int cy(int k) { return top+(spaceDiameter+padding)*k+spaceDiameter/2; }

    private Paint getCurPlayerPaint()
    {
        // Before a game is attached, player 1's color is used.
        return paintFor(game==null?1:game.getCurPlayer(),false);
    }

    /**
     * Draw the current state of the board
     * @param canvas the device to draw on
     */
    @Override
	protected void onDraw(Canvas canvas)
    {
		// Sizes and drawables are recomputed on every draw, so a size change needs no separate
		// handler.
		computeSizes();

        // fill the whole view with the current player's color
        canvas.drawRect(0,0,width,height,getCurPlayerPaint());

        if(woodgrain==null) // fall back at some point, perhaps
        {
			canvas.drawRect(left-StrokeWidth, top-StrokeWidth, right+StrokeWidth, bottom+StrokeWidth, borderPaint);
			canvas.drawRect(left, top, right, bottom, backgroundPaint);
		}
		else
		{
			woodgrain.draw(canvas);
		}

        /*** Draw the straight lines ***/
		for(int h=0;h<9;h++)
        {
			canvas.drawLine(cx(h), cy(0), cx(h), cy(4), linePaint);
			if(h%2==0)
            {
				// Even columns start a diagonal four steps long, clipped at column 8. For example,
				// h=6 would reach h2=10, so it is clipped to (8,2).
				final int h1=h, k1=0;
				int h2=h1+5-1, k2=4;
				if(h2>=9) // accommodate 9-width board
				{
					k2-=h2-8;
					h2=8;
				}
				// Each diagonal is reflected vertically, horizontally and both ways, which yields
				// the full pattern of crossing diagonals.
				final int h1Flip=8-h1, h2Flip=8-h2, k1Flip=4-k1, k2Flip=4-k2;

				canvas.drawLine(cx(h1), cy(k1), cx(h2), cy(k2), linePaint); // up
				canvas.drawLine(cx(h1), cy(k1Flip), cx(h2), cy(k2Flip), linePaint); // down
				canvas.drawLine(cx(h1Flip), cy(k1), cx(h2Flip), cy(k2), linePaint); // up1
				canvas.drawLine(cx(h1Flip), cy(k1Flip), cx(h2Flip), cy(k2Flip), linePaint); // down1
			}
		}
		for(int k=0;k<5;k++)
			canvas.drawLine(cx(0), cy(k), cx(8), cy(k), linePaint);
		
		// move highlights come after the lines and before the space drawings,
		// so that the moves show up but stones don't get hidden by them
		for(Move m : highlightedMoves)
		{
            final int x1=cx(m.getFrom().getH()), y1=cy(m.getFrom().getK());
            final int x2=cx(m.getTo().getH()), y2=cy(m.getTo().getK());
			canvas.drawLine(x1,y1,x2,y2,moveArrowPaint);

            /* Add an arrowhead - a "barbed end" - to the line segment */
            final int dx=x2-x1, dy=y2-y1;
			/* angle from start to end */
			final double th=atan2(dy,dx);
			// The arrow tip stops one radius short of the destination center, at the edge of its
			// circle.
			final double r=sqrt(dy*dy+dx*dx)-spaceDiameter/2;
            /* angles for left,right barb ends */
			final double th1=th+PI/6, th2=th-PI/6;
			// The barbs are a third of the shaft length, at 30 degrees (PI/6) to either side of
			// the reversed direction.
			final double r2=r/3.0;
			final double xa=x1+cos(th)*r; // tip of arrow
			final double ya=y1+sin(th)*r; // tip of arrow
			final double xb=xa-cos(th1)*r2; // one end of the "barb"
			final double yb=ya-sin(th1)*r2; // one end of the "barb"
			final double xc=xa-cos(th2)*r2; // other end of the "barb"
			final double yc=ya-sin(th2)*r2; // other end of the "barb"
			canvas.drawLine((float)xa,(float)ya,(float)xb,(float)yb,moveArrowPaint);
			canvas.drawLine((float)xa,(float)ya,(float)xc,(float)yc,moveArrowPaint);
		}
		
		/*** Draw the circles ***/
		for(int h=0;h<9;h++)
        {
			for(int k=0;k<5;k++)
				drawSpace(h,k,canvas);
		}

        /*** If a piece is in motion, draw it + "destination indicator" ***/
		{
            // The moving stone is drawn after all the spaces so that it passes over them.
            Point p=movingStonePoint();
			
			if(p!=null)
            {
                final int r=spaceDiameter/2;
                final int innerR=r-StrokeWidth;
				canvas.drawCircle(p.x,p.y,r,activeOutlinePaint);

				movingStone.setBounds(p.x-innerR, p.y-innerR, p.x+innerR, p.y+innerR);
				movingStone.draw(canvas);
			}
		}

        if(!achievementLayouts.isEmpty())
        {
            if(achievementBGPaint==null)
            {
                achievementBGPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
                achievementBGPaint.setColor(context.getResources().getColor(R.color.achievement_bg));
                borderPaint.setStyle(Style.FILL);

                achievementTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
                achievementTextPaint.setColor(context.getResources().getColor(R.color.achievement_text));
                achievementTextPaint.setTypeface(Typeface.create("serif",Typeface.NORMAL));
            }

            /*** The layout of each queued achievement is cached in its AchievementLayout object.
             *** If the layout was computed before the view had a size (empty background rect),
             *** it is recomputed here.
             ***/
            AchievementLayout l=achievementLayouts.get(0);
            if(l.bgRect.isEmpty())
            {
                l=new AchievementLayout(this,l.title,l.desc);
                achievementLayouts.set(0,l);
            }

            // Only the front of the queue is shown. The rest wait for taps.
            canvas.drawRect(l.bgRect,achievementBGPaint);

            trophy.setBounds(l.trophyRect);
            trophy.draw(canvas);

            drawText(canvas,l.titleRect,l.title,achievementTextPaint);
            drawText(canvas,l.descRect,l.desc,achievementTextPaint);
        }
    }

    private Paint paintFor(int player, boolean touched)
    {
        switch(player)
        {
            case 1:  return touched ? player1TouchedPaint : player1Paint;
            case 2:  return touched ? player2TouchedPaint : player2Paint;
            default: return emptyPaint;
        }
    }

    /**
     * A space currently being touched gets the touched paint.
     */
    private Paint paintFor(int h, int k)
    { return paintFor(spaces[h][k],(highlights[h][k]&HighlightTouching)!=0); }

    private Paint highlightPaintFor(int h, int k)
    {
        switch(spaces[h][k])
        {
            case 1:  return player1HighlightPaint;
            case 2:  return player2HighlightPaint;
            default: return emptyHighlightPaint;
        }
    }

    private Drawable stoneFor(int player)
    {
        switch(player)
        {
            case 0:  return emptywood;
            case 1:  return stone1;
            case 2:  return stone2;
            default: return null;
        }
    }

	/** Draw a single space - or part of a space, for an animation
	 *
     * @param h h-coordinate of this space
     * @param k k-coordinate of this space
	 * @param canvas canvas to draw on
	 */
	public void drawSpace(int h, int k, Canvas canvas)
	{
		final int x=cx(h), y=cy(k);
        final int r=spaceDiameter/2;

        Paint emptyPaint,playerPaint;
        Drawable playerStone;

        if(vanishingOldContents[h][k]==0)
        {
            emptyPaint=null;

            playerPaint=paintFor(h,k);
            playerStone=stoneFor(get(h,k));
        }
        else
        {
            emptyPaint=paintFor(0,false);

            playerPaint=paintFor(vanishingOldContents[h][k],false);
            playerStone=stoneFor(vanishingOldContents[h][k]);
        }

		final int innerR=r-StrokeWidth;
		canvas.drawCircle(x, y, r, isHighlighted(h, k, HighlightActive)?activeOutlinePaint:outlinePaint);

        if(emptyPaint==null) // vanishing-stone animation may cause this to be non-null
        {
            if(playerStone==null) // fall back at some point, perhaps
                canvas.drawCircle(x, y, innerR, playerPaint);
            else
            {
                playerStone.setBounds(x-innerR, y-innerR, x+innerR, y+innerR);
                playerStone.draw(canvas);
            }
        }
        else // vanishing-stone animation in progress
        {
            // The stone shrinks linearly with steps left. For example, innerR 46 with 5 steps left
            // gives radius 23. It is drawn over an empty-colored disc.
            final int vanishingR=vanishingStepsLeft[h][k]*innerR/VanishingSteps;
            canvas.drawCircle(x,y,innerR,emptyPaint);
            canvas.drawCircle(x,y,vanishingR,playerPaint);
        }
		// A possible move or capture draws a "?" and takes precedence over the footprint. The text
		// is drawn at y+r/2 because drawText positions the baseline, not the center.
		if((highlights[h][k]&(HighlightPossibleMove|HighlightPossibleCapture))!=0)
			canvas.drawText("?", x, y+r/2, highlightPaintFor(h, k));
		else
        if((highlights[h][k]&HighlightAlreadyBeenThere)!=0)
        {
            /* Draw a footprint on the space */
            int delta=r/2;
            footprint.setBounds(x-delta, y-delta, x+delta, y+delta);
            footprint.draw(canvas);
        }
	}

    /**
     * determine enclosing rectangle for a space
     * @param h h-coordinate of space
     * @param k k-coordinate of space
     * @return smallest Rect that encloses the drawing of a stone at (h,k)
     */
	public Rect enclosing(int h, int k) // determine enclosing rectangle for a space
	{
		final int x=cx(h), y=cy(k);
        final int r=spaceDiameter/2;
		return new Rect(x-r, y-r, x+r, y+r);
	}
    
	/**
	 * Invalidate part of canvas to redraw a space
	 * @param h h-coordinate of space to invalidate
	 * @param k k-coordinate of space to invalidate
	 */
	public void invalidate(int h, int k)
    {
		invalidate(enclosing(h,k));
	}

    @Override
    public synchronized int get(int h, int k)
    {
        // Assert statements run only when assertions are enabled. Otherwise, an out-of-range index
        // fails with ArrayIndexOutOfBoundsException from the array access.
        assert h>=0 && h<9 && k>=0 && k<5;
        return spaces[h][k];
    }

    @Override
    public synchronized void set(int h, int k, int contents)
    { set(h,k,contents,false); }

    public synchronized void set(int h, int k, int contents, boolean animate)
    {
        assert h>=0 && h<9 && k>=0 && k<5;

        final int oldContents=spaces[h][k];

        // The stone counts are kept incrementally: remove the old owner's stone, then add the new
        // one. Any contents other than 1 or 2 count as empty.
        switch(spaces[h][k])
        {
            case 1:
                --numPieces1;
                break;

            case 2:
                --numPieces2;
                break;

            default:
                /* intentionally blank */
                break;
        }

        spaces[h][k]=contents;

        switch(spaces[h][k])
        {
            case 1:
                ++numPieces1;
                break;

            case 2:
                ++numPieces2;
                break;

            default:
                /* intentionally blank */
                break;
        }

        invalidate(h,k);

        // The vanishing animation runs only when animate is true and an occupied space is being
        // emptied. vanishingOldContents keeps the old owner so drawSpace can shrink that stone's
        // circle.
        if(animate && contents==0 && oldContents!=0)
        {
            vanishingOldContents[h][k]=oldContents;
            vanishingStepsLeft[h][k]=VanishingSteps;

            // The timer lasts VanishingMsecs and ticks every VanishingMsecs/VanishingSteps, which
            // is 25 ms over 250 ms.
            (new CountDownTimer(VanishingMsecs,VanishingMsecs/VanishingSteps)
            {
                @Override
                public void onTick(long msUntilFinished)
                {
                    // The callbacks lock the same object as the synchronized methods, so they
                    // never interleave with set(), movePiece() or onDraw-driven state reads.
                    synchronized(Board.this)
                    {
                        // Remaining time is scaled to steps. For example, 125 ms left gives
                        // 125*10/250 = 5 steps.
                        vanishingStepsLeft[h][k]=((int)msUntilFinished)*VanishingSteps/VanishingMsecs;
                        invalidate(h,k);
                    }
                }

                @Override
                public void onFinish()
                {
                    synchronized(Board.this)
                    {
                        vanishingOldContents[h][k]=0;
                        vanishingStepsLeft[h][k]=-1;
                        invalidate(h,k);
                    }
                }
            }).start();
        }
    }

    public synchronized int numPieces(int player)
    {
        int ret;

        switch(player)
        {
            case 0:
                // Player 0 means empty spaces: 45 minus all stones.
                ret=45-(numPieces1+numPieces2);
                break;

            case 1:
                ret=numPieces1;
                break;
            case 2:
                ret=numPieces2;
                break;
            default:
                ret=0;
                break;
        }
        return ret;
    }

    /**
     * Initialize the numPieces1 and numPieces2 members to reflect the state of the spaces member.
     * Should be needed only at game start and re-start;  during game play set()'s take care of these
     * numbers.
     */
    private synchronized void initNumPieces() {
        numPieces1 = numPieces2 = 0;

        for(int h = 0;h < 9; ++h)
            for(int k = 0; k < 5; ++k)
                switch(get(h,k))
                {
                    case 1:
                        ++numPieces1;
                        break;
                    case 2:
                        ++numPieces2;
                        break;
                    default: // empty space
                        break;
                }
    }

    public synchronized int winner()
    {
        int ret;

        // 0 means no winner yet. If player 1 has no legal move, player 2 wins, whatever player 2's
        // moves are.
        if(numPieces(1) == 0)
            ret=2;
        else if(numPieces(2)==0)
            ret=1;
        else if(Utilities.hasLegalMove(this,1))
            ret=Utilities.hasLegalMove(this,2)?0:1;
        else
            ret=2;
        return ret;
    }

	/** Add a highlight to a given space.
	 *
     * @param h h-coordinate of space to highlight
     * @param k k-coordinate of space to highlight
     * @param style Style to highlight the space with
     */
    @Override
	public synchronized void highlight(int h, int k, int style)
    {
		assert h>=0&&h<9&&k>=0&&k<5;
		highlights[h][k]|=style;
		invalidate(h,k);
	}

    @Override
	public synchronized void clearHighlight(int h, int k, int style)
    {
		assert h>=0&&h<9&&k>=0&&k<5;
		highlights[h][k]&=~style;
		invalidate(h,k);
	}

    @Override
    public synchronized void clearHighlights()
    {
        for(int h=0;h<9;h++)
            for(int k=0;k<5;k++)
                highlights[h][k]=0;

        invalidate();
    }

    public synchronized void clearMoveHighlights()
    {
        highlightedMoves.clear();
        invalidate();
    }

    public synchronized void clearChoiceHighlights()
    {
        for(int h=0;h<9;h++)
            for(int k=0;k<5;k++)
                highlights[h][k]=highlights[h][k]&(HighlightAlreadyBeenThere|HighlightActive);

        invalidate();
    }

    public boolean isHighlighted(Position p, int style)
    { return isHighlighted(p.getH(),p.getK(),style); }

	public boolean isHighlighted(int h, int k, int style)
    { return (highlights[h][k]&style)!=0; }
    
	public synchronized int get(Position p)
    { return get(p.getH(),p.getK()); }
	
	public synchronized void set(Position p, int contents, boolean animate)
    { set(p.getH(),p.getK(),contents,animate); }
	
	public synchronized void set(Position p, int contents)
    { set(p,contents,false); }

    /**
     * Re-initialize the contents and highlights to represent the initial state of a game
     */
    public synchronized void clear()
    {
        /* rows 0,1 belong to player 1, rows 3,4 to player 2 */
        for(int h = 0; h < 9; ++h)
        {
            // Each side gets 22 stones: 18 in its two home rows plus 4 in the middle row. Only the
            // center (4,2) starts empty.
            spaces[h][0] = spaces[h][1] = 1;
            spaces[h][3] = spaces[h][4] = 2;
        }

        /* middle row alternates, with the center left empty */
        spaces[0][2]=spaces[2][2]=spaces[5][2]=spaces[7][2]=1;
        spaces[1][2]=spaces[3][2]=spaces[6][2]=spaces[8][2]=2;
        spaces[4][2]=0;

        initNumPieces(); // set numPieces1, numPieces2
        clearHighlights();
        clearMoveHighlights();
    }

    public synchronized void initForQuickWin()
    {
        for(int h=0;h<9;h++)
            for(int k=0;k<5;k++)
                spaces[h][k]=0;

        // Two adjacent stones: player 1 at (0,0) beside player 2 at (1,0).
        spaces[0][0]=1;
        spaces[1][0]=2;

        initNumPieces();
        clearHighlights();
        clearMoveHighlights();
    }

    public synchronized void initForQuickLoss()
    {
        for(int h = 0; h < 9; ++h)
            for(int k=0;k<5;k++)
                spaces[h][k]=0;

        spaces[0][0]=2;
        spaces[1][0]=1;

        initNumPieces();
        clearHighlights();
        clearMoveHighlights();
    }

    @Override
    public synchronized void highlight(Position p, int style)
    { highlight(p.getH(),p.getK(),style); }

    @Override
    public synchronized void clearHighlight(Position p, int style)
    { clearHighlight(p.getH(),p.getK(),style); }

    public synchronized boolean isValid(int player, Move m) { // validate a move
		// The source must hold the player's stone, the target must be empty, and the two must be
		// adjacent according to Position.adjacent.
		return get(m.getFrom())==player && get(m.getTo())==0 && m.getFrom().adjacent(m.getTo());
	}

    private Point movingStonePoint()
    {
        final Point p;

        if(movingStone==null)
            p=null; // nothing moving, nothing to draw
        else
        {
            final int cx1=cx(movingStoneFrom.getH()), cy1=cy(movingStoneFrom.getK());
            final int cx2=cx(movingStoneTo.getH()), cy2=cy(movingStoneTo.getK());
            // Linear interpolation between the two centers. Step 0 gives the source center and
            // step MoveSteps gives the destination. For example, step 3 gives (7*cx1+3*cx2)/10.
            final int cx=((MoveSteps-movingStoneStep)*cx1+movingStoneStep*cx2)/MoveSteps;
            final int cy=((MoveSteps-movingStoneStep)*cy1+movingStoneStep*cy2)/MoveSteps;

            p=new Point(cx,cy);
        }

        return p;
    }

    private void invalidateMovingStone()
    {
        final Point p=movingStonePoint();

        if(p==null)
            Log.d(LOG_TAG,"invalidateMovingStone(): p==null");
        else
        {
            Log.d(LOG_TAG,"invalidateMovingStone(): p=="+p);
            final int r=spaceDiameter/2;
            invalidate(p.x-r,p.y-r,p.x+r,p.y+r);
        }
    }

	/** Do a move, animating it; throws InvalidMove if the move isn't valid.
	 *
	 * @param player is the pieces that move
	 * @param m Move to do
	 */
    @Override
	public synchronized void movePiece(int player, final Move m, final MoveCompletedListener listener) throws InvalidMove
    {
		if(!isValid(player,m))
        {
            throw new InvalidMove(player,m);
		}

		// The source is emptied at once with no vanishing animation, but the destination is only
		// filled in onFinish. For about MoveMsecs, get() returns 0 for both ends, and the stone
		// exists only as movingStone. Only one moving stone is tracked, so a second movePiece
		// before onFinish overwrites these fields.
		set(m.getFrom(), 0);
		movingStone=stoneFor(player);
		movingStoneStep=0;
		movingStoneFrom=m.getFrom();
		movingStoneTo=m.getTo();

        (new CountDownTimer(MoveMsecs,MoveMsecs/MoveSteps)
        {
            @Override
            public void onTick(long msUntilFinished)
            {
                synchronized(Board.this)
                {
                    // Invalidate the old spot, advance, then invalidate the new spot, so the stone
                    // is erased where it was and painted where it now is.
                    invalidateMovingStone();

                    ++movingStoneStep;
                    invalidateMovingStone();
                }
            }

            @Override
            public void onFinish()
            {
                synchronized(Board.this)
                {
                    // Repaint the last interim position before movingStone is cleared, because
                    // movingStonePoint() returns null after that. The listener then runs while
                    // still holding the board's lock.
                    invalidateMovingStone();
                    movingStone=null;
                    movingStoneFrom=null;
                    movingStoneTo=null;
                    movingStoneStep=0;
                    set(m.getTo(),player);

                    if(listener!=null)
                        listener.onMoveCompleted();
                }
            }
        }).start();

		highlightMove(m);
	}

    /** determine what board position a touch corresponds to
	 *
	 * @param x x-position of touch on screen
	 * @param y y-position of touch on screen
	 * @return Position that was touched
	 */
	public synchronized Position touchPosition(int x, int y)
    {
        Position p;

		/*
		 * Maybe should just do it with "bounds": if the touch point is
		 * within the bounds for an image at the square position, then it is
		 * a touch at the corresponding position.
		 * 
		 * Also maybe should add a density factor to account for
		 * visually-thicker/thinner sizes corresponding to a given number of pixels.
		 */
		if(spaceDiameter+padding==0)
            return null; // not initialized yet;
		else
        {
			// Integer division maps x to a cell of width spaceDiameter+padding. Offsets just left
			// of or above the board truncate to 0, and the circle test below then rejects them.
			final int h=(x-left)/(spaceDiameter+padding), k=(y-top)/(spaceDiameter+padding);
			if(h<0 || k<0 || h>=9 || k>=5)
                p=null;
			else
            {
				final int cx=cx(h), cy=cy(k);
				final int r2=(x-cx)*(x-cx)+(y-cy)*(y-cy);
				// Only touches inside the drawn circle count. For example, a diameter of 100
				// accepts squared distances up to 2500, which is 50 px from the center.
				if(r2>spaceDiameter*spaceDiameter/4) // missed (h,k) by this far, so don't consider it
					p=null;
				else
					p=new Position(h,k);
			}
		}

        return p;
	}

    /**
     * receive touch events and do appropriate things if legal
     * @param e event received
     * @return whether an event was consumed
     */
    @Override
	public synchronized boolean onTouchEvent(MotionEvent e)
    {
        if(game==null)
            return true;

        if(!achievementLayouts.isEmpty())
        {
            // While achievements are queued, the board takes no moves. Each ACTION_UP dismisses
            // the front one, and the AI resumes only after the last one is gone.
            if(e.getAction()==MotionEvent.ACTION_UP)
            {
                achievementLayouts.remove(0);
                if(achievementLayouts.isEmpty())
                    game.resumeAIPlayer();

                invalidate();
            }

            return true;
        }

        final Position p=touchPosition((int)e.getX(),(int)e.getY());

		switch(e.getAction())
		{
            case MotionEvent.ACTION_DOWN:
                touchDownPosition =p; // remember where the touch went down
				touchDownX=(int)e.getX();
				// A press on a possible move is highlighted as touched until the finger lifts.
				if(touchMonitor!=null && touchDownPosition !=null)
                    if(isHighlighted(touchDownPosition,HighlightPossibleMove))
                        highlight(touchDownPosition,HighlightTouching);
				break;

            case android.view.MotionEvent.ACTION_UP:
                if(touchMonitor!=null && touchDownPosition !=null) // remove touch highlight before notifications
                    clearHighlight(touchDownPosition,HighlightTouching);

                // A touchDownX of -1 means no ACTION_DOWN was seen, so an up without a down is
                // ignored.
                if(touchDownX>=0) {
                    // A horizontal drag of at least four cell pitches counts as a swipe. With a
                    // pitch of 111 px that is 444 px. Rightward is dx>0.
                    final float swipeLength=(float)4*(float)(spaceDiameter+padding);

                    final float dx=e.getX()-touchDownX;
                    if(Math.abs(dx) >= swipeLength)
                        // swipe
                        game.rollbackOrForward(dx>0);
                    else
                    {
                        // not swipe

                        Position newTouchPosition=touchPosition((int)e.getX(),(int)e.getY());
                        if(newTouchPosition!=null && touchDownPosition!=null && newTouchPosition.equals(touchDownPosition))
                            // only notify listeners if touch is up at same position it was down (sorta obvious)
                            if(touchMonitor!=null)
                                touchMonitor.onTouch(this, p.getH(), p.getK());
                    }
                }

                touchDownPosition =null;
                touchDownX=-1;
				break;
		}

		// Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
		// coming to this view.
		return true; // touch consumed
	}

    @Override
	public synchronized void setTouchMonitor(ITouchMonitor _touchMonitor)
    { touchMonitor =_touchMonitor; }

    @Override
    public void highlightMove(Move m)
    { highlightedMoves.add(m); }

    /**
     * Splits on whitespace and drops empty pieces. For example, "a  b " gives [a, b], and an empty
     * string gives an empty list.
     */
    private static List<String> splitWords(String str)
    {
        final List<String> res = new ArrayList<String>();
        int i = 0;

        for(int j = 0; j < str.length(); ++j)
        {
            final char ch = str.charAt(j);

            if(Character.isSpace(ch))
            {
                if(i < j)
                    res.add(str.substring(i,j));
                i = j+1;
            }
        }

        if(i < str.length())
            res.add(str.substring(i));

        return res;
    }

    private float[] widths(List<String> words, Paint textPaint)
    {
        final float[] res = new float[words.size()];

        for(int i = 0; i < res.length; ++i)
            res[i] = textPaint.measureText(words.get(i));

        return res;
    }

    private void drawText(Canvas canvas, Rect textRect, String text, Paint textPaint)
    {
        /**
         * What we do here is use a couple of different techniques to "best-fit" the text to
         * the Rect we draw it into
         * 1.  We try to draw it at a fixed text size, and if this is too large,
         *     we scale the text size accordingly
         * 2.  If the text comes out noticeably "too short" for the Rect,
         *     we increase the text size.
         * 3.  If the text comes out "too long" for the Rect,
         *     we shrink it.
         * 4.  If things get too out of hand (thrashing?), we give up.
         */

        final float targetWidth=textRect.width(), targetHeight=textRect.height();

        final List<String> textWords = splitWords(text);
        float[] wordXs=new float[textWords.size()],wordYs=new float[textWords.size()];
        Paint curTextPaint=textPaint;

        float curTextSize=textPaint.getTextSize(),resultingHeight=-1.0f;
        // At least ten trials are run, and trials keep going past ten while the text is more than
        // 1 px too tall.
        for(int numTrials=0;numTrials<10 || resultingHeight>1.0f+targetHeight;numTrials++)
        {
            /*** See if this text size allows all of the text to fit ***/
            float trialTextSize;
            if(resultingHeight<0.0f)
                trialTextSize=curTextSize;
            else
            {
                final float ratio=resultingHeight/targetHeight;
                // Wrapped text height grows roughly with the square of the size, so the size is
                // scaled by 1/sqrt(ratio). For example, 4 times too tall halves the size. A ratio
                // in [0.9,1.0] is accepted.
                if(ratio<0.9 || ratio>1.0f)
                    trialTextSize = curTextSize/(float)sqrt(ratio); // 'proportioned' to be right size
                else
                    break; // good enough
            }

            // A copy is made so the caller's paint keeps its text size.
            curTextPaint=new Paint();
            curTextPaint.set(textPaint);
            curTextPaint.setTextSize(trialTextSize);
            final float spaceWidth=curTextPaint.measureText(" ");
            final Paint.FontMetrics fm=curTextPaint.getFontMetrics();

            float[] wordWidths=widths(textWords,curTextPaint);
            float x=0.0f,y=-fm.ascent; // Y-coordinate should point at the baseline, i.e., the "bottom" of text that has no descenders - also, the value of ascent is zero-or-negative
            for(int i=0;i<wordWidths.length;++i)
            {
                final float width = wordWidths[i];
                // A word that would pass the right edge starts the next line, which is one leading
                // plus the text size lower.
                if(x+width>targetWidth) // will this word fit on the current line?  no
                {
                    x=0.0f; // start a new line on the next row
                    wordXs[i]=x;
                    y+=(fm.leading+trialTextSize);
                }
                else
                {
                    if(x>0.0f)
                        x+=spaceWidth;

                    wordXs[i]=x;
                }
                x+=width;

                wordYs[i]=y;
            }

            // The height is measured from the top of the rect to the last line's descent.
            resultingHeight=y+fm.descent;

            Log.d("drawCurText","trialTextSize: "+trialTextSize+"; resultingHeight: "+resultingHeight+"; targetHeight: "+targetHeight);

            curTextSize=trialTextSize;
        }

        for(int i=0;i<textWords.size();i++)
            canvas.drawText(textWords.get(i),textRect.left+wordXs[i],textRect.top+wordYs[i],curTextPaint);
    }

    public synchronized void displayAchievement(String title, String desc)
    {
        achievementLayouts.add(new AchievementLayout(this,title,desc));

        // Requires setGame() to have been called.
        game.pauseAIPlayer();
        invalidate();
    }

    /**
     * True while an achievement message covers the board.
     */
    public synchronized boolean isBlocked() { return !achievementLayouts.isEmpty(); }
}
