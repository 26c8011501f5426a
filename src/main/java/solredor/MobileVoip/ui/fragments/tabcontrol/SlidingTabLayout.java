/*
 * Draws a row of equal-width text tabs, one per page of a ViewPager's adapter, inside a horizontal
 * scroll view, and keeps the highlighted tab in step with the pager's current page. setViewPager
 * needs a pager that already has its adapter: it detaches the inner listener from any earlier
 * pager, clears the strip and builds it again. Page events go from the pager into pagerListener,
 * which marks the matching tab selected and then passes the event on to the outside listener. A
 * tap goes the other way, through setCurrentItem, and comes back into that same path.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.VoipJumper.R;

/**
 * Tab strip above the ViewPager of the TabControlFragment: one tab per page, titled with the
 * adapter's page title. A tap selects the page, and the pager's page events are handed on to the
 * listener given with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of the scroll view; tabs are added to it in page order, so a child's index
     * equals its page position, which selectTab relies on.
     */
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Registered on the pager in place of the outside listener, so the strip follows page changes
     * even when no outside listener is set; each call checks for null because that listener can be
     * unset or replaced at any time.
     */
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The highlight changes before the outside listener runs, so that listener already
            // sees the strip matching the new page.
            selectTab(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width so the weighted tabs share the whole
        // width when their texts fit.
        setFillViewport(true);

        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter. Called again after pages were added or
     * removed.
     */
    public void setViewPager(ViewPager pager) {
        // Taking the listener off the previous pager stops that pager's events from moving this
        // strip; passing the same pager again removes the listener and adds it back, so it is
        // never registered twice.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        // The old tabs go even when pager is null, which leaves an empty strip.
        tabStrip.removeAllViews();

        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pagerListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The adapter must be set by now, or getCount below throws.
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels for this screen's density, e.g. 24 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setAllCaps(true);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setTextColor(ContextCompat.getColor(getContext(), R.color.TabText));
            tabView.setBackgroundResource(R.drawable.sliding_tab_background);

            // A final copy of the index, so each click listener keeps its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing the page fires onPageSelected on pagerListener, which moves the
                    // highlight; the click itself changes no state.
                    viewPager.setCurrentItem(position);
                }
            });

            // Width 0 with weight 1 gives every tab an equal share: three tabs on a 720 px strip
            // get 240 px each.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }

        // The pager fires no selection event for the page it already shows, so the current page's
        // tab is marked here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // At most one tab ends up selected; a position outside the strip leaves every tab
            // unselected.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }
}
