package tv.melnolia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.List;

import tv.melnolia.android.MyApplication;
import tv.melnolia.android.R;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EPGList;
import tv.melnolia.android.fragment.ChanelListFragment;
import tv.melnolia.android.fragment.VideoFragment;
import tv.melnolia.android.utils.OSDManager;

/**
 * The start screen: the channel list with the player above it. Started with a channel and a
 * programme from the guide, it shows only the player (archive mode).
 */
public class MainActivity extends BaseActivity implements ChanelListFragment.ChannelListFragmentListener,
		VideoFragment.VideoFragmentListener {

	private static final String CHANNEL_EXTRA = "channel";
	private static final String EPG_ITEM_EXTRA = "epg_item";

	private OSDManager osdManager;
	private ChanelListFragment chanelListFragment;
	private VideoFragment videoFragment;
	private View listContainer;
	private View videoContainer;

	private boolean isTablet;
	private boolean isInFullScreen = false;
	private boolean archiveMode;
	private boolean videoShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An unpaired device goes to pairing first.
		if (MyApplication.getInstance().getConf().getSecurePairingCode() == null) {
			PairingActivity.start(this);
			finish();
			return;
		}

		archiveMode = getIntent().hasExtra(EPG_ITEM_EXTRA);
		isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;

		setContentView(R.layout.activity_main);
		listContainer = findViewById(R.id.list_container);
		videoContainer = findViewById(R.id.video_container);

		// The fragments reach the OSD manager from their views, which are created after this.
		osdManager = new OSDManager(this);
		osdManager.setIsTablet(isTablet);
		osdManager.setIsArchive(archiveMode);

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (savedInstanceState == null) {
			videoFragment = VideoFragment.newInstance();
			FragmentTransaction transaction = fragmentManager.beginTransaction()
					.add(R.id.video_container, videoFragment);
			// Archive mode shows only the player.
			if (!archiveMode) {
				chanelListFragment = ChanelListFragment.newInstance();
				transaction.add(R.id.list_container, chanelListFragment);
			}
			transaction.commit();
		} else {
			videoFragment = (VideoFragment) fragmentManager.findFragmentById(R.id.video_container);
			chanelListFragment = (ChanelListFragment) fragmentManager.findFragmentById(R.id.list_container);
		}

		osdManager.activityOnCreate();
		updateContainers();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The fragments have their views from onStart on, so the guide's programme plays here.
		if (archiveMode && savedInstanceState == null) {
			Channel channel = getIntent().getParcelableExtra(CHANNEL_EXTRA);
			EPGItem item = getIntent().getParcelableExtra(EPG_ITEM_EXTRA);
			showVideo();
			if (item.end < System.currentTimeMillis() / 1000) {
				videoFragment.playArchive(item.start, item.end, channel, item, true);
			} else {
				// A programme airing now plays live, from a list that holds only it.
				EPGList list = new EPGList();
				list.add(item);
				videoFragment.setEPGandChannel(Collections.singletonList(item), Collections.singletonList(channel));
				videoFragment.play(channel, list, 0, true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		osdManager.activityOnResume();
	}

	@Override
	protected void onPause() {
		osdManager.activityOnPause();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The OSD manager measures the bars again first, because the fragments read them.
		osdManager.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
		updateContainers();
		if (chanelListFragment != null) {
			chanelListFragment.moveListToCorrectPosition();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		osdManager.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_epg) {
			EpgActivity.start(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showChannel(Channel gChannel, EPGList gEpgList, int gPosition) {
		showVideo();
		videoFragment.play(gChannel, gEpgList, gPosition, false);
	}

	private void showVideo() {
		videoShown = true;
		osdManager.onVideoVisibilityChanged(true);
		updateContainers();
	}

	/**
	 * Tablet landscape shows the player beside the list; otherwise the player covers the top of
	 * the screen while it is shown.
	 */
	private void updateContainers() {
		boolean sideBySide = isTablet && !isInFullScreen && !archiveMode
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		videoContainer.setVisibility(videoShown || sideBySide ? View.VISIBLE : View.GONE);

		RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
		videoParams.width = sideBySide ? (int) (getScreenWidth() * 0.6) : ViewGroup.LayoutParams.MATCH_PARENT;
		videoContainer.setLayoutParams(videoParams);

		RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();
		listParams.width = sideBySide ? getScreenWidth() - videoParams.width : ViewGroup.LayoutParams.MATCH_PARENT;
		if (!videoShown || sideBySide) {
			listParams.topMargin = 0;
		}
		listContainer.setLayoutParams(listParams);
	}

	/**
	 * In portrait the list starts under the video and its detail bar, or under the whole detail
	 * pager while the detail is open.
	 */
	private void moveChannels(boolean gBelowDetail) {
		if (videoShown && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int top = videoContainer.findViewById(R.id.rl_video).getLayoutParams().height
					+ getResources().getDimensionPixelSize(R.dimen.detail_bar_height);
			if (gBelowDetail) {
				top += videoFragment.pagerDetail.getLayoutParams().height;
			}
			RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();
			listParams.topMargin = top;
			listContainer.setLayoutParams(listParams);
		}
	}

	@Override
	public void setChannelAndEPG(List<Channel> channelList, List<EPGItem> epgList) {
		videoFragment.setEPGandChannel(epgList, channelList);
	}

	@Override
	public OSDManager getOSDManager() {
		return osdManager;
	}

	@Override
	public void requestOrientation(int requestedOrientation) {
		setRequestedOrientation(requestedOrientation);
	}

	@Override
	public void hideVideo() {
		// Closing the guide's programme ends the screen.
		if (archiveMode) {
			finish();
			return;
		}
		videoShown = false;
		osdManager.onVideoVisibilityChanged(false);
		chanelListFragment.setListItemChecked(videoFragment.position, false);
		updateContainers();
	}

	@Override
	public boolean isTablet() {
		return isTablet;
	}

	@Override
	public boolean isInFullScreen() {
		return isInFullScreen;
	}

	@Override
	public boolean isArchiveMode() {
		return archiveMode;
	}

	@Override
	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void clickResize() {
		isInFullScreen = !isInFullScreen;
		osdManager.setInFullScreen(isInFullScreen);
		videoFragment.detailManager.setIsInFullscreen(isInFullScreen);
		videoFragment.detailManager.onConfigurationChanged(getResources().getConfiguration());
		videoFragment.setInFullScreen(isInFullScreen);
		updateContainers();
	}

	@Override
	public void moveChannelDown() {
		moveChannels(true);
	}

	@Override
	public void moveChannelMiddle() {
		moveChannels(false);
	}

	@Override
	public void setItemChecked(int itemPosition, boolean checked) {
		// Archive mode has no list.
		if (chanelListFragment != null) {
			chanelListFragment.setListItemChecked(itemPosition, checked);
		}
	}

	/**
	 * Starts the main screen with the channel list.
	 */
	public static void start(Activity gActivity) {
		Intent intent = new Intent(gActivity, MainActivity.class);
		gActivity.startActivity(intent);
	}

	/**
	 * Starts the player alone on a programme of the guide.
	 */
	public static void start(Activity gActivity, Channel gChannel, EPGItem gItem) {
		Intent intent = new Intent(gActivity, MainActivity.class);
		intent.putExtra(CHANNEL_EXTRA, gChannel);
		intent.putExtra(EPG_ITEM_EXTRA, gItem);
		gActivity.startActivity(intent);
	}
}
