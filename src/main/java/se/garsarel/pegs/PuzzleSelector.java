/*
 * Shows the catalog's puzzles as pages in a ViewPager, one list per group. It opens on the group
 * of the puzzle passed in and selects that puzzle's entry. getPageView builds each list on first
 * request and caches it in pageViews. Clicking an entry returns its ID as puzzle_id with RESULT_OK
 * and closes the screen; onDestroy stops the loaders of the lists that were built.
 */
package se.garsarel.pegs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class PuzzleSelector extends Activity implements
		AdapterView.OnItemClickListener {
	private ListView[] pageViews;

	/**
	 * Position must be a group index below the group count set in onCreate. The count_moves extra
	 * from Pegs is handed to setShowBest.
	 */
	final ListView getPageView(int position) {
		if (pageViews[position] == null) {
			final boolean countMoves = getIntent().getExtras().getBoolean(
					"count_moves", false);
			final PuzzleListAdapter adapter = new PuzzleListAdapter(this);
			adapter.setGroup(position);
			adapter.setShowBest(countMoves);
			final ListView view = new ListView(this);
			view.setAdapter(adapter);
			view.setOnItemClickListener(this);
			view.setTextFilterEnabled(true);
			pageViews[position] = view;
		}
		return pageViews[position];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int count = Pegs.getCatalog().getGroupCount();
		pageViews = new ListView[count];
		setContentView(R.layout.puzzle_selector);
		final ViewPager pager = (ViewPager) findViewById(R.id.ps_pager);
		pager.setAdapter(new PuzzlePagerAdapter(this));
		final long puzzleId = getIntent().getExtras().getLong("puzzle_id", 0);
		final Puzzle puzzle = Pegs.getCatalog().findPuzzle(puzzleId);
		final int group = puzzle.getGroup();
		pager.setCurrentItem(group);
		final BankIndicator indicator = (BankIndicator) findViewById(R.id.ps_indicator);
		indicator.setViewPager(pager);
		final ListView view = getPageView(group);
		// Selects the puzzle by its number within its group.
		view.setSelection(puzzle.getNumber());
	}

	@Override
	protected void onDestroy() {
		for (int i = 0; i < Pegs.getCatalog().getGroupCount(); ++i) {
			if (pageViews[i] != null) {
				final PuzzleListAdapter adapter = (PuzzleListAdapter) pageViews[i]
						.getAdapter();
				adapter.stopLoader();
			}
		}
		super.onDestroy();
	}

    /**
     * The item's row ID is returned as the puzzle ID, which Pegs turns into a new game.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
	final Intent intent = new Intent();
	intent.putExtra("puzzle_id", id);
	setResult(RESULT_OK, intent);
	finish();
    }
}
