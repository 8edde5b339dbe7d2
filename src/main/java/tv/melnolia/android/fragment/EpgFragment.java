/*
 * Shows a TV program grid for one selected day: a channel column, a time ruler and a grid of
 * programs, whose horizontal and vertical scroll views are kept in step. loadData first fetches
 * the channel list and then the day's programs for those channels; it keeps both with expiry times
 * and caches program lists by request URL. showData turns the lists into pixel-positioned grid
 * lines, and setState switches between the loading, error and grid views. Tapping a program
 * scrolls its line to the top and unfolds a pager of that line's programs; paging scrolls the grid
 * along, and closeDetail folds the pager away. The instance is retained, so the data and the
 * calendar manager outlive a recreated view.
 */
package tv.melnolia.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import tv.melnolia.android.Config;
import tv.melnolia.android.MyApplication;
import tv.melnolia.android.R;
import tv.melnolia.android.activity.PairingActivity;
import tv.melnolia.android.aquery.FragmentAjaxCallback;
import tv.melnolia.android.aquery.MyAQuery;
import tv.melnolia.android.aquery.UrlHelper;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EpgForDay;
import tv.melnolia.android.epg.CalendarManager;
import tv.melnolia.android.epg.EpgGridAdapter;
import tv.melnolia.android.epg.EpgTimelineAdapter;
import tv.melnolia.android.grid.GridAdapter;
import tv.melnolia.android.grid.GridItem;
import tv.melnolia.android.grid.GridLine;
import tv.melnolia.android.grid.GridView;
import tv.melnolia.android.grid.OnGridItemClickedListener;
import tv.melnolia.android.utils.DateUtils;
import tv.melnolia.android.utils.OneMinuteClock;
import tv.melnolia.android.utils.Units;
import tv.melnolia.android.view.EpgGridView;
import tv.melnolia.android.view.MyHorizontalScrollView;
import tv.melnolia.android.view.MyVerticalScrollView;
import tv.melnolia.android.view.ScrollEndListener;
import tv.melnolia.android.view.TimelineGridView;

/**
 * Acts as listener for the calendar manager (showDay) and for the one-minute clock. The hosting
 * activity must implement EpgFragmentListener.
 */
