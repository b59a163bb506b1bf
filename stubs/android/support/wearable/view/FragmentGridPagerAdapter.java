// Stand-in replacement for the wearable UI support library class android.support.wearable.view.FragmentGridPagerAdapter.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link GridPagerAdapter} whose pages are platform fragments: the page shown is the view of the
 * fragment from {@link #getFragment}, added to the pager (which needs an id; one is generated if it
 * has none) and removed again when the pager leaves the page. Transactions run at once.
 */
public abstract class FragmentGridPagerAdapter extends GridPagerAdapter
{
	private final FragmentManager fragmentManager;

	public FragmentGridPagerAdapter(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	public abstract Fragment getFragment(int row, int column);

	private static String tag(int containerId, int row, int column)
	{
		return "android:switcher:" + containerId + ":" + row + ":" + column;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int row, int column)
	{
		if (container.getId() == View.NO_ID)
		{
			container.setId(View.generateViewId());
		}
		String tag = tag(container.getId(), row, column);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment stale = fragmentManager.findFragmentByTag(tag);
		if (stale != null)
		{
			transaction.remove(stale);
		}
		Fragment fragment = getFragment(row, column);
		transaction.add(container.getId(), fragment, tag);
		transaction.commitNowAllowingStateLoss();
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int row, int column, Object object)
	{
		if (fragmentManager.isDestroyed())
		{
			return;
		}
		fragmentManager.beginTransaction().remove((Fragment) object).commitNowAllowingStateLoss();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((Fragment) object).getView() == view;
	}
}
