// Stand-in replacement for the wearable UI support library class android.support.wearable.view.WatchViewStub.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates the layout named by its {@code app:rectLayout} attribute into itself (screens are
 * treated as rectangular) and then tells its listener. The layout is inflated when the listener
 * is set, or when the stub is attached to a window, whichever comes first; a listener set after
 * that is called at once.
 */
public class WatchViewStub extends FrameLayout
{
	/** Told once the stub's layout has been inflated into it. */
	public interface OnLayoutInflatedListener
	{
		void onLayoutInflated(WatchViewStub stub);
	}

	private final int rectLayout;
	private boolean inflated;
	private OnLayoutInflatedListener listener;

	public WatchViewStub(Context context)
	{
		this(context, null);
	}

	public WatchViewStub(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public WatchViewStub(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Only rectLayout is read; the real stub also reads roundLayout and inflates it on round
		// screens.
		rectLayout = readLayoutAttribute(context, attrs, "rectLayout");
	}

	/** The app's own attr, looked up by name so the stand-in needs no app R class. */
	private static int readLayoutAttribute(Context context, AttributeSet attrs, String name)
	{
		if (attrs == null)
		{
			return 0;
		}
		int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
		if (attr == 0)
		{
			return 0;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
		try
		{
			return a.getResourceId(0, 0);
		} finally
		{
			a.recycle();
		}
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener)
	{
		this.listener = listener;
		if (inflated)
		{
			if (listener != null)
			{
				listener.onLayoutInflated(this);
			}
		} else
		{
			inflate();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!inflated)
		{
			inflate();
		}
	}

	private void inflate()
	{
		if (rectLayout == 0)
		{
			throw new IllegalStateException("WatchViewStub has no app:rectLayout");
		}
		inflated = true;
		LayoutInflater.from(getContext()).inflate(rectLayout, this, true);
		if (listener != null)
		{
			listener.onLayoutInflated(this);
		}
	}
}
