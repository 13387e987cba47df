/*
 * Supplies the pages of a tabbed pager: each position builds a fresh page object, stores it in a
 * shared static field and returns its root layout to the pager. The first build reads the "log"
 * preference, swaps the titles array for a string resource and notifies the pager, so getCount
 * follows the new array. When a scrollable page is destroyed its vertical offset is saved, and the
 * next build of that position posts a scroll back to it. Titles, context, tabPosition and the page
 * fields are static, so every adapter instance shares them.
 */
package de.zalnoria.internetcom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPagerAdapter;

import de.zalnoria.gui.BounceScrollView;
import de.zalnoria.gui.GeneralView;
import de.zalnoria.gui.LogView;
import de.zalnoria.gui.ProView;
import de.zalnoria.gui.ScreenOffView;
import de.zalnoria.gui.ScreenOnView;
import de.zalnoria.gui.SummaryView;

public class ViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {
	/**
	 * The last scrollable page built; it is also returned for any position above 5.
	 */
	static BounceScrollView currentLayout;
	private static Context context;
	
	/**
	 * The initial length of this array sets the size of scrollPosition, even after the array is
	 * replaced.
	 */
	public static String[] titles = new String[] { "Summary", "General",
			"Screen On", "Screen Off", "Pro", "Log" };
	/**
	 * Static, so the preferences are read once per process, not once per adapter.
	 */
	static boolean firstTime = true;
	/**
	 * The last position instantiated, which need not be the visible tab, since the pager also
	 * builds neighbouring pages.
	 */
	public static int tabPosition = 0;
	private static SharedPreferences mPrefs;

	public static SummaryView summaryView;
	public static GeneralView generalView;
	public static ScreenOnView screenOnView;
	public static ScreenOffView screenOffView;
	public static ProView proView;
	public static LogView logView;

	/**
	 * Holds saved scroll offsets indexed by page position, with one slot for each initial title
	 * plus one spare.
	 */
	private int[] scrollPosition = new int[titles.length+1];

	public ViewPagerAdapter(Context context) {

		ViewPagerAdapter.context = context;
		
		// The inclusive bound fills every slot, including the spare one.
		for (int x=0;x<=titles.length;x++)
			scrollPosition[x]=0;
	}

	@Override
	public String getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object instantiateItem(View pager, final int position) {
		if (firstTime){
			// MODE_MULTI_PROCESS makes the platform reload the file if another process has changed
			// it since it was last read.
			mPrefs = context.getSharedPreferences("InternetTimer",Context.MODE_MULTI_PROCESS);
			firstTime = false;			
			Resources res = context.getResources();
			boolean enabled = mPrefs.getBoolean("log", false);			
			// When "log" is off or unset, the tab names without the log tab are used.
			if (!enabled)
				titles = res.getStringArray(R.array.TabNamesNoLog);
			else
				titles = res.getStringArray(R.array.TabNames);			
			// Tells the pager to read getCount again, because the titles array behind it has just
			// changed.
			notifyDataSetChanged();
		}
		
		tabPosition = position;


		if (position == 0) {
			
			// The summary page is not kept in currentLayout and gets no scroll restore.
			summaryView = new SummaryView(context, pager);
			return summaryView.initLayout();
		}

		else if (position == 1) {
			generalView = new GeneralView(context, pager);
			currentLayout = generalView.initLayout();
			// Offsets of 0 or 1 are not restored. The scroll is posted so it runs after the new
			// page has been laid out; scrolling during instantiation would have no content height
			// to scroll into. It keeps this page and position, as neighbours are built in the
			// same pass.
			if (scrollPosition[position]>1){
				final BounceScrollView page = currentLayout;
	            currentLayout.post(new Runnable() {
	                @Override
	                public void run() {
	                	page.scrollTo(0, scrollPosition[position]);
	                }
	            });
			}
			return currentLayout;
		} 
		else if (position == 2) {
			screenOnView = new ScreenOnView(context, pager);
			currentLayout = screenOnView.initLayout();
			if (scrollPosition[position]>1){
				final BounceScrollView page = currentLayout;
	            currentLayout.post(new Runnable() {
	                @Override
	                public void run() {
	                	page.scrollTo(0, scrollPosition[position]);
	                }
	            });
			}
			return currentLayout;
		} 
		else if (position == 3) {
			screenOffView = new ScreenOffView(context, pager);
			currentLayout = screenOffView.initLayout();
			if (scrollPosition[position]>1){
				final BounceScrollView page = currentLayout;
	            currentLayout.post(new Runnable() {
	                @Override
	                public void run() {
	                	page.scrollTo(0, scrollPosition[position]);
	                }
	            });
			}
			return currentLayout;
		} 
		else if (position == 4) {
			proView = new ProView(context, pager);
			currentLayout = proView.initLayout();
			if (scrollPosition[position]>1){
				final BounceScrollView page = currentLayout;
	            currentLayout.post(new Runnable() {
	                @Override
	                public void run() {
	                	page.scrollTo(0, scrollPosition[position]);
	                }
	            });
			}
			return currentLayout;
		} else if (position == 5) {
			// The log page is a LinearLayout (see destroyItem), so no scroll offset is tracked for
			// it.
			logView = new LogView(context, pager);
			return logView.initLayout();
		}
		
		// Reached only for positions above 5.
		return currentLayout;
	}

	@Override
	public void destroyItem(View pager, final int position,  Object view) {
		
		// Position 5 holds the LinearLayout log page. Every other position is cast to
		// BounceScrollView, so a new page type there must be one.
		if (position == 5){
			LinearLayout temp = (LinearLayout) view;
			((ViewPager) pager).removeView(temp);			

		}
		else{
			BounceScrollView temp = (BounceScrollView) view;
			// Example: the General page is scrolled to 340 and then destroyed, so
			// scrollPosition[1] becomes 340 and its next build posts scrollTo(0, 340).
			scrollPosition[position] = temp.getScrollY();
			((ViewPager) pager).removeView(temp);
		}			

	}

	@Override
	public void finishUpdate(View view) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so plain equality
		// matches it.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable p, ClassLoader c) {
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so scroll offsets last only as long as this adapter instance.
		return null;
	}

	@Override
	public void startUpdate(View view) {
	}
}
