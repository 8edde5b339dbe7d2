/*
 * Drives a pager of detail pages, one per channel, that slides between a lowered position while
 * the detail is shown and a raised, narrower position while it is closed, and keeps the button,
 * glass and detail bar in step with orientation, tablet and fullscreen state. The host supplies
 * screen width, the playing channel position and channel movement through DetailListener, which is
 * called without a null check. Pages come from an inner FragmentStatePagerAdapter that groups EPG
 * items by id and maps positions to the pages that exist now. isDetailShown is the wanted state
 * and isPagerUp the pager's actual place; movePager and the adapter's finishUpdate bring them
 * together. A settled swipe onto another page makes the host play that channel.
 */
package tv.melnolia.android.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.List;

import tv.melnolia.android.R;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EPGList;
import tv.melnolia.android.fragment.DetailPageFragment;
import tv.melnolia.android.view.MyViewPager;

public class DetailManager{

	private static final String TAG = "DetailManager";
	private ImageView bDetail;
	private MyViewPager pagerDetail;
	private View detailBar;
	private RelativeLayout detailGlass;

	public static final int PAGER_UP = 1;
	public static final int PAGER_DOWN = 2;

	/**
	 * True while the pager sits raised and narrowed; once settled it is the opposite of
	 * isDetailShown.
	 */
	public boolean isPagerUp = false;
	private boolean isSwiping = false;
	public boolean isDetailShown = false;
	public boolean isInFullscreen = false;
	public boolean isTablet;

    private boolean timeshiftMode = false;
    private boolean archiveMode = false;
	public int orientation;

	/**
	 * Translation of the lowered position; the raised position is this minus the current page's
	 * getPagerYDiff.
	 */
	private float yTopDown = 0;

	/**
	 * Given to the single page built in timeshift or archive mode, whatever the position.
	 */
	private EPGItem timeshiftAndArchiveEpg;

	private DetailPagerAdapter mAdapter;
	private DetailListener listener;
	private Fragment fragment;

    public void setyTopDown(float yTopDown) {
        this.yTopDown = yTopDown;
    }

