// Stand-in replacement for the wearable UI support library class android.support.wearable.view.GridPagerAdapter.
package android.support.wearable.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link GridViewPager}: rows of columns. The pager keeps only its current
 * page instantiated: it calls {@link #instantiateItem} for the page it shows and
 * {@link #destroyItem} when it leaves it.
 */
public abstract class GridPagerAdapter
{
	private final DataSetObservable observable = new DataSetObservable();

	public abstract int getRowCount();

	public abstract int getColumnCount(int row);

	/** Adds the page's view to the container and returns an object standing for the page. */
	public abstract Object instantiateItem(ViewGroup container, int row, int column);

	/** Removes the page made by {@link #instantiateItem} from the container. */
	public abstract void destroyItem(ViewGroup container, int row, int column, Object object);

	public abstract boolean isViewFromObject(View view, Object object);

	/** Tells the pager showing this adapter that the pages changed; call on the main thread. */
	public void notifyDataSetChanged()
	{
		observable.notifyChanged();
	}

	public void registerDataSetObserver(DataSetObserver observer)
	{
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		observable.unregisterObserver(observer);
	}
}
