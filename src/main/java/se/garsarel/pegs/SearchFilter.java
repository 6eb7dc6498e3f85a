/*
 * Filter that does its work in publishResults on the UI thread: it stores the constraint on the
 * adapter and rebuilds the adapter's list.
 */
package se.garsarel.pegs;

import android.widget.Filter;

final class SearchFilter extends Filter
{
  final PuzzleListAdapter adapter;

  SearchFilter(PuzzleListAdapter adapter)
  {
    super();
    this.adapter = adapter;
  }

  @Override
  protected final FilterResults performFiltering(CharSequence constraint)
  {
    // the filtering itself is done in publishResults
    return null;
  }

  @Override
  protected final void publishResults(CharSequence constraint, FilterResults results)
  {
    adapter.filterText = constraint;
    adapter.refreshList();
  }
}
