// Stand-in replacement for the wearable UI support library class android.support.wearable.view.DotsPageIndicator.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per column of its pager's adapter, the pager's current column in the selected
 * colour. {@link #setPager} makes it the pager's page change listener; every page change is passed
 * on to the listener given to {@link #setOnPageChangeListener}. What it shows is read from the
 * pager when drawn, so a later or replaced adapter is followed.
 */
public class DotsPageIndicator extends View implements GridViewPager.OnPageChangeListener
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dotRadius;
	private int dotColorSelected = 0xFFFFFFFF;
	private GridViewPager pager;
	private GridViewPager.OnPageChangeListener listener;

	public DotsPageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The radius is fixed at 3dp, the spacing at four radii and the unselected colour at grey,
		// and no XML attributes are read; the real indicator takes dot size, spacing and colours
		// from its attributes.
		dotRadius = 3 * context.getResources().getDisplayMetrics().density;
	}

	public void setPager(GridViewPager pager)
	{
		this.pager = pager;
		pager.setOnPageChangeListener(this);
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

	/** Number of dots drawn: the pager's adapter's columns, 0 without one. */
	public int getDotCount()
	{
		GridPagerAdapter adapter = pager == null ? null : pager.getAdapter();
		return adapter == null || adapter.getRowCount() == 0 ? 0 : adapter.getColumnCount(0);
	}

	/** Index of the dot drawn in the selected colour (the pager's current column). */
	public int getSelectedDot()
	{
		return pager == null ? 0 : pager.getCurrentItem().x;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int count = getDotCount();
		float spacing = 4 * dotRadius;
		float x = (getWidth() - (count - 1) * spacing) / 2;
		for (int i = 0; i < count; i++)
		{
			paint.setColor(i == getSelectedDot() ? dotColorSelected : 0xFF9E9E9E);
			canvas.drawCircle(x + i * spacing, getHeight() / 2f, dotRadius, paint);
		}
	}

	@Override
	public void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels,
			int columnOffsetPixels)
	{
		listener.onPageScrolled(row, column, rowOffset, columnOffset, rowOffsetPixels, columnOffsetPixels);
	}

	@Override
	public void onPageSelected(int row, int column)
	{
		invalidate();
		listener.onPageSelected(row, column);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		listener.onPageScrollStateChanged(state);
	}
}
