/*
 * Main game screen. It holds the current GameState and one earlier game that undo can return to,
 * and drives them from board touches, the undo and redo buttons, the seek bar and the options
 * menu. Each change goes through the game and then through refreshViews, which redraws the board
 * and updates the score, timer, seek bar and buttons. On pause both games are written to shared
 * preferences as strings, and onCreate parses them back. The static catalog is set in onCreate and
 * read elsewhere through getCatalog.
 */
package se.garsarel.pegs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

/**
 * This activity controls the entire game, including the Peg Game itself, and a
 * navigation bar for stepping forward and back between moves.
 * 
 */
public class Pegs extends Activity implements MoveRules {
    /**
     * Static so that GameState and PuzzleSelector can reach it without a reference to the
     * activity; it is replaced on each onCreate.
     */
    private static PuzzleDatabase catalog;
    private SharedPreferences prefs;
    /**
     * refreshTimer posts clockTick on this handler and removes any pending tick first.
     */
    private final Handler handler = new Handler();
    private final Runnable clockTick = new UpdateRunnable(this);
    /** Pool holding all game sounds */
    private SoundPool soundPool;
    /**
     * Maps the sound numbers 0 to 5 used by playSound to the IDs the pool returns.
     */
    private int[] soundIds;
    private Vibrator vibrator;
    private GameView gameView;
    private TextView scoreView;
    private TextView timeView;
    private SeekBar navigator;
    private View undoButton;
    private View redoButton;
    /** Current state of play */
    GameState game;
    /**
     * Earlier game that undo restores once the current game is back at move 0. loadGame sets it; a
     * new move or a restore clears it.
     */
    private GameState savedGame;
    /** Unique ID of installation */
    private String uuid;

    private void loadSound(int soundId, int resourceId) {
        soundIds[soundId] = soundPool.load(this, resourceId, 1);
    }

    public static PuzzleDatabase getCatalog() {
        return catalog;
    }

