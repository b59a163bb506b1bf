// Stand-in replacement for the wearable UI support library class android.support.wearable.view.GridViewPager.
package android.support.wearable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time: the page at the current row (0 after each new adapter)
 * and column. A horizontal swipe (down, optional moves, up at least {@link #getMinSwipeDistance()}
 * pixels left or right of the down point and further than it went vertically) moves one column:
 * leftwards to the next, rightwards to the previous. Each page change is reported through
 * {@link OnPageChangeListener#onPageSelected}; a new adapter starts at (0, 0) without that call.
 */
public class GridViewPager extends FrameLayout
{
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	public interface OnPageChangeListener
	{
		void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels,
				int columnOffsetPixels);

		void onPageSelected(int row, int column);

		void onPageScrollStateChanged(int state);
	}

	/** Told when the pager gets another adapter or its adapter's pages change (used by the dots). */
	interface OnAdapterChangeListener
	{
		void onAdapterChanged(GridPagerAdapter oldAdapter, GridPagerAdapter newAdapter);

		void onDataSetChanged();
	}

	private final DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			dataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			dataSetChanged();
		}
	};

	private final int touchSlop;
	private final int minSwipeDistance;

	private GridPagerAdapter adapter;
	private OnPageChangeListener pageChangeListener;
	private OnAdapterChangeListener adapterChangeListener;

	private int row;
	private int column;
	/** The adapter's object for the page shown, or null when none is. */
	private Object currentItem;

	private boolean tracking;
	private boolean dragging;
	private float downX;
	private float downY;

	public GridViewPager(Context context)
	{
		this(context, null);
	}

	public GridViewPager(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GridViewPager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		minSwipeDistance = Math.max(touchSlop,
				Math.round(32 * context.getResources().getDisplayMetrics().density));
	}

	/** Shows the adapter's first page; null empties the pager. */
	public void setAdapter(GridPagerAdapter newAdapter)
	{
		GridPagerAdapter oldAdapter = adapter;
		if (oldAdapter != null)
		{
			oldAdapter.unregisterDataSetObserver(observer);
			destroyCurrentItem();
		}
		adapter = newAdapter;
		row = 0;
		column = 0;
		if (newAdapter != null)
		{
			newAdapter.registerDataSetObserver(observer);
			showCurrentItem();
		}
		if (adapterChangeListener != null)
		{
			adapterChangeListener.onAdapterChanged(oldAdapter, newAdapter);
		}
	}

	public GridPagerAdapter getAdapter()
	{
		return adapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		pageChangeListener = listener;
	}

	void setOnAdapterChangeListener(OnAdapterChangeListener listener)
	{
		adapterChangeListener = listener;
	}

	/** The page shown: x is the column, y the row. */
	public Point getCurrentItem()
	{
		return new Point(column, row);
	}

	/** Shows the given page (clamped to the adapter's pages), reporting it if it changed. */
	public void setCurrentItem(int newRow, int newColumn)
	{
		if (adapter == null || adapter.getRowCount() == 0)
		{
			return;
		}
		newRow = clamp(newRow, adapter.getRowCount());
		newColumn = clamp(newColumn, adapter.getColumnCount(newRow));
		if (newRow == row && newColumn == column)
		{
			return;
		}
		destroyCurrentItem();
		row = newRow;
		column = newColumn;
		showCurrentItem();
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageSelected(row, column);
		}
	}

	/** Horizontal distance in pixels a swipe needs to change the page. */
	public int getMinSwipeDistance()
	{
		return minSwipeDistance;
	}

	private static int clamp(int value, int count)
	{
		return Math.max(0, Math.min(value, count - 1));
	}

	private void showCurrentItem()
	{
		if (currentItem == null && adapter != null && row < adapter.getRowCount()
				&& column < adapter.getColumnCount(row))
		{
			currentItem = adapter.instantiateItem(this, row, column);
		}
	}

	private void destroyCurrentItem()
	{
		if (currentItem != null)
		{
			Object item = currentItem;
			currentItem = null;
			adapter.destroyItem(this, row, column, item);
		}
	}

	private void dataSetChanged()
	{
		destroyCurrentItem();
		int oldRow = row;
		int oldColumn = column;
		int rows = adapter.getRowCount();
		row = rows == 0 ? 0 : clamp(row, rows);
		column = rows == 0 ? 0 : Math.max(0, clamp(column, adapter.getColumnCount(row)));
		showCurrentItem();
		if (adapterChangeListener != null)
		{
			adapterChangeListener.onDataSetChanged();
		}
		if ((row != oldRow || column != oldColumn) && pageChangeListener != null)
		{
			pageChangeListener.onPageSelected(row, column);
		}
	}

	private void setScrollState(int state)
	{
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	private boolean isHorizontalDrag(MotionEvent event)
	{
		float dx = Math.abs(event.getX() - downX);
		return dx > touchSlop && dx > Math.abs(event.getY() - downY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				tracking = true;
				dragging = false;
				downX = event.getX();
				downY = event.getY();
				return false;
			case MotionEvent.ACTION_MOVE:
				return tracking && isHorizontalDrag(event);
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (adapter == null || !isEnabled())
		{
			return false;
		}
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				tracking = true;
				dragging = false;
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!tracking)
				{
					return false;
				}
				if (!dragging && isHorizontalDrag(event))
				{
					dragging = true;
					if (getParent() != null)
					{
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				if (dragging && pageChangeListener != null)
				{
					int dx = Math.round(downX - event.getX());
					float offset = getWidth() > 0 ? Math.min(1f, Math.abs((float) dx) / getWidth()) : 0f;
					pageChangeListener.onPageScrolled(row, column, 0f, offset, 0, dx);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!tracking)
				{
					return false;
				}
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				tracking = false;
				if (Math.abs(dx) >= minSwipeDistance && Math.abs(dx) > Math.abs(dy))
				{
					if (!dragging)
					{
						setScrollState(SCROLL_STATE_DRAGGING);
					}
					setScrollState(SCROLL_STATE_SETTLING);
					setCurrentItem(row, dx < 0 ? column + 1 : column - 1);
					setScrollState(SCROLL_STATE_IDLE);
				} else if (dragging)
				{
					setScrollState(SCROLL_STATE_IDLE);
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragging)
				{
					setScrollState(SCROLL_STATE_IDLE);
				}
				tracking = false;
				dragging = false;
				return true;
			default:
				return tracking;
		}
	}
}
