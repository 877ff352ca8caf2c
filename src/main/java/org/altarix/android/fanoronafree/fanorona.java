package org.altarix.android.fanoronafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Main activity. It owns the board view and the Game, builds players from saved state and runs the
 * new-game dialogs. Requests that arrive before the game is loaded are deferred.
 */
public class fanorona extends Activity implements IStatusDisplay
{
    // Dialog ids.

    // Dialog displayed if player asks to start game and to present a
    // choice between AI and human opponent.
    private final static int AI_OR_HUMAN_ALERT = 1;

    // Dialog that explains privacy policy. Displayed to user as part
    // of an options menu selection.
    private final static int PRIVACY_POLICY_ALERT = 2;

    // Displayed first time user uses app to ask if they want to read
    // how-to-play/help.
    private final static int READ_HELP_QUESTION_ALERT = 3;

    // Keys used to save various player prefs
    private final static String SAVED_STATE_KEY        = "SAVED_STATE_KEY";
    /**
     * These strings are stored in preferences. Changing one loses the values already saved under
     * it.
     */
    private final static String USE_FORCED_CAPTURES_KEY = "USE_FORCED_CAPTURES";
    private final static String GO_FIRST_KEY           = "GO_FIRST_KEY";
    private final static String LEVEL_KEY              = "LEVEL_KEY";
    private final static String HUMAN1_NAME_KEY        = "HUMAN1_NAME_KEY";
    private final static String HUMAN2_NAME_KEY        = "HUMAN2_NAME_KEY";
    private final static String PLAYED_BEFORE_KEY      = "playedBefore";

    /**
     * The Handler is created with the activity, so it is bound to the UI thread and post() runs
     * tasks there.
     */
    private Handler handler = new Handler();

    // Hook so runnable can be posted (on UI thread) from other
    // components.
    public void post(Runnable task)
    {
	handler.post(task);
    }

    // Resources used to find text and colors.
    private Resources res = null;

    // Requests made before the game has been created (the saved
    // state is loaded asynchronously from onCreate()). They are
    // carried out in useState() once the game exists.

    // User asked to view leaderboard.
    private boolean pendingLeaderboard = false;
    // User asked to start AI game.
    private boolean pendingAIGame = false;
    // Configuration of the pending AI game.
    private boolean pendingAIGameGoFirst = true;
    /**
     * Set together with pendingAIGame; -1 is never used while pendingAIGame is false.
     */
    private int pendingAIGameLevel = -1;
    private boolean pendingAIGameUseForcedCaptures = true;
    // User asked to start game with humans.
    private String pendingHumanGameName1 = null;
    private String pendingHumanGameName2 = null;
    private boolean pendingHumanGameUseForcedCaptures = true;

    // State info for views
    private Game game;
    private Board board;

    // Support for colorblind mode
    private boolean colorblind = false;

    private LinearLayout buttonBar;

    // Return true if user has played before. Used to prompt to read
    // initial "how to play" page.
    private boolean playedBefore()
    {
	SharedPreferences settings =
	    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	boolean res = settings.getBoolean(PLAYED_BEFORE_KEY, false);
	// Only the first call ever returns false. The flag is stored at once, so the help question is
	// shown a single time.
	if (!res) {
	    // First time player. Set flag so we'll know next time.
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(PLAYED_BEFORE_KEY, true);
	    editor.commit();
	}
	return res;
    }

    // Popup how to play web page
    public static void help(Context context)
    {
	Intent intent = new Intent();
	intent.setAction(Intent.ACTION_VIEW);
	intent.setData(Uri.parse(context.getResources().getString(R.string.helpURL)));
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	context.startActivity(intent);
    }

