/*
 * Pager adapter with one page per catalog group. Each page is the ListView that the PuzzleSelector
 * supplies for that position; it is added when instantiated and removed when destroyed. The
 * ListView doubles as the page key, so isViewFromObject compares by equality.
 */
package se.garsarel.pegs;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

final class PuzzlePagerAdapter extends PagerAdapter
{
  final PuzzleSelector selector;

  PuzzlePagerAdapter(PuzzleSelector selector)
  {
    super();
    this.selector = selector;
  }

  @Override
  public final int getCount()
  {
    return Pegs.getCatalog().getGroupCount();
  }

  @Override
  public final Object instantiateItem(View collection, int position)
  {
    ListView listView = selector.getPageView(position);

    ((ViewPager) collection).addView(listView, 0);

    return listView;
  }

  @Override
  public final void destroyItem(View collection, int position, Object view)
  {
    ((ViewPager) collection).removeView((ListView) view);
  }

  @Override
  public final boolean isViewFromObject(View view, Object object)
  {
    return view.equals(object);
  }
}