    /**
     * Plays at full volume, with no loop and at normal rate, unless the sound preference (on by
     * default) is off.
     */
    private void playSound(int soundId) {
        if (prefs.getBoolean("sound", true)) {
            soundPool.play(soundIds[soundId], 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    private boolean isCountMovesEnabled() {
        return prefs.getBoolean("count_moves", false);
    }

    /**
     * The hint is the move redo would play, or null when there is none. The seek bar maximum is
     * the starting peg count minus one, since each move removes one peg: with 11 pegs left after 3
     * moves it is 13. Undo stays enabled at move 0 while an earlier game is kept.
     */
    private void refreshViews() {
        gameView.setHint(game.getMove(game.getMovesMade()));
        gameView.refreshCells();
        refreshTimer();
        scoreView.setText(TextFormat.formatMoves(game.getScore(),
                game.getBonus(), isCountMovesEnabled()));
        navigator.setMax(game.countPegs() + game.getMovesMade() - 1);
        navigator.setProgress(game.getMovesMade());
        navigator.setSecondaryProgress(game.getTotalMoves());
        undoButton.setEnabled(game.getMovesMade() > 0 || savedGame != null);
        redoButton.setEnabled(game.getMovesMade() < game.getTotalMoves());
    }

    @Override
    public final void moveRefused() {
        if (vibrator != null && prefs.getBoolean("vibrator", true)) {
            vibrator.vibrate(20);
        }
    }

    /**
     * Clamps the target to the range 0 to the total moves, so -5 gives 0 and 20 gives 8 when 8
     * moves are recorded. The sound depends on direction, and none plays when the position is
     * unchanged, but the views refresh anyway.
     */
    public final void setPosition(int position) {
        position = Math.min(Math.max(position, 0), game.getTotalMoves());
        if (game.getMovesMade() > position) {
            playSound(1);
            game.seekTo(position);
        } else if (game.getMovesMade() < position) {
            playSound(2);
            game.seekTo(position);
        }
        refreshViews();
    }

    /**
     * A game of a different puzzle, or one with any recorded move, is kept for undo; an untouched
     * game of the same puzzle is simply replaced.
     */
    public final void loadGame(GameState newGame) {
        playSound(3);
        if (game == null
                || game.getPuzzle() != newGame.getPuzzle()
                || game.getTotalMoves() > 0) {
            // Keep the game being left so that undo can restore it
            game.stopTimer();
            savedGame = game;
        }
        game = newGame;
        gameView.setBoard(game);
        refreshViews();
    }

    /**
     * A positive count is refused unless multi_move (on by default) is set. A move equal to the
     * next recorded one is replayed as a redo, so the rest of the history stays. Any other legal
     * move is added, which drops the redoable moves and also clears the kept earlier game.
     */
    @Override
    public final boolean tryMove(Triple move, int count) {
        boolean canMove = false;
        if (prefs.getBoolean("multi_move", true) || count <= 0) {
            canMove = true;
            if (game.isNextMove(move)) {
                redo();
            } else if (game.isValidMove(move)) {
                playSound(0);
                game.addMove(move);
                if (game.isGameOver()) {
                    int score = game.getScore();
                    if (score == 1) {
                        playSound(4);
                    } else {
                        playSound(5);
                    }
                    gameView.showMessage(score);
                }
                savedGame = null;
                refreshViews();
            } else {
                canMove = false;
            }
        }
        return canMove;
    }

    /**
     * Only the last move made can be taken back, and only while move_back is on.
     */
    @Override
    public final boolean tryMoveBack(Triple move, int count) {
        boolean canMove = false;
        if ((prefs.getBoolean("multi_move", true) || count <= 0)
                && prefs.getBoolean("move_back", true)) {
            if (game.isLastMove(move)) {
                undo();
                canMove = true;
            }
        }
        return canMove;
    }

    /**
     * Fractions of a second are shown only once the game is no longer playing. The next tick lands
     * on the next whole second: at 2340 ms it is posted 660 ms later. Removing callbacks first
     * keeps a single tick pending.
     */
    public final void refreshTimer() {
        long elapsedTime = game.getElapsedTime();
        timeView.setText(TextFormat.formatTime(elapsedTime, !game.isPlaying()
                && elapsedTime > 0));
        handler.removeCallbacks(clockTick);
        if (game.getTimer().isRunning()) {
            handler.postDelayed(clockTick, 1000 - elapsedTime % 1000);
        }
    }

    /**
     * Needs savedGame to be set. The timer, stopped when this game was left, restarts if the game
     * can still be played.
     */
    public final void restoreSavedGame() {
        playSound(1);
        game = savedGame;
        game.updateTimerState();
        savedGame = null;
        gameView.setBoard(game);
        refreshViews();
    }

    /**
     * At move 0, undo goes back to the kept earlier game instead.
     */
    public final void undo() {
        playSound(1);
        if (game.getMovesMade() > 0) {
            game.undoMove();
        } else {
            restoreSavedGame();
        }
        refreshViews();
    }

    public final void redo() {
        playSound(2);
        // redoMove throws when no recorded move lies ahead; the redo button is enabled only when
        // one does.
        game.redoMove();
        refreshViews();
    }

    public final void openPuzzleSelector() {
        /* Open Puzzle Selector */
        Intent intent = new Intent(this, PuzzleSelector.class);
        // PuzzleSelector reads both extras, and request code 0 routes its answer back to
        // onActivityResult.
        intent.putExtra("puzzle_id", game.getPuzzle().getId());
        intent.putExtra("count_moves", isCountMovesEnabled());
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the puzzle selector's answer is handled here; the preferences screen uses request
        // code 1.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                loadGame(new GameState(extras.getLong("puzzle_id")));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Initialize Sound Pool */
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[6];
        /* Load sounds */
        loadSound(0, R.raw.sound_move);
        loadSound(1, R.raw.sound_undo);
        loadSound(2, R.raw.sound_redo);
        loadSound(3, R.raw.sound_new_game);
        loadSound(4, R.raw.sound_success);
        loadSound(5, R.raw.sound_failure);

        /* Use media volume by default */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Initialize Vibrator Service */
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        /* Connect to the puzzle database */
        catalog = new PatternTable(this);

        /* Fetch application preferences */
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.main);

        gameView = (GameView) findViewById(R.id.game_view);
        navigator = (SeekBar) findViewById(R.id.game_navigator);
        scoreView = (TextView) findViewById(R.id.score_view);
        timeView = (TextView) findViewById(R.id.time_view);
        undoButton = findViewById(R.id.button_undo);
        redoButton = findViewById(R.id.button_redo);
        final View newGameButton = findViewById(R.id.button_new_game);
        final View selectPuzzleButton = findViewById(R.id.button_select_puzzle);

        gameView.setRules(this);
        navigator.setOnSeekBarChangeListener(new ProgressListener(this));
        undoButton.setOnClickListener(new UndoListener(this));
        redoButton.setOnClickListener(new RedoListener(this));
        newGameButton.setOnClickListener(new NewGameListener(this));
        selectPuzzleButton.setOnClickListener(new SelectPuzzleListener(this));

        // The installation ID is created once and committed, so later starts reuse it.
        uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", uuid);
            editor.commit();
        }

        // The catalog and preferences set above must be ready here, because parsing and the
        // fallback constructor look the puzzle up through getCatalog. A missing or unreadable
        // state gives null, and a fixed puzzle is started instead.
        game = GameState.parse(prefs.getString("state", null));
        if (game == null) {
            game = new GameState(3425986714613347076L);
        }

        savedGame = GameState.parse(prefs.getString("pstate", null));
        gameView.setBoard(game);
        refreshViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Each onCreate loads a new pool, so this one's sounds are freed here.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            openPuzzleSelector();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_item_random_puzzle:
            loadGame(new GameState(catalog.randomPuzzle()));
            break;
        // Which best game is shown depends on the count-moves setting. A recorded game loads at
        // move 0 with all of its moves redoable.
        case R.id.menu_item_show_best: {
            GameRecord best = game.getPuzzle().getStatistics()
                    .getGame(isCountMovesEnabled());
            if (best != null) {
                loadGame(new GameState(best));
            } else {
                Toast.makeText(this, "No best game available!",
                        Toast.LENGTH_LONG).show();
            }
        }
            break;
        case R.id.menu_item_show_solution: {
            GameRecord solution = game.getPuzzle().getSolution();
            if (solution != null) {
                loadGame(new GameState(solution));
            } else {
                Toast.makeText(this, "No solution available!",
                        Toast.LENGTH_LONG).show();
            }
        }
            break;
        case R.id.menu_item_preferences:
            startActivityForResult(new Intent(this, Preferences.class), 1);
            break;
        case R.id.menu_item_about:
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.about_title))
                    .setIcon(R.drawable.ic_dialog_about)
                    .setMessage(getText(R.string.about_message))
                    .setPositiveButton(getString(R.string.about_ok),
                            new NoOpDialogListener(this)).show();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // The timer is stopped first so that the saved elapsed time is final.
        game.stopTimer();
        SharedPreferences.Editor editor = prefs.edit();
        if (game != null) {
            editor.putString("state", game.serialize());
        }
        if (savedGame != null) {
            editor.putString("pstate", savedGame.serialize());
        } else {
            // A new move cleared it, so it must not come back on the next start.
            editor.remove("pstate");
        }
        editor.commit();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the two items follow the current puzzle.
        boolean hasBest = game.getPuzzle().getStatistics()
                .getGame(isCountMovesEnabled()) != null;
        boolean hasSolution = game.getPuzzle().hasSolution();
        menu.findItem(R.id.menu_item_show_best).setEnabled(hasBest);
        menu.findItem(R.id.menu_item_show_solution).setEnabled(hasSolution);
        return true;
    }

    @Override
    protected void onResume() {
        // Restarts the timer stopped in onPause if the game can still be played.
        game.updateTimerState();
        refreshViews();
        super.onResume();
    }
}