    public void say(String msg)
    {
	// Each message is both logged and shown as a short toast.
	Log.d("Fanorona", msg);
	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void say(int id)
    {
	say(res.getText(id).toString());
    }

    private boolean getUseForcedCapturesPref()
    {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	// The default of true matches the one used when the config dialogs are filled in.
	return settings.getBoolean(USE_FORCED_CAPTURES_KEY, true);
    }

    // Initialize game and associated player state from saved
    // state. Expects the board view to be available.
    public synchronized void useState(Bundle inState)
    {
	if (game != null) {
	    game.close();
	    game = null;
	}
	// Any existing game is closed before the replacement is built from the given state, which may
	// be null on a first run. The pending requests below are then carried out with the new game.
	game = new Game(board,
			inState,
			this,
			makePlayer(inState, 1),
			makePlayer(inState, 2),
			2,
			getApplicationContext(),
			this,
			getUseForcedCapturesPref());
	board.setGame(game);
	board.loadTransientState(inState);
	// At most one pending request runs, and the leaderboard takes precedence. Because game is now
	// set, startAIGame and startHumanGame take their newGame branch and do not queue the request
	// again. That is why the pending fields can be cleared after the call.
	if (pendingLeaderboard) {
	    game.getLeaderboard().view();
	    pendingLeaderboard = false;
	} else if (pendingAIGame) {
	    startAIGame(pendingAIGameGoFirst, pendingAIGameLevel, pendingAIGameUseForcedCaptures);
	    pendingAIGame = false;
	} else if (pendingHumanGameName1 != null) {
	    startHumanGame(pendingHumanGameName1, pendingHumanGameName2, pendingHumanGameUseForcedCaptures);
	    pendingHumanGameName1 = null;
	    pendingHumanGameName2 = null;
	}
    }

    // Return true if colorblindMode preference is set.
    public boolean colorblindMode()
    {
	return colorblindMode(getApplicationContext());
    }

    // Return true if colorblindMode preference is set.
    public static boolean colorblindMode(Context context)
    {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	// With no preferences available, colorblind mode is off.
	if (settings != null) {
	    return settings.getBoolean("colorblind", false);
	} else {
	    return false;
	}
    }

    /**
     * Called when the activity is first created (or reloaded after
     * kill).
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	try {
	    super.onCreate(savedInstanceState);

	    // Keep a reference to the application resources for text
	    // and colors.
	    res = getApplicationContext().getResources();
	    if (!playedBefore()) {
		showDialog(READ_HELP_QUESTION_ALERT);
	    }

	    colorblind = colorblindMode();
	    Log.d("fanorona.onCreate", "colorblind mode " + (colorblind ? "on" : "off"));

	    // The colorblind preference is read only here. A change to it applies from the next
	    // onCreate.
	    setContentView((this.colorblind)
		    ? R.layout.main_cb
		    : R.layout.main);

	    board = (Board)findViewById(R.id.board);
	    // Restore transient state that needs to go in initial
	    // onCreate() call.
	    if (savedInstanceState != null) {
		board.loadState(savedInstanceState);
	    }

	    buttonBar = (LinearLayout)findViewById(R.id.buttonBar);

	    // Only a cold start has no bundle. The game saved to preferences by onSaveInstanceState is
	    // read on a worker thread. useState is then posted through the handler, so the game is
	    // only ever built on the UI thread. Until that runs, game stays null and requests are
	    // queued as pending.
	    if (savedInstanceState == null) {
		// onCreate() with null state: load the saved game from
		// preferences in the background, then use it on the UI
		// thread.
		say(R.string.loading_saved_game);
		final Runnable f = new Runnable() {
			public void run() {
			    final Bundle state = Utilities.readBundleFromPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()),
										     SAVED_STATE_KEY,
										     true);

			    post(new Runnable() {
				    public void run() {
					useState(state);
				    }
				});
			}
		    };
		new Thread(f).start();
	    } else {
		// onCreate() with previous state provided, e.g. on
		// rotate. Restore the game and color the button bar
		// for the current player.
		useState(savedInstanceState);
		// Only this branch colors the button bar here, because only here is game known to exist
		// once useState returns.
		onCurrentPlayer(game.getCurPlayer());
	    }

	    // Wire up the screen buttons. Each delegates to the same
	    // functions as the menu items.
	    ImageView newGameButton = (ImageView) findViewById(R.id.newGameButton);
	    if (newGameButton != null) {
		final fanorona activity = this;
		newGameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (activity != null &&
				!activity.isBlocked()) {
				activity.newGame();
			    }
			}
		    });
	    }

	    ImageView undoButton = (ImageView) findViewById(R.id.undoButton);
	    if (undoButton != null) {
		final fanorona activity = this;
		undoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (activity != null &&
				!activity.isBlocked()) {
				if (activity.game != null) {
				    activity.game.rollback();
				}
			    }
			}
		    });
	    }

	    ImageView redoButton = (ImageView) findViewById(R.id.redoButton);
	    if (redoButton != null) {
		final fanorona activity = this;
		redoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (activity != null &&
				!activity.isBlocked()) {
				if (activity.game != null) {
				    activity.game.rollforward();
				}
			    }
			}
		    });
	    }

	    ImageView stopButton = (ImageView) findViewById(R.id.stopButton);
	    if (stopButton != null) {
		final fanorona activity = this;
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (activity != null &&
				!activity.isBlocked()) {
				if (activity.game != null) {
				    activity.game.endTurn();
				}
			    }
			}
		    });
	    }

	    ImageView helpButton = (ImageView) findViewById(R.id.helpButton);
	    if (helpButton != null) {
		final fanorona activity = this;
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (!activity.isBlocked()) {
				fanorona.help(activity.getApplicationContext());
			    }
			}
		    });
	    }

	    ImageView settingsButton = (ImageView) findViewById(R.id.settingsButton);
	    if (settingsButton != null) {
		final fanorona activity = this;
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (activity != null &&
				!activity.isBlocked()) {
				activity.startPrefs();
			    }
			}
		    });
	    }
	} catch (RuntimeException e) {
	    Log.d("fanorona.onCreate", "Exception: " + e);
	    Log.d("fanorona.onCreate", Log.getStackTraceString(e));
	    throw e;
	}
    }

    /**
     * Initialize the contents of option menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	getMenuInflater().inflate(R.menu.menu, menu);
	return true;
    }

    private int undoMenuItemIndex = -1;
    private int redoMenuItemIndex = -1;
    private int newGameMenuItemIndex = -1;
    private int stopMenuItemIndex = -1;

    /**
     * Enable/disable menu items depending on whether the board is
     * blocked and on the state of the game.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// Make the menu items match the non-menu buttons by blocking
	// them when the game is blocked.
	for (int i = 0; i < menu.size(); i++) {
	    // While the board is blocked every item stays disabled, because the per-item enabling
	    // below is skipped.
	    menu.getItem(i).setEnabled(!board.isBlocked());
	}

	if (!board.isBlocked()) {
	    // Look up the indices of the game control menu items if
	    // not done yet.
	    if (undoMenuItemIndex < 0 || newGameMenuItemIndex < 0 || redoMenuItemIndex < 0) {
		final int len = menu.size();
		for (int i = 0; i < len; i++) {
		    MenuItem item = menu.getItem(i);
		    if (item.getItemId() == R.id.newGameMenuItem) {
			newGameMenuItemIndex = i;
		    }
		    if (item.getItemId() == R.id.undoMenuItem) {
			undoMenuItemIndex = i;
		    }
		    if (item.getItemId() == R.id.redoMenuItem) {
			redoMenuItemIndex = i;
		    }
		    if (item.getItemId() == R.id.stopMenuItem) {
			stopMenuItemIndex = i;
		    }
		}
	    }

	    // Set enable based on current state
	    menu.getItem(newGameMenuItemIndex).setEnabled(game != null);
	    menu.getItem(undoMenuItemIndex).setEnabled(game != null && game.canUndo());
	    menu.getItem(redoMenuItemIndex).setEnabled(game != null && game.canRedo());
	    menu.getItem(stopMenuItemIndex).setEnabled((game != null && game.canStop()));
	}

	return true;
    }

    /**
     * Handles item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	boolean handled = false;

	// While blocked, no selection is handled and false is returned.
	if (!board.isBlocked()) {
	    // Game is not currently in a state that prohibits use of
	    // UI controls.
	    switch (item.getItemId()) {
	    case R.id.newGameMenuItem:
		newGame();
		handled = true;
		break;
	    // Undo, redo and stop are only enabled in onPrepareOptionsMenu when a game exists.
	    case R.id.undoMenuItem:
		game.rollback();
		handled = true;
		break;
	    case R.id.redoMenuItem:
		game.rollforward();
		handled = true;
		break;
	    case R.id.stopMenuItem:
		game.endTurn();
		handled = true;
		break;
	    case R.id.helpMenuItem:
		help(getApplicationContext());
		handled = true;
		break;
	    case R.id.leaderboardMenuItem:
		if (game != null) {
		    game.getLeaderboard().view();
		} else {
		    // A leaderboard request replaces any game request still pending.
		    pendingLeaderboard = true;
		    pendingAIGame = false;
		    pendingHumanGameName1 = null;
		}
		handled = true;
		break;
	    case R.id.achievementsMenuItem:
		startAchievementsActivity();
		handled = true;
		break;
	    case R.id.prefsMenuItem:
		startPrefs();
		handled = true;
		break;
	    case R.id.sendEmailMenuItem:
		Utilities.sendMail(this);
		handled = true;
		break;
	    case R.id.privacyPolicyMenuItem:
		showDialog(PRIVACY_POLICY_ALERT);
		handled = true;
		break;
	    default:
		// Pass off to super to handle item(s) we don't understand
		// with base class.
		handled = super.onOptionsItemSelected(item);
		break;
	    }
	}

	return handled;
    }

    // Allow controller to start preferences activity on its own.
    public void startPrefs()
    {
	startActivity(new Intent(getBaseContext(), Prefs.class));
    }

    // Allow controller to start achievements activity on its own.
    public void startAchievementsActivity()
    {
	startActivity(new Intent(getBaseContext(), AchievementsActivity.class));
    }

    @Override
    public void show(String msg)
    {
	// Set activity title bar.
	setTitle(msg);
    }

    /**
     * Save History and state information that needs to be kept
     * across screen orientation changes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
	// Once the game exists, the whole outState bundle is also written to preferences under
	// SAVED_STATE_KEY. This is what a later cold start in onCreate reads back. Game and board state
	// must be put into outState before writeBundleToPreferences, or the stored copy would lack them.
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	SharedPreferences.Editor editor = settings.edit();

	// Save Game state.
	if (game != null) {
	    // Save the game history and delegate game specific state
	    // to game component.
	    game.saveHistory(editor);
	    game.saveTransientState(outState);
	    // Player config info
	    outState.putInt("PLAYER1_KIND_KEY", game.getPlayer(1).getKind());
	    outState.putInt("PLAYER2_KIND_KEY", game.getPlayer(2).getKind());
	} else {
	    // The saved game is still loading: hand on the stored state, which holds it.
	    outState.putAll(Utilities.readBundleFromPreferences(settings, SAVED_STATE_KEY, false));
	    return;
	}
	if (board != null) {
	    board.saveTransientState(outState);
	}
	Utilities.writeBundleToPreferences(editor, SAVED_STATE_KEY, outState);
	editor.commit();
    }

    // Show the AI game configuration dialog.
    public void newAIGame()
    {
	// The layout resource id doubles as the dialog id. It shares the switch in onCreateDialog with
	// the alert ids 1 to 3.
	showDialog(R.layout.ai_game_config);
    }

    public synchronized void startAIGame(boolean goFirst,
					 int level,
					 boolean useForcedCaptures)
    {
	if (game == null) {
	    pendingAIGame = true;
	    pendingLeaderboard = false;
	    pendingAIGameGoFirst = goFirst;
	    pendingAIGameLevel = level;
	    pendingAIGameUseForcedCaptures = useForcedCaptures;
	} else {
	    // In an AI game the AI is always player 1 and the human player 2. goFirst true makes
	    // player 2 (the human) start; false makes the AI start.
	    game.newGame(
			 new AIPlayer(null,
				      1,
				      level),
			 new HumanPlayer(null,
					 null,
					 2),
			 goFirst ? 2 : 1,
			 useForcedCaptures);
	}
    }

    // Start a human v human game.
    public synchronized void startHumanGame(String name1, String name2,
					    boolean useForcedCaptures)
    {
	if (game == null) {
	    pendingAIGame = false;
	    pendingLeaderboard = false;
	    pendingHumanGameName1 = name1;
	    pendingHumanGameName2 = name2;
	    pendingHumanGameUseForcedCaptures = useForcedCaptures;
	} else {
	    game.newGame(
			 new HumanPlayer(null, name1, 1),
			 new HumanPlayer(null, name2, 2),
			 2, useForcedCaptures);
	}
    }

    // Initialize forced capture buttons
    private RadioButton initForcedCaptureButtons(final Dialog dialog) {
	// Set forced capture selection from preferences.
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	final boolean useForcedCaptures = settings.getBoolean(USE_FORCED_CAPTURES_KEY, true);
	final RadioButton useForcedCapturesYesButton = (RadioButton) dialog.findViewById(R.id.forcedMovesYesRadioButton);
	final RadioButton useForcedCapturesNoButton = (RadioButton) dialog.findViewById(R.id.forcedMovesNoRadioButton);
	useForcedCapturesYesButton.setChecked(useForcedCaptures);
	useForcedCapturesNoButton.setChecked(!useForcedCaptures);
	// Each click sets the other button to the opposite state, so exactly one of the pair stays
	// checked.
	useForcedCapturesYesButton.setOnClickListener(new View.OnClickListener()
	    {
		public void onClick(View v)
		{
		    useForcedCapturesNoButton.setChecked(!useForcedCapturesYesButton.isChecked());
		}
	    });
	useForcedCapturesNoButton.setOnClickListener(new View.OnClickListener()
	    {
		public void onClick(View v)
		{
		    useForcedCapturesYesButton.setChecked(!useForcedCapturesNoButton.isChecked());
		}
	    });
	// Callers read the yes button's checked state when the dialog is confirmed.
	return useForcedCapturesYesButton;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
	Dialog dialog = null;

	switch (id) {
	case AI_OR_HUMAN_ALERT: {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.aiOrHumanPrompt)
		.setPositiveButton(R.string.aiChoice, new DialogInterface.OnClickListener()
		    {
			public void onClick(DialogInterface dialog, int id)
			{
			    newAIGame();
			}
		    })
		.setNegativeButton(R.string.humanOnHumanChoice, new DialogInterface.OnClickListener()
		    {
			public void onClick(DialogInterface dialog, int id)
			{
			    newHumanGame();
			}
		    });
	    dialog = builder.create();
	    break;
	}
	case PRIVACY_POLICY_ALERT: {
	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

	    alt_bld.setMessage(R.string.privacy_policy)
		.setPositiveButton(R.string.privacy_policy_accept,
				   new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
				       }
				   });
	    dialog = alt_bld.create();
	    break;
	}
	case READ_HELP_QUESTION_ALERT: {
	    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

	    alertbox.setMessage(R.string.readHelpQuestion);
	    alertbox.setPositiveButton(R.string.readHelpYes,
				       new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					       help(getApplicationContext());
					   }
				       });
	    alertbox.setNegativeButton(R.string.readHelpNo, null);
	    dialog = alertbox.create();
	    break;
	}
	case R.layout.ai_game_config: {
	    dialog = new Dialog(this);
	    dialog.setContentView(R.layout.ai_game_config);
	    dialog.setTitle(R.string.aiNewGameTitle);
	    final Button startButton = (Button) dialog.findViewById(R.id.startButton);
	    final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
	    final RadioButton yesButton = (RadioButton) dialog.findViewById(R.id.goFirstYesRadioButton);
	    final RadioButton noButton = (RadioButton) dialog.findViewById(R.id.goFirstNoRadioButton);
	    final Spinner skillLevelSpinner = (Spinner) dialog.findViewById(R.id.skillLevelSpinner);

	    // Extract game prefs so can initialize view elements.
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    final boolean goFirst = prefs.getBoolean(GO_FIRST_KEY, true);
	    yesButton.setChecked(goFirst);
	    noButton.setChecked(!goFirst);
	    final int level = prefs.getInt(LEVEL_KEY, 1);
	    // Stored levels 1 to 4 map to spinner positions 0 to 3, and any other stored value shows
	    // position 0. For example, level 3 selects position 2. The start button applies the
	    // reverse mapping.
	    switch (level) {
	    case 2:
		skillLevelSpinner.setSelection(1);
		break;
	    case 3:
		skillLevelSpinner.setSelection(2);
		break;
	    case 4:
		skillLevelSpinner.setSelection(3);
		break;
	    default:
		skillLevelSpinner.setSelection(0);
		break;
	    }

	    yesButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
			noButton.setChecked(!yesButton.isChecked());
		    }
		});
	    noButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
			yesButton.setChecked(!noButton.isChecked());
		    }
		});

	    // Enable forced capture config buttons and return handle
	    // to yes button.
	    final RadioButton useForcedCapturesYesButton = initForcedCaptureButtons(dialog);

	    final Dialog configDialog = dialog;
	    startButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) {
			configDialog.dismiss();
			boolean goFirst = yesButton.isChecked();
			boolean useForcedCaptures = useForcedCapturesYesButton.isChecked();
			int level;
			// Position p becomes level p + 1, and any unexpected position falls back to level 1.
			switch (skillLevelSpinner.getSelectedItemPosition()) {
			case 1:
			    level = 2;
			    break;
			case 2:
			    level = 3;
			    break;
			case 3:
			    level = 4;
			    break;
			default:
			    level = 1;
			    break;
			}
			// Snapshot config info for use in next
			// round.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(GO_FIRST_KEY, goFirst);
			editor.putInt(LEVEL_KEY, level);
			editor.putBoolean(USE_FORCED_CAPTURES_KEY, useForcedCaptures);
			editor.commit();
			// Start AI game.
			startAIGame(goFirst, level, useForcedCaptures);
		    }
		});
	    cancelButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
			configDialog.dismiss();
		    }
		});
	    break;
	}
	case R.layout.human_name: {
	    dialog = new Dialog(this);
	    dialog.setContentView((colorblind)
		    ? R.layout.human_name_cb
		    : R.layout.human_name);
	    dialog.setTitle(R.string.humanNamesTitle);
	    final Button okButton = (Button) dialog.findViewById(R.id.humanNameOKButton);
	    final EditText editName1 = (EditText) dialog.findViewById(R.id.editName1);
	    final EditText editName2 = (EditText) dialog.findViewById(R.id.editName2);

	    final String defaultName1 = getResources().getString(colorblind
		    ? R.string.defaultHumanName1cb
		    : R.string.defaultHumanName1);
	    final String defaultName2 = getResources().getString(colorblind
		    ? R.string.defaultHumanName2cb
		    : R.string.defaultHumanName2);

	    // Extract game prefs so can initialize view elements.
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    editName1.setText(prefs.getString(HUMAN1_NAME_KEY, defaultName1));
	    editName2.setText(prefs.getString(HUMAN2_NAME_KEY, defaultName2));

	    // Enable forced capture config buttons and return handle
	    // to yes button.
	    final RadioButton useForcedCapturesYesButton = initForcedCaptureButtons(dialog);

	    final Dialog nameDialog = dialog;
	    okButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) {
			nameDialog.dismiss();
		    }
		});
	    // The game is started from the dismiss listener, not from the OK button. Any dismissal,
	    // including the back key, therefore starts a human game with the current entries.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
		    public void onDismiss(DialogInterface dialog) {
			// Look at text and snapshot in prefs for
			// next game.
			String name1 = editName1.getText().toString();
			// An empty name falls back to the default. A second name equal to the first is
			// replaced too, so the two players are always told apart. For example, "Ann" and "Ann"
			// become "Ann" and defaultName2.
			if (name1 == null || name1.equals("")) {
			    name1 = defaultName1;
			}
			String name2 = editName2.getText().toString();
			if (name2 == null || name2.equals("") || name2.equals(name1)) {
			    name2 = defaultName2;
			}

			boolean useForcedCaptures = useForcedCapturesYesButton.isChecked();

			// Update prefs
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(HUMAN1_NAME_KEY, name1);
			editor.putString(HUMAN2_NAME_KEY, name2);
			editor.putBoolean(USE_FORCED_CAPTURES_KEY, useForcedCaptures);
			editor.commit();

			// Start human game
			startHumanGame(name1, name2, useForcedCaptures);
		    }
		});
	    break;
	}
	}
	return dialog;
    }

    // Start a human v human game. Create dialog to solicit
    // configuration info.
    public void newHumanGame()
    {
	showDialog(R.layout.human_name);
    }

    public void newGame()
    {
	showDialog(AI_OR_HUMAN_ALERT);
    }

    private static String playerKindKey(int player)
    {
	String res = null;
	switch (player) {
	case 1:
	    res = "PLAYER1_KIND_KEY";
	    break;
	case 2:
	    res = "PLAYER2_KIND_KEY";
	    break;
	}
	return res;
    }

    // Player 1 defaults to the AI (kind 2), player 2 to a human (kind 1).
    private static int defaultKind(int player)
    {
	switch (player) {
	case 1:
	    return 2;
	case 2:
	    return 1;
	default:
	    // Any player number other than 1 or 2 throws.
	    throw new NullPointerException("Invalid playerId " + player);
	}
    }

    private IPlayer makePlayer(Bundle inState, int player)
    {
	IPlayer res = null;
	// Compute default player kind up front so we only have to
	// specify it in one place. Then pull player kind out of saved
	// state info if it is defined for game in progress.
	int kind;
	if (inState == null) {
	    kind = defaultKind(player);
	} else {
	    // A kind saved in the bundle wins. Without one, the default for that player is used.
	    kind = inState.getInt(playerKindKey(player), defaultKind(player));
	}

	switch (kind) {
	case 1:
	    // A restored human is created without a name.
	    res = new HumanPlayer(inState, null, player);
	    break;

	case 2:
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // The AI level starts from the level stored in preferences, default 1. A per-player level
	    // saved in the bundle overrides it.
	    int defLevel = settings.getInt(LEVEL_KEY, 1);
	    Bundle gameInState = Game.extractCurrentState(inState);
	    if (inState != null) {
		defLevel = inState.getInt(AIPlayer.difficultyLevelKey(player), defLevel);
	    }
	    res = new AIPlayer(gameInState, player, defLevel);
	    break;

	default:
	    // A saved kind other than 1 or 2 throws.
	    throw new NullPointerException("player " + player + " invalid kind " + kind);
	}
	return res;
    }

    // Color the button bar for the current player.
    public void onCurrentPlayer(int nowCurPlayer)
    {
	// Player 1 gets the player-1 color; any other value gets the player-2 color.
	buttonBar.setBackgroundColor(res.getColor(nowCurPlayer == 1 ?
			(colorblind ? R.color.player1_cb : R.color.player1) :
			(colorblind ? R.color.player2_cb : R.color.player2)));
    }

    public void displayAchievement(final Achievements.Achievement achievement)
    {
	this.board.displayAchievement(achievement.getTitle(getApplicationContext()),
				      achievement.getDesc(getApplicationContext()));
    }

    public boolean isBlocked()
    {
	return this.board.isBlocked();
    }
}
