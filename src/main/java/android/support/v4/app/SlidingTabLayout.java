/*
 * A horizontally scrolling tab row bound to a ViewPager. setViewPager inflates one tab per page
 * from the layouts given to setCustomTabView, makes each tab's click change the page, and listens
 * for page changes to mark the selected tab. The inner TabStrip holds the tabs and draws a bar
 * under the child at mSelected; selectTab updates both the children's selected state and that
 * index. setCustomTabView and setDistributeEvenly must be called before setViewPager, which reads
 * their fields while building.
 */
package android.support.v4.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a ViewPager: one custom layout per page, a line under the selected tab, and a
 * count shown in each tab's text view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private final TabStrip mTabStrip;
	private boolean mDistributeEvenly;
	private int[] mTabLayouts;
	private int mTextId, mImageId;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport lets the strip stretch to the full width when the tabs are narrower than
		// the view, which evenly distributed tabs need.
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	/** tabLayouts holds one layout per page; textId and imageId are views inside each of them. */
	public void setCustomTabView(int[] tabLayouts, int textId, int imageId) {
		mTabLayouts = tabLayouts;
		mTextId = textId;
		mImageId = imageId;
	}

	public void setSelectedIndicatorColors(int... colors) {
		// Only the first colour is read; invalidating the strip makes the bar repaint in it.
		mTabStrip.mPaint.setColor(colors[0]);
		mTabStrip.invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		// Earlier tabs are dropped, so calling this again rebuilds the row for the new pager.
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			// mTabLayouts needs an entry for every page. Inflating with the strip as parent gives
			// the tab LinearLayout params, which the cast below relies on.
			View tab = inflater.inflate(mTabLayouts[i], mTabStrip, false);
			if (mDistributeEvenly) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
				// Width 0 with weight 1 shares the strip's width equally among the tabs.
				lp.width = 0;
				lp.weight = 1;
			}
			// A final copy of i is captured because the click listener runs after the loop has
			// moved on.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			tab.findViewById(mImageId).setContentDescription(viewPager.getAdapter().getPageTitle(i));
			mTabStrip.addView(tab);
		}
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				if (mListener != null) mListener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mListener != null) mListener.onPageScrollStateChanged(state);
			}
		});
		selectTab(viewPager.getCurrentItem());
	}

	/** Shows count in the tab's text view, or hides that view when count is 0. */
	public void setTabText(int position, int count) {
		TextView tv = (TextView) mTabStrip.getChildAt(position).findViewById(mTextId);
		tv.setText(String.valueOf(count));
		tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			mTabStrip.getChildAt(i).setSelected(i == position);
		}
		mTabStrip.mSelected = position;
		mTabStrip.invalidate();
	}

	private static class TabStrip extends LinearLayout {
		final Paint mPaint = new Paint();
		int mSelected;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// getChildAt returns null when mSelected is outside the children, as before any tab
			// exists, so nothing is drawn then.
			View tab = getChildAt(mSelected);
			if (tab != null) {
				int h = getHeight();
				// Draws a 6-pixel bar along the bottom edge: with a height of 48 it spans y 42 to
				// 48, between the tab's left and right edges.
				canvas.drawRect(tab.getLeft(), h - 6, tab.getRight(), h, mPaint);
			}
		}
	}
}
