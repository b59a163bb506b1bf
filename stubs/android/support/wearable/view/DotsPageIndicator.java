// Stand-in replacement for the wearable UI support library class android.support.wearable.view.DotsPageIndicator.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per column of its pager's adapter (in the current row), the pager's current
 * column in the selected colour. {@link #setPager} makes it the pager's page change listener;
 * every page change is passed on to the listener given to {@link #setOnPageChangeListener}.
 * What it shows is read from the pager when drawn, so a later or replaced adapter is followed.
 */
public class DotsPageIndicator extends View implements GridViewPager.OnPageChangeListener
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dotRadius;
	private final float dotSpacing;
	private int dotColor = 0xFF9E9E9E;
	private int dotColorSelected = 0xFFFFFFFF;

	private GridViewPager pager;
	private GridViewPager.OnPageChangeListener listener;

	private final GridViewPager.OnAdapterChangeListener adapterListener =
			new GridViewPager.OnAdapterChangeListener()
			{
				@Override
				public void onAdapterChanged(GridPagerAdapter oldAdapter, GridPagerAdapter newAdapter)
				{
					refresh();
				}

				@Override
				public void onDataSetChanged()
				{
					refresh();
				}
			};

	public DotsPageIndicator(Context context)
	{
		this(context, null);
	}

	public DotsPageIndicator(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DotsPageIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		dotRadius = 3 * density;
		dotSpacing = 12 * density;
	}

	public void setPager(GridViewPager pager)
	{
		if (this.pager != null && this.pager != pager)
		{
			this.pager.setOnPageChangeListener(null);
			this.pager.setOnAdapterChangeListener(null);
		}
		this.pager = pager;
		if (pager != null)
		{
			pager.setOnPageChangeListener(this);
			pager.setOnAdapterChangeListener(adapterListener);
		}
		refresh();
	}

	public void setOnPageChangeListener(GridViewPager.OnPageChangeListener listener)
	{
		this.listener = listener;
	}

	public void setDotColorSelected(int color)
	{
		dotColorSelected = color;
		invalidate();
	}

	public int getDotColorSelected()
	{
		return dotColorSelected;
	}

	/** Colour of the dots that are not selected. */
	public int getDotColor()
	{
		return dotColor;
	}

	/** Number of dots drawn: the pager's adapter's columns in the current row, 0 without one. */
	public int getDotCount()
	{
		if (pager == null || pager.getAdapter() == null)
		{
			return 0;
		}
		GridPagerAdapter adapter = pager.getAdapter();
		int row = pager.getCurrentItem().y;
		return row < adapter.getRowCount() ? adapter.getColumnCount(row) : 0;
	}

	/** Index of the dot drawn in the selected colour (the pager's current column). */
	public int getSelectedDot()
	{
		return pager == null ? 0 : pager.getCurrentItem().x;
	}

	private void refresh()
	{
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getDotCount();
		int width = getPaddingLeft() + getPaddingRight()
				+ (count == 0 ? 0 : Math.round((count - 1) * dotSpacing + 2 * dotRadius));
		int height = getPaddingTop() + getPaddingBottom() + Math.round(2 * dotRadius);
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int count = getDotCount();
		int selected = getSelectedDot();
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = getPaddingLeft() + (contentWidth - (count - 1) * dotSpacing) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++)
		{
			paint.setColor(i == selected ? dotColorSelected : dotColor);
			canvas.drawCircle(x + i * dotSpacing, y, dotRadius, paint);
		}
	}

	@Override
	public void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels,
			int columnOffsetPixels)
	{
		if (listener != null)
		{
			listener.onPageScrolled(row, column, rowOffset, columnOffset, rowOffsetPixels, columnOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int row, int column)
	{
		refresh();
		if (listener != null)
		{
			listener.onPageSelected(row, column);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (listener != null)
		{
			listener.onPageScrollStateChanged(state);
		}
	}
}
