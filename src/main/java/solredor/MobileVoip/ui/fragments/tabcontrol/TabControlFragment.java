/*
 * Builds the home screen's swipeable tab bar from a ViewPager and a SlidingTabLayout. Tabs are
 * Call, an optional Message tab and an optional MobileTopUp tab. The inner adapter owns an ordered
 * list of TabPage holders, each pairing a fragment with its title and type. It also tracks which
 * page is visible, toggling fragment visibility and sending analytics on each page change. Tab
 * setup happens in onViewCreated. onResume and the user-state broadcast then add or remove the
 * top-up tab as login state and permissions change. Pager, tab strip and adapter are static
 * fields, so every instance of this fragment shares them.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.container.ContainerFragment;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

public class TabControlFragment extends BaseFragment {

	private static ViewPager mPager;
	private static SlidingTabLayout mSlidingTabLayout;
	private static TabPagerAdapter mAdapter;

	public static int getLayoutIds() {
		return R.layout.fragment_tabcontrol;
	}

	/**
	 * Guarantees an arguments bundle exists, because onPause and onResume use it to carry the
	 * selected tab index and title across pause and resume.
	 */
	public TabControlFragment() {
		mTitle = "Home";
		if (getArguments() == null) {
			setArguments(new Bundle());
		}
	}

	/**
	 * Serves pages from mTabPages rather than creating fragments by position, so getItem just
	 * looks up the list. It also listens for page changes so it can hide the old page and show the
	 * new one.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		FragmentManager mFragmentManager; 
		/**
		 * Index of the page last marked visible, or -1 before any page has been selected.
		 */
		private int mVisiblePage;
		// This holds all the currently displayable views, in order from left to
		// right.
		private List<TabPage> mTabPages;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragmentManager = fm;
			
			if (mTabPages == null) {
				mTabPages = new ArrayList<TabPage>();
			} else {
				mTabPages.clear();
			}
			mVisiblePage = -1;
		}

		public List<TabPage> getItems() {
			return mTabPages;
		}

		/**
		 * Returns the index of the first page of the given type, or the list size when none
		 * matches. With Call and Message only, asking for MobileTopUp gives 2. getItem(2) then
		 * returns null, so callers skip destroyItem.
		 */
		public int getTabPosition(TabFragmentType tabType) {
			for (int i = 0; i < mTabPages.size(); i++) {
				if (mTabPages.get(i).getType() == tabType) {
					return i;
				}
			}
			return mTabPages.size();
		}

		/**
		 * Appends a page for the type, reusing a fragment of that type already held by the child
		 * FragmentManager, so a restored fragment is not duplicated. Every non-null fragment found
		 * there is cast to BaseFragment.
		 */
		public void addTab(TabFragmentType tabType) {

			Fragment fragment = null;
			String name = "";
			
			List<Fragment> fList = mFragmentManager.getFragments();
			if(fList != null) {
				for	(Fragment frag : fList) {
					if (frag != null) {
						if(((BaseFragment)frag).getTabFragmentType() == tabType) {
							fragment = frag;
							break;
						}
					}
				}
			}
			
			switch (tabType) {

			case Call:
				name = getBaseResources().getString(R.string.tab_title_call);
				if(fragment == null) {
					fragment = CallTabControlFragment.newInstance(tabType);
				}
				break;

			case Message:
				name = getBaseResources().getString(R.string.tab_title_message);
				if(fragment == null) {
					fragment = ContainerFragment.newInstance(tabType, false);
				}				
				break;

			case MobileTopUp:
				name = getBaseResources().getString(R.string.tab_title_topup);
				if(fragment == null) {
					fragment = ContainerFragment.newInstance(tabType, false);
				}
				break;
			default:
				break;
			}

			TabPage tabPage = TabPage.newInstance(fragment, name, tabType);
			try {
				mTabPages.add(tabPage);
			} catch (Exception ex) {

				Log2.logTrace("ADAPTER", "["
						+ this.getClass().getName()
						+ "] addTab > Exception: " + ex.getMessage());
			}			
		}

		/**
		 * Stops iterating right after the removal; continuing the for-each over the modified list
		 * would throw ConcurrentModificationException. Only the first page of the type is removed.
		 */
		public void removeTab(TabFragmentType tabType) {

			for(TabPage tabPage : mTabPages) {
				
				if(tabPage.getType() == tabType) {

					mTabPages.remove(tabPage);
					break;
				}	
			}
		}
		
		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;
			String name = null;
			if (mTabPages != null && position < getCount()) {

				fragment = mTabPages.get(position).getFragment();
				name = mTabPages.get(position).getName();
			}

			if (fragment != null) {
				Log2.logInfo("ADAPTER", "["
						+ this.getClass().getName()
						+ "] >>>>>>>>  getItem > pos: " + position
						+ " fragment: " + fragment.getClass().getName()
						+ " name: " + name);
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			String name = mTabPages.get(position).getName();
			Log2.logInfo("ADAPTER", "[" + this.getClass().getName()
					+ "] >>>>>>>>  getPageTitle > pos: " + position
					+ " name: " + name);
			return name;
		}

		@Override
		public int getCount() {
			return mTabPages.size();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Log2.logInfo("ADAPTER", "[" + this.getClass().getName()
					+ "] >>>>>>>>  onPageSelected("
					+ Integer.toString(position) + ") <<<<<<<<<<");
			setVisiblePage(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		/**
		 * Hides the previously visible page before showing the new one, so only one BaseFragment
		 * is flagged visible at a time. The index is recorded before the analytics calls run.
		 */
		public void setVisiblePage(int visiblePage) {

			if (mVisiblePage >= 0) {
				BaseFragment oldBf = (BaseFragment) getItem(mVisiblePage);
				Log2.logInfo("ADAPTER", "[" + this.getClass().getName()
						+ "] >>>>>>>>  setVisiblePage(" + Integer.toString(visiblePage)	+ "), old visible page: " + mVisiblePage 
						+ " fragment: "+ oldBf.getClass().getName());
				oldBf.setVisibility(false);
			}

			BaseFragment newBf = (BaseFragment) getItem(visiblePage);
			Log2.logInfo("ADAPTER", "[" + this.getClass().getName()
					+ "] >>>>>>>>  setVisiblePage("	+ Integer.toString(visiblePage)	+ "), set visible page: " + visiblePage 
					+ " fragment: "+ newBf.getClass().getName());
			newBf.setVisibility(true);

			mVisiblePage = visiblePage;
			
			Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "], Current fragment name: " + newBf.getFragmentTag());

			String fragmentTag = "";

			// For a container, the screen name is taken from its current body fragment, so
			// analytics reports the inner screen rather than the container.
			if (newBf instanceof ContainerFragment) {
				fragmentTag = ((ContainerFragment) newBf).getBodyFragmentTag();
			} else {
				fragmentTag = newBf.getFragmentTag();
			}
			
			// Start tracking screens.
			mTracker.trackEvent(
					getBaseActivity().getResources().getString(R.string.AnalyticsCategories_TabControl),
					newBf.getTabFragmentType().toString(),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			mTracker.trackScreen(fragmentTag);			
			
		}

		/**
		 * Returning POSITION_NONE makes ViewPager treat every page as changed on
		 * notifyDataSetChanged. It then rebuilds pages after tabs are added or removed, so shifted
		 * positions do not show stale fragments.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log2.logInfo("TABCONTROL", "[" + this.getClass().getName()
				+ "] >>>>>>>>  onCreateView() <<<<<<<<<<");

		View view = null;

		view = inflater.inflate(getLayoutIds(), container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		FragmentManager childFM = getChildFragmentManager();
		AppUserControlListener.AccountInfo accountInfo = new AppUserControlListener.AccountInfo();
    	// The sms setting decides whether the Message tab is added, and whether the tab strip
    	// stays visible.
    	boolean isMultiple = getApp().smsHandler.isEnabled(AppSettings.SettingKey.sms);
		boolean isAllowed = getApp().smsHandler.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
		boolean isUserPermitted = getApp().userAccountHandler.checkPermission(AppUserControlListener.AccountAction.MobileTopUp, accountInfo);				

		mTitle = getResources().getString(R.string.tabcontrol_fragment_title);

		Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onViewCreated() <<<<<<<<<<");

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

		Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");

		// A new adapter replaces the shared static one each time the view is created; tabs are
		// added only after it is attached to the pager.
		mAdapter = new TabPagerAdapter(childFM);
		
		mPager.setAdapter(mAdapter);
		// Keeps two pages on each side alive, so with at most three tabs every tab fragment stays
		// in memory while swiping.
		mPager.setOffscreenPageLimit(2);
	
		mAdapter.addTab(TabFragmentType.Call);	
		if(isMultiple) {
			mAdapter.addTab(TabFragmentType.Message);
		}

		// Only used in the log line below; the top-up decision here depends on login state and the
		// two flags.
		boolean isTabAvailable = this.containsTabFragment(TabFragmentType.MobileTopUp);

		Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() < No MobileTopUp permission?? -> isAllowed: " + isAllowed + " IsUserPermitted: " + isUserPermitted + " isTabAvailable: " + isTabAvailable);
				
		if(getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn){
			
			// AddTab only when the user is logged on

			Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");
			
			if(isAllowed && isUserPermitted) {
				mAdapter.addTab(TabFragmentType.MobileTopUp);	
			}
		} else {
			
			Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> current state: " + getApp().userAccountHandler.getUserState().toUserFriendlyString() + " HIDE MobileTopUp TabPage" );
			
			// Remove tab only when the user isn't logged on
			int topUpPosition = mAdapter.getTabPosition(TabFragmentType.MobileTopUp);
			// When no top-up tab exists, getTabPosition returns the count, so getItem gives null
			// and only removeTab runs, which then finds nothing.
			Fragment topUpFragment = mAdapter.getItem(topUpPosition);
			if(topUpFragment != null) {
				
					mAdapter.destroyItem(mPager, topUpPosition, topUpFragment);					
			}
			mAdapter.removeTab(TabFragmentType.MobileTopUp);
		}

		// With neither Message nor top-up enabled only the Call tab remains, so the tab strip is
		// hidden.
		if(!isMultiple && !isAllowed) {
			mSlidingTabLayout.setVisibility(View.GONE);
		}
		Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");
		
		// Binding the tab strip after all pages are added lets it build one tab per page title.
		mSlidingTabLayout.setViewPager(mPager);
		
		Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");
		
		// Page changes reach the adapter through the tab strip, which drives setVisiblePage.
		mSlidingTabLayout.setOnPageChangeListener(mAdapter);
		
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Forwards to the fragment of the currently shown page, cast to ContainerFragment.
	 */
	public void setDetailFragment(BaseFragment detailFragment) {

		ContainerFragment containerFragment = (ContainerFragment) mAdapter
				.getItem(mPager.getCurrentItem());
		if (containerFragment != null) {
			containerFragment.setDetailFragment(detailFragment);
		}
	}

	public void setMainFragment(BaseFragment fragment, Intent intent) {

		ContainerFragment containerFragment = (ContainerFragment) mAdapter
				.getItem(mPager.getCurrentItem());
		if (containerFragment != null) {
			containerFragment.setBodyFragment(fragment, intent);
		}
	}

	/**
	 * Reads the type field of the current page's fragment directly.
	 */
	public TabFragmentType getCurrentFragmentType() {
		BaseFragment currentFragment = (BaseFragment) mAdapter.getItem(mPager
				.getCurrentItem());
		return currentFragment.m_eTabFragmentType;
	}

	@Override
	public void removeDetailFragment(Intent startIntent) {

		ContainerFragment containerFragment = (ContainerFragment) mAdapter
				.getItem(mPager.getCurrentItem());
		if (containerFragment != null) {
			containerFragment.removeDetailFragment(startIntent);
		}
	}

	public BaseFragment getCurrentTabFragment() {
		BaseFragment currentFragment = (BaseFragment) mAdapter.getItem(mPager.getCurrentItem());
		return currentFragment;
	}	
	
	/**
	 * Selects the first page of the requested type by its list index. If the pager is null, the
	 * loop continues without selecting and the not-found trace is logged.
	 */
	public void goToTab(TabFragmentType fragmentType) {

		boolean found = false;

		if(mAdapter != null) {
			
			int i = 0;
			for (TabPage page : mAdapter.getItems()) {
				if (page != null && page.getType() == fragmentType) {
					// getFragment itself creates a missing fragment, so calling it here already
					// ensures the page has one.
					if (page.getFragment() == null) {

						mAdapter.getItem(i);
					}
					if (mPager != null) {
						mPager.setCurrentItem(i);
						found = true;
						break;
					}
				}
				i++;
			}
	
			if (!found) {
				Log2.logTrace("TABCTRL",
						"TabPage NOT found! (" + fragmentType.toString() + ")");
			}
		}
	}
	

	/**
	 * Linear scan of the adapter's pages; false when no page has that type.
	 */
	private boolean containsTabFragment(TabFragmentType fragmentType) {
		boolean contains = false;

		for (TabPage page : mAdapter.getItems()) {
			if (page != null && page.getType() == fragmentType) {
				contains = true;
				break;
			}
		}
		return contains;
	}
		
	//
	// Fragment lifecycle methods
	//
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The arguments bundle outlives this pause, so the current tab and title written here are
		// read back in onResume.
		Bundle outState = getArguments();
		if (outState != null) {

			int position = mPager.getCurrentItem();
			outState.putInt("SelectedTab", position);
			
			outState.putCharSequence("Title", mTitle);	    		
    		
			Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > seletctedTab: " + position);
			
		} else {

			Log2.logError("TABCONTROL", "["	+ this.getClass().getName() + "] >  onPause() > No bundle available!!");
		}
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		MobileVoipApplication app = (MobileVoipApplication) getBaseActivity().getApplication();	
		int userState = app.userAccountHandler.getUserState().getId();
		
		// Add or remove MobileTopUp TabPage when needed
		updateMobileTopUpTab(userState);
		
		Bundle outState = getArguments();
		if (outState != null) {

			// tab selected
			int position = outState.getInt("SelectedTab", -1);
			if (outState.containsKey("Title")) {
				mTitle = outState.getCharSequence("Title");
			}
			// -1 means no tab was saved, so the pager keeps its current page.
			if (position >= 0) {
				mPager.setCurrentItem(position);
				Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > seletctedTab: " + position);
			}
		}
		
		getBaseActivity().updateTitle();	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	   	// The pager is static and may be unset if no view was ever created, so the tab index is
	   	// saved only when it exists.
	   	if (mPager != null) {

    		outState.putInt("SelectedTab", mPager.getCurrentItem());
    	}
    	outState.putCharSequence("Title", mTitle);	    		
	}
	
	/**
	 * Holder pairing a tab's fragment with its title and type; the adapter's list order is the tab
	 * order.
	 */
	public static class TabPage {

		private Fragment fragment;
		private String name;
		private TabFragmentType type;

		/**
		 * Logs the fragment's class name, which needs a non-null fragment.
		 */
		public static final TabPage newInstance(Fragment fragment, String name,
				TabFragmentType type) {

			TabPage newFrag = new TabPage(fragment, name, type);

			Log2.logInfo("ADAPTER", "[" + newFrag.getClass().getName()
					+ "] >>>>>>>>  newInstance > fragment: "
					+ fragment.getClass().getName() + " name: " + name);

			return newFrag;

		}

		public TabPage() {
			this.fragment = null;
			this.name = null;
			this.type = null;
		}

		public TabPage(Fragment fragment, String name, TabFragmentType type) {

			this.fragment = fragment;
			this.name = name;
			this.type = type;
		}

		/**
		 * Creates a ContainerFragment for the stored type when no fragment is set and keeps it, so
		 * later calls return the same instance.
		 */
		public Fragment getFragment() {
			if (fragment == null) {
				fragment = ContainerFragment.newInstance(type, false);
			}
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public TabFragmentType getType() {
			return type;
		}

		public void setType(TabFragmentType type) {
			this.type = type;
		}
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		super.registerBroadcastReceivers(subscription);

		// When the user-state extra is missing, -1 is passed on; any value that does not parse to
		// LoggedOn takes the removal path.
		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
				new IntentDispatcher.IntentHandler() {
					@Override
					public void receive(Intent intent) {
						int userState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
						updateMobileTopUpTab(userState);
					}
		});
	}
	
	/**
	 * Adds the top-up tab when the user is logged on, the setting and permission allow it and it
	 * is not already present. Otherwise it removes an existing top-up tab. After either change it
	 * re-notifies the adapter and rebinds the tab strip so the tabs match the page list.
	 */
	private void updateMobileTopUpTab(int userState) {
		
		AppUserControlListener.AccountInfo accountInfo = new AppUserControlListener.AccountInfo();
		boolean isAllowed = getApp().smsHandler.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
		boolean isUserPermitted = getApp().userAccountHandler.checkPermission(AppUserControlListener.AccountAction.MobileTopUp, accountInfo);				
		boolean isTabAvailable = this.containsTabFragment(TabFragmentType.MobileTopUp);
		
		// Show only when the user is logged on
		if (IUserAccount.UserState.parse(userState) == IUserAccount.UserState.LoggedOn) {
			
			Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] > receive() < LOGGED ON, show MobileTopUp");

			if(isAllowed && isUserPermitted && !isTabAvailable) {

				Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] > receive() < Add MobileTopUp Tab");
				mAdapter.addTab(TabFragmentType.MobileTopUp);
				mAdapter.notifyDataSetChanged();
				
				// Rebinding makes the tab strip rebuild its tabs, picking up the new page title.
				mSlidingTabLayout.setViewPager(mPager);
			}						
		} else {

			Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] > receive() < LOGGED OFF, hide MobileTopUp (" + mAdapter.getCount() + ")");
			
			if(isTabAvailable) {
				
				// Remove tab only when the user isn't logged on
				int topUpPosition = mAdapter.getTabPosition(TabFragmentType.MobileTopUp);
				Fragment topUpFragment = mAdapter.getItem(topUpPosition);
				if (topUpFragment != null) {
					mAdapter.destroyItem(
							mPager,
							topUpPosition,
							topUpFragment);
				}
				// Remove the tab from the page list
				mAdapter.removeTab(TabFragmentType.MobileTopUp);
				
				// If top-up was the visible page, the visible index moves one left. Example: Call
				// 0, Message 1, top-up 2 visible, so the index becomes 1 and the pager shows
				// Message. Since addTab appends and top-up is added after the other tabs, removing
				// it leaves earlier indices unchanged.
				if (mAdapter.mVisiblePage == topUpPosition) {
					mAdapter.mVisiblePage--;
				}				
				mAdapter.notifyDataSetChanged();
				mSlidingTabLayout.setViewPager(mPager);				
				// Moves the pager to the adjusted index so it never stays on the removed position.
				mPager.setCurrentItem(mAdapter.mVisiblePage);
				
				Log2.logInfo("TABCONTROL", "[" + this.getClass().getName() + "] > receive() -> REMOVED from tabs (" + mAdapter.getCount() + ")");
			}
		}
	}	
}
