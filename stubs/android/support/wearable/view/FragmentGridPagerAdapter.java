// Stand-in replacement for the wearable UI support library class android.support.wearable.view.FragmentGridPagerAdapter.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

/**
 * A {@link GridPagerAdapter} whose pages are platform fragments: the page shown is the view of the
 * fragment from {@link #getFragment}, added to the pager (by its id) and removed again when the
 * pager leaves the page. Transactions run at once.
 */
public abstract class FragmentGridPagerAdapter extends GridPagerAdapter
{
	private final FragmentManager fragmentManager;

	public FragmentGridPagerAdapter(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	public abstract Fragment getFragment(int row, int column);

	@Override
	public Object instantiateItem(ViewGroup container, int row, int column)
	{
		Fragment fragment = getFragment(row, column);
		fragmentManager.beginTransaction().add(container.getId(), fragment).commitNowAllowingStateLoss();
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int row, int column, Object object)
	{
		if (!fragmentManager.isDestroyed())
		{
			fragmentManager.beginTransaction().remove((Fragment) object).commitNowAllowingStateLoss();
		}
	}
}
