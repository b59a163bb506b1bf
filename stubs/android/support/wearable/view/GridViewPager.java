// Stand-in replacement for the wearable UI support library class android.support.wearable.view.GridViewPager.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time: row 0 and the current column (0 after each new
 * adapter). A horizontal swipe (down, then up at least 32dp left or right of the down point and
 * further than it went vertically) moves one column: leftwards to the next, rightwards to the
 * previous, reported through {@link OnPageChangeListener#onPageSelected}.
 */
public class GridViewPager extends FrameLayout
{
	public interface OnPageChangeListener
	{
		void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels,
				int columnOffsetPixels);

		void onPageSelected(int row, int column);

		void onPageScrollStateChanged(int state);
	}

	private final float minSwipeDistance;
	private GridPagerAdapter adapter;
	private OnPageChangeListener pageChangeListener;
	private int column;
	/** The adapter's object for the page shown, or null when none is. */
	private Object currentItem;
	private float downX;
	private float downY;

	public GridViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		minSwipeDistance = 32 * context.getResources().getDisplayMetrics().density;
	}

	/** Shows the adapter's first page; null empties the pager. */
	public void setAdapter(GridPagerAdapter newAdapter)
	{
		destroyCurrentItem();
		adapter = newAdapter;
		column = 0;
		showCurrentItem();
	}

	public GridPagerAdapter getAdapter()
	{
		return adapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		pageChangeListener = listener;
	}

	/** The page shown: x is the column, y the row. */
	public Point getCurrentItem()
	{
		// The row is always 0 here; the real pager also pages between rows.
		return new Point(column, 0);
	}

	private void showCurrentItem()
	{
		if (adapter != null && adapter.getRowCount() > 0 && column < adapter.getColumnCount(0))
		{
			currentItem = adapter.instantiateItem(this, 0, column);
		}
	}

	private void destroyCurrentItem()
	{
		if (currentItem != null)
		{
			adapter.destroyItem(this, 0, column, currentItem);
			currentItem = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (adapter == null)
		{
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			float dx = event.getX() - downX;
			int newColumn = column + (dx < 0 ? 1 : -1);
			if (Math.abs(dx) >= minSwipeDistance && Math.abs(dx) > Math.abs(event.getY() - downY)
					&& newColumn >= 0 && newColumn < adapter.getColumnCount(0))
			{
				destroyCurrentItem();
				column = newColumn;
				showCurrentItem();
				if (pageChangeListener != null)
				{
					// Only onPageSelected is ever called here; the real pager also reports scroll
					// offsets and scroll state through the other two methods.
					pageChangeListener.onPageSelected(0, column);
				}
			}
		}
		return true;
	}
}
