// Stand-in replacement for the wearable UI support library class android.support.wearable.view.GridPagerAdapter.
package android.support.wearable.view;

import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link GridViewPager}: rows of columns. The pager keeps only its current
 * page instantiated: it calls {@link #instantiateItem} for the page it shows and
 * {@link #destroyItem} when it leaves it.
 */
public abstract class GridPagerAdapter
{
	public abstract int getRowCount();

	public abstract int getColumnCount(int row);

	/** Adds the page's view to the container and returns an object standing for the page. */
	public abstract Object instantiateItem(ViewGroup container, int row, int column);

	/** Removes the page made by {@link #instantiateItem} from the container. */
	public abstract void destroyItem(ViewGroup container, int row, int column, Object object);
}