    public DetailManager(MyViewPager pagerDetail, RelativeLayout detailGlass, ImageView bDetail, View detailBar, Fragment fragment){

		this.pagerDetail = pagerDetail;
        mAdapter = new DetailPagerAdapter(fragment);
		this.bDetail = bDetail;
		this.detailBar = detailBar;
		this.detailGlass = detailGlass;
		this.fragment = fragment;

		pagerDetail.setAdapter(mAdapter);

		pagerDetail.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// Read before the idle check because a settled swipe needs the page now current.
				int tempPosition = pagerDetail.getCurrentItem();
				DetailPageFragment frag = mAdapter.getRegisteredFragment(tempPosition);

				if (state == ViewPager.SCROLL_STATE_IDLE){

					// Only a swipe that settles on a page other than the playing channel switches
					// channel; the new page first takes the current shown or closed look, then its
					// EPG list goes to the host.
					if(pagerDetail.getCurrentItem() != listener.getChannelPosition()){

						if (isDetailShown){
							frag.setDown();
						} else {
							frag.setUp();
						}

						listener.playChannelOnPosition(tempPosition, frag.epgList);

					}

				}


				// Runs on every scroll-state change, so when a page of a different height becomes
				// current the raised pager is snapped to match it.
				setCorrectPagerY();

			}
		});

		// Applied once at construction, while isTablet and isInFullscreen are still false:
		// landscape hides the pager, button and glass, and portrait shows them.
		onConfigurationChanged(pagerDetail.getResources().getConfiguration());

	}

	public void clickDetailGlass(){

		if (isDetailShown){
			closeDetail();
		} else {
			showDetail();
		}

	}

	public void setOrientation(int orientation){
		this.orientation = orientation;
	}

	public void showDetail(){

		bDetail.setEnabled(false);
        // In archive mode the button image stays cleared by setArchiveMode.
        if (!archiveMode){
            bDetail.setImageResource(R.drawable.arrow_up);
        }

		isDetailShown = true;

		movePager(PAGER_DOWN);

		// if we are tablet in landscape mode then dont move channels when detail is shown
		if (!isTablet || (isTablet && orientation == Configuration.ORIENTATION_PORTRAIT)){
			listener.moveChannelDown();
		}

	}

    public void setTimeshiftMode(boolean gTimeshiftMode){

        timeshiftMode = gTimeshiftMode;

        // The adapter's override rebuilds every page, so getItem makes the timeshift page at once.
        mAdapter.notifyDataSetChanged();
		setCorrectPagerY();

    }

    public void setArchiveMode(boolean gArchiveMode){

        archiveMode = gArchiveMode;

		// The image is cleared in both directions; show and close set it again only outside
		// archive mode.
		bDetail.setImageDrawable(null);

        mAdapter.notifyDataSetChanged();

		setCorrectPagerY();

    }

	public void closeDetail(){

		bDetail.setEnabled(false);
		bDetail.setActivated(false);

        if (!archiveMode){
            bDetail.setImageResource(R.drawable.arrow_down);
        }

		isDetailShown = false;

		movePager(PAGER_UP);

		listener.moveChannelMiddle();

	}

	public void setCorrectPagerWidth(){

        if (!isPagerUp){
            listener.setViewWidth(pagerDetail, listener.getScreenWidth());
        } else {
            // The raised pager is narrower than the screen by Units.toPx(48) pixels.
            listener.setViewWidth(pagerDetail, listener.getScreenWidth() - Units.toPx(48));
        }

	}

	public void setCorrectPagerY(){

		// Snaps without animation; with no page built yet, or in archive mode, a raised pager
		// keeps its translation.
		if (isPagerUp) {

			DetailPageFragment frag = mAdapter.getRegisteredFragment(pagerDetail.getCurrentItem());

			if (frag != null && !archiveMode){

				// For example, yTopDown 300 and a page difference of 120 place the pager at 180.
				pagerDetail.setTranslationY(yTopDown - frag.getPagerYDiff(listener.getScreenWidth()));

			}

		} else {
			pagerDetail.setTranslationY(yTopDown);
		}

	}

	public void setTimeshiftAndArchiveEpg(EPGItem gEpg){
		timeshiftAndArchiveEpg = gEpg;
	}

	/**
	 * Runs for 600 ms; the glass is disabled until onAnimationEnd, so taps on it cannot start
	 * another move during the slide.
	 */
	private void animateViewTranslationY(float from, float to, final View view){

		detailGlass.setEnabled(false);

		final ValueAnimator animation = ValueAnimator.ofFloat(from, to);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				Log.d(TAG, "AnimationY: " + value);
				view.setTranslationY(value);
			}
		});

		animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				detailGlass.setEnabled(true);
				Log.d(TAG, "AnimationY: " + "END");
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		animation.setDuration(600);

		animation.start();

	}

	public void movePager(int direction){

		if (mAdapter != null) {

			// Does nothing until the current page exists; finishUpdate snaps the pager into place
			// once that page is made.
			DetailPageFragment frag = mAdapter.getRegisteredFragment(pagerDetail.getCurrentItem());

			if (frag != null){

                //If moving down
                if (direction == PAGER_DOWN){

                    // The full width is set on every downward call, even when the pager is already
                    // down.
                    listener.setViewWidth(pagerDetail, listener.getScreenWidth());

                    if (isPagerUp){

                        frag.setDown();
						// Starts from the current translation, so a pager caught part way still
						// lands on yTopDown.
						animateViewTranslationY(pagerDetail.getTranslationY(), yTopDown, pagerDetail);
                        isPagerUp = false;

                    }

                    //if moving up
                } else if (direction == PAGER_UP) {

					// An upward move is skipped when the pager is already up, so repeated closes
					// do not restart the animation.
					if (!isPagerUp){

						listener.setViewWidth(pagerDetail, listener.getScreenWidth() - Units.toPx(48));

						if (!isPagerUp) {
							frag.setUp();
							// Starts from yTopDown, not the current translation, and ends at the
							// raised place worked out for the current page.
							animateViewTranslationY(yTopDown, yTopDown - frag.getPagerYDiff(listener.getScreenWidth()), pagerDetail);
							isPagerUp = true;
						}

					}

				}

			}

		}

	}

	public void adapterSwapItems(List<Channel> chanels, List<EPGItem> epgList){
		if (mAdapter != null) {
            mAdapter.swapItems(chanels, epgList);
        }
	}

	/**
	 * Re-applies the width, then reruns show or close for the wanted state, so the button image,
	 * pager position and channel movement are set again.
	 */
	public void updatePagerParams(){

		setCorrectPagerWidth();

		if (isDetailShown) {
			showDetail();
		} else {
			closeDetail();
		}

	}

	public void setDetailListener(DetailListener listener){
		this.listener = listener;
	}

	public void notifyAdapterDataSetChanged(){

		if (mAdapter != null) {

		}

		setCorrectPagerY();

	}

    /**
     * Tablet landscape shows the pager beside the content: the detail bar and glass are hidden and
     * the detail is always opened.
     */
    public void goToTabletLandscape(){

		DetailPageFragment frag = mAdapter.getRegisteredFragment(pagerDetail.getCurrentItem());

		if (frag != null) {
			frag.setBackground(true);
		}

		detailBar.setVisibility(View.GONE);
        pagerDetail.setVisibility(View.VISIBLE);
        bDetail.setVisibility(View.VISIBLE);
        detailGlass.setVisibility(View.GONE);

        showDetail();

    }

	public void onConfigurationChanged(Configuration newConfig) {

		// Stored first because showDetail and the adapter's getItem read it.
		orientation = newConfig.orientation;

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// For example, a tablet in landscape outside fullscreen gets the side layout, while a
			// phone in landscape hides the pager, button and glass.
			if (isTablet && !isInFullscreen){
				goToTabletLandscape();
			} else {
				pagerDetail.setVisibility(View.GONE);
				bDetail.setVisibility(View.GONE);
				detailGlass.setVisibility(View.GONE);
			}

		} else {

			if (isTablet){
				goFromTabletLandscape();
			}

			bDetail.setVisibility(View.VISIBLE);
			pagerDetail.setVisibility(View.VISIBLE);
			detailGlass.setVisibility(View.VISIBLE);

		}

	}

	private void goFromTabletLandscape(){

		DetailPageFragment frag = mAdapter.getRegisteredFragment(pagerDetail.getCurrentItem());

		if (frag != null) {
			frag.setBackground(false);
		}

        // In archive mode the detail is left as it was when leaving tablet landscape.
        if (!archiveMode) {

            closeDetail();
        }

		detailBar.setVisibility(View.VISIBLE);

	}


	public void setIsTablet(boolean gEnabled){
		isTablet = gEnabled;
	}

	public void setIsInFullscreen(boolean isInFullscreen){
		this.isInFullscreen = isInFullscreen;
	}

	/**
	 * Builds pages through the host fragment's child fragment manager, so they belong to that
	 * fragment rather than to the activity.
	 */
	private class DetailPagerAdapter extends FragmentStatePagerAdapter {

		private List<Channel> chanelList;
		private LongSparseArray<EPGList> epgLists;
		public SparseArray<DetailPageFragment> registeredFragments = new SparseArray<>();
		/**
		 * True only inside notifyDataSetChanged, so every page reports as gone and the pager
		 * rebuilds all of them.
		 */
		private boolean allPositionsNone = false;

		public DetailPagerAdapter(Fragment fragment) {
			super(fragment.getChildFragmentManager());
		}

		public void swapItems(List<Channel> chanels, List<EPGItem> epgList){

			this.chanelList = chanels;
			initEpgList(epgList);
			notifyDataSetChanged();

		}

		/**
		 * Groups items by id in runs: consecutive items with the same id form one list, and a
		 * later run of an id already seen is appended to that id's list. For example ids A, A, B,
		 * A give A = [a1, a2, a3] and B = [b1]. A non-null list needs at least one item, since the
		 * first id is read before the loop; null clears the map.
		 */
		private void initEpgList(List<EPGItem> gEpgList){

			if (gEpgList != null) {

				LongSparseArray<EPGList> list = new LongSparseArray<>();

				long actualId;

				EPGList actualList;

				EPGItem i;

				actualId = gEpgList.get(0).id;

				actualList = new EPGList();

				Iterator<EPGItem> iterator = gEpgList.iterator();

				while(iterator.hasNext()){

					i = iterator.next();

					if (i.id != actualId) {

						if (list.get(actualId) == null) {
							list.put(actualId, actualList);
						} else {
							list.get(actualId).addAll(actualList);
						}

						actualList = new EPGList();
						actualId = i.id;

					}

					actualList.add(i);

				}

				// Stores the last run, which the loop never reaches because no later id follows
				// it.
				if (list.get(actualId) == null) {
					list.put(actualId, actualList);
				} else {
					list.get(actualId).addAll(actualList);
				}

				epgLists = list;

			} else {
				epgLists = null;
			}

		}

		@Override
		public Fragment getItem(int position) {

			DetailPageFragment fragment;

            // Timeshift wins over archive; both modes ignore the position and use the shared EPG
            // item.
            if (timeshiftMode) {

                fragment = DetailPageFragment.newInstanceTimeshift(timeshiftAndArchiveEpg, true);

            } else if (archiveMode){

				fragment = DetailPageFragment.newInstanceArchive(timeshiftAndArchiveEpg, true);

			} else {

                // The channel's list is looked up by its epgId and is null when no items matched,
                // which makes the page rebuild on the next update.
                EPGList epg = getEpgList(
						chanelList.get(position).epgId);

                // The page is made with the current shown state and whether the tablet-landscape
                // layout applies.
                fragment = DetailPageFragment.newInstance(epg,

						isDetailShown, isTablet &&

						orientation == Configuration.ORIENTATION_LANDSCAPE && !isInFullscreen);

            }

			return fragment;

		}

		public EPGList getEpgList(long gEpgId){

			// An empty or missing map returns null instead of a lookup.
			if (epgLists != null && epgLists.size() != 0) {
				return epgLists.get(gEpgId);
			} else {
				return null;
			}

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			DetailPageFragment fragment = (DetailPageFragment) super.instantiateItem(container, position);

			// Registered so that getRegisteredFragment can find the live page for a position;
			// destroyItem removes it so a destroyed page is never returned.
			registeredFragments.put(position, fragment);

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			registeredFragments.remove(position);

			super.destroyItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			if (allPositionsNone){
				return POSITION_NONE;
			}
			// Pages built without an EPG list are always rebuilt so they pick up later data; pages
			// with one keep the default result, which leaves them in place.
			if (object == null || ((DetailPageFragment)object).epgList != null){
				return super.getItemPosition(object);
			} else {

				return POSITION_NONE;
			}

		}

		/**
		 * The pages exist only from here on, made in the shown or closed state: the pager takes
		 * that state at once if a move was asked for before the current page was made.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Equal flags mean the pager is not in its settled place, since up means closed;
			// setting isPagerUp here and snapping skips any animation.
			if (isPagerUp == isDetailShown && getRegisteredFragment(pagerDetail.getCurrentItem()) != null) {
				isPagerUp = !isDetailShown;
				setCorrectPagerWidth();
				setCorrectPagerY();
			}
		}

		public DetailPageFragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		@Override
		public void notifyDataSetChanged() {

			// The pager reads getItemPosition during the superclass call, so the flag only has to
			// be set around it.
			allPositionsNone = true;
			super.notifyDataSetChanged();
			allPositionsNone = false;

		}

		@Override
		public int getCount() {

			// Archive mode shows one page whatever the channel list holds.
			if (archiveMode) {
				return 1;
			} else {
				return chanelList != null ? chanelList.size() : 0;
			}

		}
	}

	/**
	 * Callbacks the host must supply; setViewWidth lets the host apply a width to a view's layout.
	 */
	public interface DetailListener{
		int getScreenWidth();
		int getChannelPosition();
		void playChannelOnPosition(int position, EPGList epgList);
		void moveChannelDown();
		void moveChannelMiddle();
		void setViewWidth(View view, int width);
	}

}
