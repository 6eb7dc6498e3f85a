/*
 * List adapter for the puzzles of one group, optionally narrowed by a name filter; each row shows
 * the board, level, name and recorded statistics. Statistics load off the UI thread. getView
 * queues rows whose puzzle has none loaded, and StatsLoaderThread loads them. It then messages
 * RefreshHandler, whose notifyDataSetChanged reruns getView with the data. The loader thread runs
 * until stopLoader interrupts it.
 */
package se.garsarel.pegs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public final class PuzzleListAdapter extends BaseAdapter implements Filterable
{
  private int currentGroup;

  /**
   * Substring that puzzle names must contain; null keeps every puzzle of the group. Set by
   * SearchFilter.
   */
  CharSequence filterText;

  /**
   * When true, rows show the best game ranked with the bonus flag instead of the plain best game.
   */
  private boolean countMoves;

  /**
   * Bound to the constructing thread's looper, so the loader's messages run notifyDataSetChanged
   * there.
   */
  final Handler uiHandler;

  LinkedBlockingQueue<ViewHolder> loadQueue;

  private Thread loaderThread;

  private ArrayList<Puzzle> puzzles;

  private LayoutInflater inflater;

  private Drawable checkmark, hasSolution;

  private String levelText, playedDateText, played0Text, played1Text, playedNText;

  private SimpleDateFormat dateFormat;

  public PuzzleListAdapter(Context context)
  {
    super();

    currentGroup = 0;
    filterText = null;
    countMoves = false;
    // The handler and queue exist before the loader thread starts, because the thread reads both.
    uiHandler = new RefreshHandler(this);
    loadQueue = new LinkedBlockingQueue<ViewHolder>();
    loaderThread = new StatsLoaderThread(this);
    puzzles = new ArrayList<Puzzle>();

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    Resources res = context.getResources();
    checkmark = res.getDrawable(R.drawable.checkmark);
    hasSolution = res.getDrawable(R.drawable.has_solution);
    played0Text = res.getString(R.string.played_0_times);
    played1Text = res.getString(R.string.played_1_times);
    playedNText = res.getString(R.string.played_n_times);
    playedDateText = res.getString(R.string.played_date);
    levelText = res.getString(R.string.level_n);
    dateFormat = new SimpleDateFormat();

    loaderThread.setPriority(Thread.MIN_PRIORITY);
    loaderThread.start();

    refreshList();
  }

  /**
   * Builds names such as A001: group 0 is letter A and numbers are shown 1-based, padded to three
   * digits; e.g. group 2, number 41 gives C042.
   */
  private static String formatName(int group, int number)
  {
    int letter = 'A' + group;
    return String.format("%c%03d", letter, number + 1);
  }

  private Puzzle getPuzzleAt(int position)
  {
    return puzzles.get(position);
  }

  /**
   * Rebuilds the list from the catalog for the current group, keeping entries whose formatted name
   * contains the filter text, then notifies the view.
   */
  final void refreshList()
  {
    puzzles.clear();
    for (int i = 0; i < Pegs.getCatalog().getPuzzleCount(currentGroup); ++i)
    {
      boolean add = true;
      if (filterText != null)
        add = formatName(currentGroup, i).contains(filterText);
      if (add)
        puzzles.add(Pegs.getCatalog().getPuzzle(currentGroup, i));
    }
    notifyDataSetChanged();
  }

  public final void stopLoader()
  {
    loaderThread.interrupt();
  }

  public final void setGroup(int group)
  {
    currentGroup = group;
    refreshList();
  }

  /**
   * Only redraws; getView reads countMoves to choose which best game to show.
   */
  public final void setShowBest(boolean showBest)
  {
    countMoves = showBest;
    notifyDataSetChanged();
  }

  @Override
  public final int getCount()
  {
    return puzzles.size();
  }

  @Override
  public final Filter getFilter()
  {
    return new SearchFilter(this);
  }

  @Override
  public final Object getItem(int position)
  {
    return getPuzzleAt(position);
  }

  /**
   * The puzzle id stays with its puzzle across filtering, which backs hasStableIds.
   */
  @Override
  public final long getItemId(int position)
  {
    return getPuzzleAt(position).getId();
  }

  @Override
  public final View getView(int position, View view, ViewGroup parent)
  {
    ViewHolder holder;

    // New rows inflate the layout and look up their views once; recycled rows get their ViewHolder
    // back from the tag.
    if (view == null)
    {
      view = inflater.inflate(R.layout.puzzle_selector_item, parent, false);
      holder = new ViewHolder();
      holder.board = (BoardView) view.findViewById(R.id.psi_board);
      holder.infoText = (TextView) view.findViewById(R.id.psi_info);
      holder.idText = (TextView) view.findViewById(R.id.psi_id);
      holder.bestScoreText = (TextView) view.findViewById(R.id.psi_bestScore);
      holder.bestTimeText = (TextView) view.findViewById(R.id.psi_bestTime);
      holder.info2Text = (TextView) view.findViewById(R.id.psi_info2);

      view.setTag(holder);
    }
    else
      holder = (ViewHolder) view.getTag();

    // check whether we're dealing with a new puzzle entry
    Puzzle puzzle = getPuzzleAt(position);
    // Board, level, solution icon and name are set only when the row shows a different puzzle, so
    // redraws after statistics arrive skip them.
    if (puzzle != holder.puzzle)
    {
      holder.puzzle = puzzle;
      holder.board.setBoard(puzzle);
      holder.infoText.setText(String.format(levelText, puzzle.getLevel()));
      holder.infoText.setCompoundDrawablesWithIntrinsicBounds(puzzle.hasSolution() ? hasSolution : null, null, null, null);
      holder.idText.setText(formatName(puzzle.getGroup(), puzzle.getNumber()));
    }

    // These start empty, so a recycled row does not keep its previous puzzle's text while the new
    // puzzle's statistics are unloaded.
    CharSequence bestScoreText = "", bestTimeText = "";
    String info2 = "";
    Drawable marker = null;

    if (holder.puzzle.hasStatistics())
    {
      PuzzleStatistics stats = holder.puzzle.getStatistics();
      GameRecord bestGame = stats.getGame(countMoves);

      if (bestGame != null)
      {
        bestScoreText = TextFormat.formatMoves(bestGame.getScore(), bestGame.getBonusScore(), countMoves);
        // Score 1 marks a solved game: the first character of the formatted score is dropped, and
        // the checkmark drawable is shown beside the text.
        if (bestGame.getScore() == 1)
        {
          marker = checkmark;
          bestScoreText = bestScoreText.subSequence(1, bestScoreText.length());
        }

        bestTimeText = TextFormat.formatTime(bestGame.getTime(), true);
      }

      int tries = stats.getTries();

      // The tries count picks the played-0, played-1 or played-N string; the N form is formatted
      // with the count.
      if (tries == 0)
        info2 = played0Text;
      else if (tries == 1)
        info2 = played1Text;
      else
        info2 = String.format(playedNText, tries);

      GameRecord lastGame = stats.getLastGame();
      // The last-played date goes on two more lines, using the default locale's date format.
      if (lastGame != null)
        info2 += "\n" + playedDateText + "\n" + dateFormat.format(new Date(lastGame.getDate()));
    }

    holder.bestScoreText.setCompoundDrawablesWithIntrinsicBounds(marker, null, null, null);
    holder.bestScoreText.setText(bestScoreText);

    holder.bestTimeText.setText(bestTimeText);

    holder.info2Text.setText(info2);

    // The holder is queued rather than the puzzle, so the loader reads holder.puzzle when it
    // dequeues and a recycled row gets statistics for the puzzle it now shows. Entries whose
    // puzzle has statistics by then are skipped.
    if (!puzzle.hasStatistics() && !loadQueue.contains(puzzle))
      loadQueue.offer(holder);

    return view;
  }

  /**
   * Ids are puzzle ids, which do not depend on list position.
   */
  @Override
  public final boolean hasStableIds()
  {
    return true;
  }
}