public class EpgFragment extends BaseFragment implements OnGridItemClickedListener, CalendarManager.CalendarManagerListener,
		OneMinuteClock.OneMinuteListener {

	public static final String TAG = "EpgFragment";

	/**
	 * Values passed to setState; each one selects which of the loading, error or grid views is
	 * visible.
	 */
	private static final int LOADING_STATE = 1;
	private static final int ERROR_STATE = 2;
	private static final int EPG_STATE = 3;

	private static final int GRID_VIEW_TYPE_EPG = 0;
	private static final int GRID_VIEW_TYPE_DETAIL = 1;
	private static final int GRID_VIEW_TYPE_TIMELINE = 2;
	private static final int GRID_VIEW_TYPE_CHANNEL = 2;
	/**
	 * Pixel height of every row in both the channel column and the program grid. It is also the
	 * width of the channel logo cell, so each logo cell is square.
	 */
	public static final int GRID_LINE_HEIGHT = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.epg_grid_height);
	public static final int GRID_HOUR_WIDTH = Units.toPx(300);
	/**
	 * Whole seconds shown by one horizontal pixel; every program and timeline position divides
	 * elapsed seconds by this. If GRID_HOUR_WIDTH were 600 px, one pixel would be 6 s and a
	 * 30-minute program would be 300 px wide.
	 */
	public static final int GRID_SECONDS_PER_PIXEL = 3600 / GRID_HOUR_WIDTH;

	@InjectView(R.id.epg)
	protected View epgView;
	@InjectView(R.id.loading)
	protected View loadingView;
	@InjectView(R.id.error)
	protected View errorView;
	@InjectView(R.id.vertical_grid_scrollview)
	protected MyVerticalScrollView verticalGridScrollView;
	@InjectView(R.id.channel_scrollview)
	protected MyVerticalScrollView channelScrollView;
	@InjectView(R.id.channel_grid)
	protected GridView channelGrid;
	@InjectView(R.id.timeline_scrollview)
	protected MyHorizontalScrollView timelineScrollView;
	@InjectView(R.id.timeline_grid)
	protected TimelineGridView timelineGrid;
	@InjectView(R.id.horizontal_grid_scrollview)
	protected MyHorizontalScrollView horizontalGridScrollView;
	@InjectView(R.id.grid)
	protected EpgGridView epgGrid;
	@InjectView(R.id.detail_pager)
	protected ViewPager detailPager;
	@InjectView(R.id.detail_pager_glass)
	protected View detailPagerGlass;
	@InjectView(R.id.selected_day)
	protected TextView selectedDay;

	@InjectView(R.id.calendar_layout)
	protected LinearLayout calendarLayout;

	/**
	 * Scroll offsets saved in onDestroyView for the next view; -1 means there was no earlier view,
	 * and the restore is then skipped.
	 */
	int lastScrollX = -1;
	int lastScrollY = -1;
	// pozicia riadku na ktorom je otvoreny detail alebo -1 ak detail nie je otvoreny
	private int openedLine = -1;

	private EpgFragmentListener mListener;

	private CalendarManager calendarManager;

	private List<EPGItem> epgList;
	/**
	 * Milliseconds since the epoch after which epgList and every entry of epgItemListCache count
	 * as stale. It is a single value for all cached URLs, and each successful program fetch resets
	 * it.
	 */
	private long epgListExpiration;

	private List<Channel> channelList;
	private long channelListExpiration;
	/**
	 * The request in flight, or null. A response is applied only while its callback is still the
	 * one stored here, so responses to requests that were aborted or replaced are ignored.
	 */
	private FragmentAjaxCallback<Channel[]> channelListAjaxCallback = null;
	private FragmentAjaxCallback<EpgForDay> epgListAjaxCallback = null;
	/**
	 * Program lists keyed by the full request URL, so a list is reused only for the same day and
	 * the same channel set.
	 */
	Hashtable<String, List<EPGItem>> epgItemListCache = new Hashtable<String, List<EPGItem>>(10);
	/**
	 * Hashes of the comma-joined channel ids from the last two channel-list fetches. They start
	 * unequal, so the first channel load forces a program fetch; a later fetch with a different id
	 * list makes them differ again.
	 */
	private int hashCodeOld = -1;
	private int hashCodeNew = -2;

	/**
	 * Program items of the grid, keyed by the grid item id that showData assigns (1, 2, 3, ...),
	 * not by the program's own id. The grid adapter and the detail pager resolve items through it.
	 */
	private LongSparseArray<EPGItem> itemById;

	public static EpgFragment newInstance() {
		EpgFragment fragment = new EpgFragment();
		return fragment;
	}

	public EpgFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (calendarManager != null) {
			calendarManager.onFragmentResume();
		}
		// The clock listener is registered only while the fragment is resumed, paired with the
		// removal in onPause.
		MyApplication.getInstance().getOneMinuteClock().addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MyApplication.getInstance().getOneMinuteClock().removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_epg, container, false);
		ButterKnife.inject(this, view);

		// Because the instance is retained, a recreated view reuses the existing calendar manager
		// and only hands it the new layout, so the manager keeps its state.
		if (calendarManager == null) {
			calendarManager = new CalendarManager(calendarLayout, this);
		} else {
			calendarManager.setCalendarLayout(calendarLayout);
		}
		verticalGridScrollView.requestDisallowInterceptTouchEvent(true);
		// When horizontal scrolling stops while a detail is open, this snaps to the start of the
		// program nearest the scroll position and turns the pager to that program.
		horizontalGridScrollView.setScrollEndListener(new ScrollEndListener() {
			@Override
			public void onScrollEnd() {
				if (openedLine >= 0) {
					int scrollX = horizontalGridScrollView.getScrollX();
					scrollX = Math.max(0, scrollX);

					GridLine line = epgGrid.getLines().get(openedLine);
					int itemIndex = line.findItemIndex(scrollX);
					GridItem item = line.getItems().get(itemIndex);
					// For example, scrollX 300 inside an item spanning 100..400 is 200 from its
					// left edge and 100 from its right, so the next item is chosen if there is
					// one; on the last item of the line the current item is kept.
					boolean isCloserToItemLeft = (scrollX - item.left < item.right - scrollX);
					if (!isCloserToItemLeft && line.getItems().size() > itemIndex + 1) {
						itemIndex++;
						item = line.getItems().get(itemIndex);
					}
					detailPager.setCurrentItem(itemIndex);
					horizontalGridScrollView.smoothScrollTo(item.left, horizontalGridScrollView.getScrollY());
					timelineScrollView.smoothScrollTo(item.left, horizontalGridScrollView.getScrollY());
				}

			}
		});

		// Overscroll past either end of the grid is reported to the calendar manager.
		horizontalGridScrollView.setOverscrollListener(calendarManager);

		// Pairs each header scroll view with the grid scroll view it follows: the time ruler
		// follows horizontally and the channel column vertically.
		timelineScrollView.setSyncScrollView(horizontalGridScrollView);
		channelScrollView.setSyncScrollView(verticalGridScrollView);
		epgGrid.setScrollViews(horizontalGridScrollView, verticalGridScrollView);
		epgGrid.setDividerColor(getResources().getColor(R.color.epg_divider_background));
		epgGrid.setOnGridItemClickedListener(this);
		// The channel column scrolls only vertically and the timeline only horizontally, so the
		// unused axis is passed as null.
		channelGrid.setScrollViews(null, channelScrollView);
		channelGrid.setDividerColor(getResources().getColor(R.color.epg_divider_background));
		channelGrid.setVerticalDividerEnabled(false);

		timelineGrid.setScrollViews(timelineScrollView, null);
		timelineGrid.setHorizontalDividerEnabled(false);

		// The detail pager and the touch-catching glass over it stay hidden until openDetail.
		detailPager.setVisibility(View.INVISIBLE);
		detailPagerGlass.setVisibility(View.INVISIBLE);
		// Any touch on the glass closes the detail and is consumed, so it never reaches the grid
		// below.
		detailPagerGlass.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeDetail();
				return true;
			}
		});

		// A recreated view always starts with no detail open, whatever state the retained instance
		// had.
		openedLine = -1;
		// Posted so the offsets are applied after layout, when the scroll views know their content
		// size; before a view was destroyed once they are unset and leave the restored ones.
		horizontalGridScrollView.post(new Runnable() {
			@Override
			public void run() {
				if (lastScrollX >= 0) {
					horizontalGridScrollView.setScrollX(lastScrollX);
					timelineScrollView.setScrollX(lastScrollX);
					verticalGridScrollView.setScrollY(lastScrollY);
					channelScrollView.setScrollY(lastScrollY);
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// These offsets are read before reset nulls the view fields, so that the runnable posted
		// in onCreateView can restore them.
		lastScrollX = horizontalGridScrollView.getScrollX();
		lastScrollY = verticalGridScrollView.getScrollY();
		ButterKnife.reset(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the loaded lists, caches and calendar manager across
		// activity recreation; calendarManager is set here because onCreateView created it.
		setRetainInstance(true);
		calendarManager.showCalendar(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		calendarManager.onSaveInstanceState(outState);
		outState.putInt(SCROLL_X_INSTANCE, horizontalGridScrollView.getScrollX());
		outState.putInt(SCROLL_Y_INSTANCE, verticalGridScrollView.getScrollY());
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Only the two grid scroll views take their offsets from the bundle here.
			horizontalGridScrollView.setScrollX(savedInstanceState.getInt(SCROLL_X_INSTANCE));
			verticalGridScrollView.setScrollY(savedInstanceState.getInt(SCROLL_Y_INSTANCE));
		}
	}

	private static final String SCROLL_X_INSTANCE = "scroll-x";
	private static final String SCROLL_Y_INSTANCE = "scroll-y";

	@OnClick(R.id.error_try_again)
	public void onReloadPressed() {
		// Retrying goes back through the calendar manager rather than calling loadData directly.
		calendarManager.showCalendar();
	}

	@Override
	public void showDay() {
		// Handles a newly selected day: it closes any open detail, drops the current program list,
		// stops pending requests and loads again. The channel list is kept and is refetched only
		// once it has expired.
		closeDetail();
		epgList = null;
		cancelDataLoad();
		loadData();
	}

	/**
	 * Zrusi nacitavanie dat, v pripade pouzitia pre dalsi den alebo refresh existujucich dat
	 */
	private void cancelDataLoad() {
		// The aborts run on a separate thread, but join makes the caller wait, so both callback
		// fields are null when this returns normally. An interrupted wait is only printed.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (channelListAjaxCallback != null) {
					channelListAjaxCallback.abort();
					channelListAjaxCallback = null;
				}

				if (epgListAjaxCallback != null) {
					epgListAjaxCallback.abort();
					epgListAjaxCallback = null;
				}
			}
		});

		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works in two stages. Without a valid channel list, it fetches channels, and the callback
	 * calls loadData again, which then takes the program branch. With a valid channel list, it
	 * refetches programs when they are missing, expired or the channel ids have changed; otherwise
	 * it redraws from memory.
	 */
	private void loadData() {
		String secureCode = MyApplication.getInstance().getConf().getSecurePairingCode();
		long now = System.currentTimeMillis();

		if (channelList == null || channelListExpiration < now) {
			if (Config.DEBUG) {
				Log.d("LoadData", "Loading new data.");
			}
			setState(LOADING_STATE);

			// A 401 response starts pairing; any other failure, or an empty channel array, shows
			// the error view.
			channelListAjaxCallback = new FragmentAjaxCallback<Channel[]>(this, getAQ()) {
				@Override
				protected void fragmentCallback(String url, Channel[] result, AjaxStatus status) {
					if (channelListAjaxCallback != null && channelListAjaxCallback == this) {
						channelListAjaxCallback = null;
						if (result != null) {
							if (result.length > 0) {
								channelList = Arrays.asList(result);
								channelListExpiration = System.currentTimeMillis() + Config.CHANNEL_LIST_CACHE_EXPIRE;
								StringBuilder sb = new StringBuilder();
								for (Channel channel : channelList) {
									sb.append(channel.id);
									sb.append(",");
								}
								hashCodeOld = hashCodeNew;
								// For example, on the first fetch old becomes -2 and new becomes
								// the ids' hash, so they differ and programs are fetched. A later
								// fetch with the same ids sets old and new to the same hash.
								hashCodeNew = sb.toString().hashCode();
								// Re-entering loadData now takes the second branch, since
								// channelList is set and has a fresh expiry.
								loadData();
							} else {
								setState(ERROR_STATE);
							}
						} else {
							if (status.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
								PairingActivity.start(EpgFragment.this.getActivity());
							} else {
								setState(ERROR_STATE);
							}
						}
					}
				}
			};

			// The expiry value is also passed to AQuery as its own cache time for this URL.
			getAQ().ajax(UrlHelper.getChannelListUrl(secureCode), Channel[].class, Config.CHANNEL_LIST_CACHE_EXPIRE, channelListAjaxCallback);
		} else {
			if (epgList == null || epgListExpiration < now || hashCodeOld != hashCodeNew) {
				if (Config.DEBUG) {
					if (hashCodeOld != hashCodeNew)
						Log.d("LoadData", "Channals just changed! old:" + String.valueOf(hashCodeOld) + " new:" + String.valueOf(hashCodeNew));
				}
				refreshEpg();
			} else {
				showData();
			}
		}
	}

	/**
	 * Fetches the EPG for the selected day and all channels; a URL already in epgItemListCache is
	 * shown without a request until the lists expire.
	 */
	public void refreshEpg() {
		String secureCode = MyApplication.getInstance().getConf().getSecurePairingCode();
		long now = System.currentTimeMillis();

		// The channels' epg ids, in channel-list order, form the request and therefore the cache
		// key.
		Long[] channels = new Long[channelList.size()];
		for (int i = 0; i < channelList.size(); i++) {
			channels[i] = channelList.get(i).epgId;
		}
		String url = UrlHelper.getEpgForDayUrl(secureCode, calendarManager.getSelectedDay(), channels);
		// There is one expiry for the whole cache: once it has passed, every cached URL is
		// dropped, not only this one.
		if (epgListExpiration < now) {
			epgItemListCache.clear();
		}
		// A cache hit skips loading, and the list is shown directly.
		epgList = epgItemListCache.get(url);
		if (epgList == null) {
			setState(LOADING_STATE);
			epgListAjaxCallback = new FragmentAjaxCallback<EpgForDay>(this, getAQ()) {
				@Override
				protected void fragmentCallback(String url, EpgForDay result, AjaxStatus status) {
					if (epgListAjaxCallback != null && epgListAjaxCallback == this) {
						epgListAjaxCallback = null;
						if (result != null) {
							if (result.data.length > 0) {
								epgList = Arrays.asList(result.data);
								epgItemListCache.put(url, epgList);
								epgListExpiration = System.currentTimeMillis() + Config.EPG_FOR_DAY_CACHE_EXPIRE;

								Config conf = MyApplication.getInstance().getConf();
								// This is read before the new limits are stored. If either earlier
								// limit was zero or negative, the calendar is rebuilt with this
								// response's limits instead of drawing the grid straight away.
								boolean showCalendar = (conf.getEpgHoursBack() <= 0 || conf.getEpgHoursForward() <= 0);

								conf.setEpgHoursBack(result.hoursBack);
								conf.setEpgHoursForward(result.hoursForward);
								if (showCalendar) {
									calendarManager.showCalendar(null);
								} else {
									showData();
								}
							} else {
								setState(ERROR_STATE);
							}
						} else {
							if (status.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
								PairingActivity.start(EpgFragment.this.getActivity());
							} else {
								setState(ERROR_STATE);
							}
						}
					}
				}
			};
			getAQ().ajax(url, EpgForDay.class, Config.EPG_FOR_DAY_CACHE_EXPIRE, epgListAjaxCallback);
		} else {
			showData();
		}
	}

	/**
	 * Rebuilds the grids from channelList and epgList; each part is skipped when its list is null
	 * or empty. The state switches to the grid only when programs exist, so with channels but no
	 * programs the current state view stays.
	 */
	private void showData() {
		Config conf = MyApplication.getInstance().getConf();
		// vypocita sirku riadku pre kanal (pre kazdy kanal jeden riadok s 1 prvkom, riadky su vysoke GRID_LINE_HEIGHT)
		if (channelList != null && channelList.size() > 0) {
			// Keyed by row index, which is also the grid item id, so fillView finds the row's
			// channel.
			LongSparseArray<Channel> channelById = new LongSparseArray<Channel>(channelList.size());
			List<GridLine> lines = new ArrayList<GridLine>(channelList.size());

			for (int i = 0; i < channelList.size(); i++) {
				Channel channel = channelList.get(i);
				channelById.put(i, channel);
				List<GridItem> lineItems = new ArrayList<GridItem>(1);
				{
					GridItem gridItem = new GridItem();
					gridItem.id = i;
					gridItem.left = 0;
					gridItem.right = GRID_LINE_HEIGHT;
					gridItem.viewType = GRID_VIEW_TYPE_CHANNEL;
					lineItems.add(gridItem);
				}
				GridLine line = new GridLine();
				line.setTop(GRID_LINE_HEIGHT * i);
				line.setHeight(GRID_LINE_HEIGHT);
				line.setItems(lineItems);
				lines.add(line);
			}
			channelGrid.setAdapter(new EpgChannelAdapter(channelById));
			channelGrid.setLines(lines);
		}

		// Expects epgList grouped by item.id, which matches a channel's epgId, with the groups in
		// channelList order; each change of id closes a line.
		if (epgList != null && epgList.size() > 0) {
			itemById = new LongSparseArray<EPGItem>(epgList.size());
			List<GridLine> lines = new ArrayList<GridLine>(channelList.size());
			List<GridItem> lineItems = new ArrayList<GridItem>();
			Calendar hoursBackLimit = Calendar.getInstance();
			hoursBackLimit.add(Calendar.HOUR_OF_DAY, -conf.getEpgHoursBack());
			Calendar hoursForwardLimit = Calendar.getInstance();
			hoursForwardLimit.add(Calendar.HOUR_OF_DAY, conf.getEpgHoursForward());

			// In seconds, these bounds clip the grid to the selected day and to the window from
			// hoursBack before now to hoursForward after now; minStart is pixel 0. For example, if
			// the selected day is today, it is 15:00 and hoursBack is 2, minStart is 13:00.
			long minStart = Math.max(calendarManager.getSelectedDay().getTimeInMillis(), hoursBackLimit.getTimeInMillis()) / 1000;
			long maxEnd = Math.min(calendarManager.getSelectedDay().getTimeInMillis() + 86400 * 1000, hoursForwardLimit.getTimeInMillis()) / 1000;

			long actualId = epgList.get(0).id;
			int lineIndex = 0;
			int itemId = 1;

			Iterator<Channel> channelIterator = channelList.iterator();
			Channel channel = channelIterator.next();

			for (EPGItem item : epgList) {

				// On a new group, channels before the finished group that have no programs get
				// empty lines; then the finished group's items fill its own channel's line, so
				// each line index stays equal to its channel index.
				if (item.id != actualId) {
					// doplni prazdnymi riadkami riadky za riadkami v ktorych sú nejake položky
					// jezeli je channel.epgId != id potom riadok tohoto channelu nema zadnu epgItem
					while (channel.epgId != actualId) {
						// pridaj prazdny riadok
						addLine(lines, new ArrayList<GridItem>(), lineIndex);
						lineIndex++;
						channel = channelIterator.next();
					}
					addLine(lines, lineItems, lineIndex);
					channel = channelIterator.next();
					lineItems = new ArrayList<GridItem>();
					actualId = item.id;
					lineIndex++;
				}

				// The clip test comes after the group switch, so a channel whose programs all fall
				// outside the window still gets its empty line.
				if (item.end < minStart) {
					// program skoncil pred vybranym dnom, pre nas to nema zmysel
					continue;
				}
				if (item.start > maxEnd) {
					// program zacina po vybranom dni, pre nas to nema zmysel
					continue;
				}

				{
					GridItem gridItem = new GridItem();
					gridItem.id = itemId;
					// The cast applies before the division. For example, with 6 s per pixel and
					// minStart at 00:00, a program from 01:30 to 02:00 gets left 5400/6 = 900 and
					// right 7200/6 = 1200; a program that crosses a window edge is cut at that
					// edge.
					gridItem.left = (int) (Math.max(item.start, minStart) - minStart) / GRID_SECONDS_PER_PIXEL;
					gridItem.right = (int) (Math.min(item.end, maxEnd) - minStart) / GRID_SECONDS_PER_PIXEL;
					gridItem.viewType = GRID_VIEW_TYPE_EPG;
					lineItems.add(gridItem);
					item.getDuration();
					itemById.put(itemId, item);
					itemId++;
				}

			}
			// The last group's line is added here, because the loop closes a line only when the id
			// changes.
			addLine(lines, lineItems, lineIndex);

			epgGrid.setAdapter(new EpgGridAdapter(itemById));
			epgGrid.setLines(lines);
			// The grid and the timeline both get minStart in milliseconds as their time origin.
			epgGrid.setStartTimestamp(minStart * 1000);
			final int timelineHeight = getResources().getDimensionPixelSize(R.dimen.epg_timeline_heigh);
			// Posted so the scroll is set after the layout that gives the grids the new lines'
			// width; the scroll views clamp to the width from the last layout.
			horizontalGridScrollView.post(new Runnable() {
				@Override
				public void run() {
					// skroluj tak, aby bol cas na skrolovanie v strede
					final int autoScrollTo = (int) (((calendarManager.getTimeToScrollTo().getTimeInMillis() / 1000 - minStart) / GRID_SECONDS_PER_PIXEL) - horizontalGridScrollView.getWidth() / 2);
					int scrollX = Math.max(Math.min(autoScrollTo, horizontalGridScrollView.getMaxScroll()), 0);
					horizontalGridScrollView.setScrollX(scrollX);
					timelineScrollView.setScrollX(scrollX);
				}
			});

			List<GridItem> timelineItems = new ArrayList<GridItem>();
			// 48 half-hour marks from the selected day's time cover 24 hours, and marks outside
			// minStart..maxEnd are skipped. Each mark's id is its time in ms, and each mark is
			// GRID_HOUR_WIDTH wide.
			for (int i = 0; i < 48; i++) {
				Calendar itemTime = (Calendar) calendarManager.getSelectedDay().clone();
				itemTime.add(Calendar.MINUTE, i * 30);
				long itemTimeSec = itemTime.getTimeInMillis() / 1000;
				if (itemTimeSec < minStart) {
					continue;
				}
				if (itemTimeSec > maxEnd) {
					continue;
				}

				GridItem gridItem = new GridItem();
				gridItem.id = itemTimeSec * 1000;
				gridItem.left = (int) ((itemTimeSec - minStart) / GRID_SECONDS_PER_PIXEL);
				gridItem.right = gridItem.left + GRID_HOUR_WIDTH;
				gridItem.viewType = GRID_VIEW_TYPE_TIMELINE;
				timelineItems.add(gridItem);
			}
			List<GridLine> timelines = new ArrayList<GridLine>(1);
			{
				GridLine line = new GridLine();
				line.setTop(0);
				line.setHeight(timelineHeight);
				line.setItems(timelineItems);
				timelines.add(line);
			}

			timelineGrid.setAdapter(new EpgTimelineAdapter(getActivity()));
			timelineGrid.setLines(timelines);
			timelineGrid.setStartTimestamp(minStart * 1000);

			// The label compares whole Calendar values, so the selected day matches today,
			// yesterday or tomorrow only if it equals these day starts. Any other day is shown as
			// a short weekday plus day.month, lowercased.
			Calendar today = DateUtils.dayStart(Calendar.getInstance());
			Calendar yesterday = (Calendar) today.clone();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			Calendar tomorrow = (Calendar) today.clone();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			if (calendarManager.getSelectedDay().equals(yesterday)) {
				selectedDay.setText(R.string.epg_day_relative_yesterday);
			} else if (calendarManager.getSelectedDay().equals(today)) {
				selectedDay.setText(R.string.epg_day_relative_today);
			} else if (calendarManager.getSelectedDay().equals(tomorrow)) {
				selectedDay.setText(R.string.epg_day_relative_tommorow);
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("EE d.M.");
				String day = dateFormat.format(calendarManager.getSelectedDay().getTime()).toLowerCase();
				selectedDay.setText(day);
			}
			setState(EPG_STATE);
		} // if epg item list exists
	}

	/**
	 * An empty item list adds an empty line, so the line index stays the channel's index.
	 */
	private void addLine(List<GridLine> lines, List<GridItem> lineItems, int lineIndex) {
		// A line's top is its index times GRID_LINE_HEIGHT, matching the channel column rows built
		// in showData.
		GridLine line = new GridLine();
		line.setTop(GRID_LINE_HEIGHT * lineIndex);
		line.setHeight(GRID_LINE_HEIGHT);
		line.setItems(lineItems);
		lines.add(line);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attaching to an activity that does not implement EpgFragmentListener fails with a
			// ClassCastException naming that activity.
			mListener = (EpgFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement EpgFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Hides all three views first, so exactly one is visible afterwards; a value other than the
	 * three constants leaves all of them hidden.
	 */
	private void setState(final int gState) {
		epgView.setVisibility(View.INVISIBLE);
		loadingView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);

		switch (gState) {
			case EPG_STATE:
				epgView.setVisibility(View.VISIBLE);
				break;
			case LOADING_STATE:
				loadingView.setVisibility(View.VISIBLE);
				break;
			case ERROR_STATE:
				errorView.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void onGridItemClicked(int gLine, int gItem) {
		openDetail(gLine, gItem);
	}

	/**
	 * A first tap on a program opens the detail. While a detail is open, tapping the shown page's
	 * index closes it, and tapping any other index turns the pager there.
	 */
	private void openDetail(int gLine, int gItem) {
		if (openedLine < 0) {
			GridLine line = epgGrid.getLines().get(gLine);
			GridItem item = line.getItems().get(gItem);
			// Grid lines and channels share indexes, as built in showData.
			Channel channel = channelList.get(gLine);

			int verticalGridScrollViewScrollY, epgGridScrollY;
			int lineTop = line.getTop();
			int verticalScrollViewHeight = verticalGridScrollView.getHeight() - verticalGridScrollView.getPaddingBottom() - verticalGridScrollView.getPaddingTop();
			int verticalMaxScroll = Math.max(0, epgGrid.getHeight() - verticalScrollViewHeight);

			// Brings the line to the top. If the scroll view can reach lineTop, it scrolls there
			// alone and the grid keeps its own scrollY; otherwise the scroll view goes to its
			// maximum and the grid scrolls the rest. For example, lineTop 900 and a maximum of 600
			// give 600 and 300.
			if (verticalMaxScroll > lineTop) {
				verticalGridScrollViewScrollY = lineTop;
				epgGridScrollY = epgGrid.getScrollY();
			} else {
				verticalGridScrollViewScrollY = verticalMaxScroll;
				epgGridScrollY = lineTop - verticalMaxScroll;
			}

			int horizontalGridScrollViewScrollX = item.left;

			// The pager starts collapsed and grows from its top edge once the scroll animation
			// ends.
			detailPager.setScaleY(0);
			detailPager.setVisibility(View.VISIBLE);
			detailPagerGlass.setVisibility(View.VISIBLE);
			// The page listener is removed while the adapter and first page are set, and is added
			// back only when the opening animation ends, so these steps do not scroll the grid.
			detailPager.setOnPageChangeListener(null);
			DetailPagerAdapter adapter = new DetailPagerAdapter
					(getChildFragmentManager(), line, itemById, channel, horizontalGridScrollView, getView().getWidth());
			detailPager.setAdapter(adapter);
			detailPager.setCurrentItem(gItem);

			ObjectAnimator animGridVertical = ObjectAnimator.ofInt(verticalGridScrollView, "scrollY", verticalGridScrollViewScrollY);
			ObjectAnimator animChannels = ObjectAnimator.ofInt(channelScrollView, "scrollY", verticalGridScrollViewScrollY);
			ObjectAnimator animGridHorizontal = ObjectAnimator.ofInt(horizontalGridScrollView, "scrollX", horizontalGridScrollViewScrollX);
			ObjectAnimator animTimeline = ObjectAnimator.ofInt(timelineScrollView, "scrollX", horizontalGridScrollViewScrollX);

			ObjectAnimator animEpgGridVertical = ObjectAnimator.ofInt(epgGrid, "scrollY", epgGridScrollY);
			ObjectAnimator animChannelsGridVertical = ObjectAnimator.ofInt(channelGrid, "scrollY", epgGridScrollY);

			// Phase one runs all six scrolls together for 200 ms after a 50 ms delay. Phase two
			// starts when it ends: it highlights the first visible line, unfolds the pager and
			// animates the grids' line shift around gLine by the pager's height.
			AnimatorSet animSet = new AnimatorSet();
			animSet.play(animGridVertical)
					.with(animGridHorizontal)
					.with(animEpgGridVertical)
					.with(animChannelsGridVertical)
					.with(animChannels)
					.with(animTimeline);
			animSet.setDuration(200);
			animSet.setStartDelay(50);
			animSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					channelGrid.setFirstVisibleColor(getResources().getColor(R.color.background_active));
					epgGrid.setFirstVisibleColor(getResources().getColor(R.color.background_active));

					detailPager.setPivotY(0);

					PropertyValuesHolder animDetailPagerHeight = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
					final ObjectAnimator animDetailPager = ObjectAnimator.ofPropertyValuesHolder(detailPager, animDetailPagerHeight);

					epgGrid.setLineShiftPivot(gLine);
					channelGrid.setLineShiftPivot(gLine);

					ObjectAnimator animShiftEpgGrid = ObjectAnimator.ofInt(epgGrid, "lineShift", 0, detailPager.getHeight());
					ObjectAnimator animShiftChannels = ObjectAnimator.ofInt(channelGrid, "lineShift", 0, detailPager.getHeight());

					AnimatorSet animSet = new AnimatorSet();

					animSet.play(animDetailPager)
							.with(animShiftEpgGrid)
							.with(animShiftChannels);
					animSet.setDuration(200);
					animSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// The view may have been destroyed during the animation, since reset
							// nulls detailPager.
							if (detailPager != null) {
								ViewPager.OnPageChangeListener listener = (ViewPager.OnPageChangeListener) detailPager.getAdapter();
								detailPager.setOnPageChangeListener(listener);
							}
						}
					});
					animSet.start();
				}
			});
			animSet.start();

			// Vertical scrolling stays locked while a detail is open. openedLine is set at once,
			// before the animations finish.
			verticalGridScrollView.setScrollingLocked(true);
			channelScrollView.setScrollingLocked(true);
			openedLine = gLine;
		} else {
			if (detailPager.getCurrentItem() == gItem) {
				closeDetail();
			} else {
				detailPager.setCurrentItem(gItem);
			}
		}
	}

	/**
	 * Reverses openDetail. It folds the pager and removes the line shift, then clears the
	 * highlight and scrolls the grids' own scrollY back to 0, and finally hides the pager and the
	 * glass. Scrolling is unlocked and openedLine is reset immediately, not when the animations
	 * end.
	 */
	public void closeDetail() {
		if (openedLine >= 0) {
			AnimatorSet animSet = new AnimatorSet();

			detailPager.setPivotY(0);

			PropertyValuesHolder animDetailPagerHeight = PropertyValuesHolder.ofFloat("scaleY", 1, 0);
			final ObjectAnimator animDetailPager = ObjectAnimator.ofPropertyValuesHolder(detailPager, animDetailPagerHeight);

			epgGrid.setLineShiftPivot(openedLine);
			channelGrid.setLineShiftPivot(openedLine);

			animSet.play(animDetailPager)
					.with(ObjectAnimator.ofInt(epgGrid, "lineShift", detailPager.getHeight(), 0))
					.with(ObjectAnimator.ofInt(channelGrid, "lineShift", detailPager.getHeight(), 0));
			animSet.setDuration(200);
			animSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					epgGrid.setFirstVisibleColor(0);
					channelGrid.setFirstVisibleColor(0);
					int epgGridScrollY = 0;

					ObjectAnimator animEpgGridVertical = ObjectAnimator.ofInt(epgGrid, "scrollY", epgGridScrollY);
					ObjectAnimator animChannelsGridVertical = ObjectAnimator.ofInt(channelGrid, "scrollY", epgGridScrollY);

					AnimatorSet animSet = new AnimatorSet();
					animSet.play(animEpgGridVertical)
							.with(animChannelsGridVertical);
					animSet.setDuration(200);
					animSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							if (detailPager != null) {
								detailPager.setVisibility(View.INVISIBLE);
								detailPagerGlass.setVisibility(View.INVISIBLE);
							}
						}
					});
					animSet.start();
				}
			});
			animSet.start();

			verticalGridScrollView.setScrollingLocked(false);
			channelScrollView.setScrollingLocked(false);
			openedLine = -1;
		}
	}

	/**
	 * Returns true when the back press was used to close an open detail, and false so the caller
	 * handles it otherwise.
	 */
	public boolean onBackPressed() {
		if (openedLine < 0) {
			return false;
		} else {
			closeDetail();
			return true;
		}
	}

	@Override
	public void onOneMinutePassed() {
		// Redraws the fragment's view once a minute while the fragment is resumed.
		getView().invalidate();
	}

	/**
	 * Kept as the row view's tag, so fillView does not look up the logo again.
	 */
	public static class ChannelViewHolder {
		@InjectView(R.id.channel_logo)
		protected ImageView logo;

		public ChannelViewHolder(View gView) {
			ButterKnife.inject(this, gView);
		}
	}

	public class EpgChannelAdapter extends GridAdapter {

		LongSparseArray<Channel> channelById;

		public EpgChannelAdapter(LongSparseArray<Channel> gChannelById) {
			channelById = gChannelById;
		}

		@Override
		public View createView(int gViewType, ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_epg_channel_list_item, parent, false);
			view.setTag(new ChannelViewHolder(view));
			return view;
		}

		@Override
		public void fillView(long gId, int gViewType, View gView) {
			// gId is the row index set in showData. The two true flags ask AQuery to use both its
			// memory cache and its file cache for the logo.
			final ChannelViewHolder holder = (ChannelViewHolder) gView.getTag();

			Channel channel = channelById.get(gId);
			MyAQuery aq = getAQ();

			aq.id(holder.logo).image(channel.logo, true, true);
		}
	}

	/**
	 * Pages are the opened line's grid items in order, so a page index equals an item index in
	 * that line. Each page is a detail fragment for its program and the line's channel.
	 */
	private class DetailPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		private List<GridItem> items;
		private LongSparseArray<EPGItem> itemById;
		private Channel channel;
		private MyHorizontalScrollView horizontalScrollview;
		private int screenWidth;

		public DetailPagerAdapter(FragmentManager childFragmentManager, GridLine gLine,
								  LongSparseArray<EPGItem> gItemById, Channel gChannel,
								  MyHorizontalScrollView gHorizontalScrollView, int gScreenWidth) {
			super(childFragmentManager);
			items = gLine.getItems();
			itemById = gItemById;
			channel = gChannel;
			horizontalScrollview = gHorizontalScrollView;
			screenWidth = gScreenWidth;
		}

		@Override
		public Fragment getItem(int position) {
			long itemId = items.get(position).id;
			EPGItem item = itemById.get(itemId);
			return EpgDetailFragment.newInstance(item, channel);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Moves the grid with the pager by scaling swipe pixels from screen width to program
			// width. For example, a 540 px program on a 1080 px screen swiped 400 px scrolls to
			// its left edge plus 200.
			GridItem item = items.get(position);
			int itemWidth = item.right - item.left;
			float itemScreenRatio = (float) itemWidth / (float) screenWidth;

			int gridScroll = item.left + (int) (positionOffsetPixels * itemScreenRatio);
			horizontalScrollview.setScrollX(gridScroll);
			timelineScrollView.setScrollX(gridScroll);
			epgGrid.invalidate();
		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	public interface EpgFragmentListener {

	}
}
