/*
 * Shows a list of channels, each with its current program, fetched in two stages. First comes a
 * channel list request, then an EPG request for those channels' epgIds over the next 24 hours.
 * loadData picks the stage from the cached lists, their expiry times and a hash of the channel
 * ids. Each callback stores its result and calls back into loadData or showData, so a full load
 * runs channels, then EPG, then showData. setState switches between the list, loading, error and
 * empty views, and a one-minute clock redraws rows while the fragment is resumed.
 */
package tv.melnolia.android.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import tv.melnolia.android.Config;
import tv.melnolia.android.MyApplication;
import tv.melnolia.android.R;
import tv.melnolia.android.activity.MainActivity;
import tv.melnolia.android.activity.PairingActivity;
import tv.melnolia.android.aquery.FragmentAjaxCallback;
import tv.melnolia.android.aquery.MyAQuery;
import tv.melnolia.android.aquery.UrlHelper;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EPGList;
import tv.melnolia.android.utils.OneMinuteClock;

public class ChanelListFragment extends BaseFragment implements OneMinuteClock.OneMinuteListener {
    /**
     * Values understood only by setState; any other value leaves all four views hidden.
     */
    private static final int LIST_STATE = 1;
    private static final int LOADING_STATE = 2;
    private static final int ERROR_STATE = 3;
    private static final int EMPTY_STATE = 4;
    /**
     * Bound by the generated view injector in onCreateView and nulled again in onDestroyView.
     */
    @InjectView(R.id.list) protected ListView list;
    @InjectView(R.id.loading) protected View loadingView;
    @InjectView(R.id.error) protected View errorView;
    @InjectView(R.id.empty) protected View emptyView;

    private ChannelListFragmentListener mListener;

    /**
     * Kept across configuration changes because the instance is retained; epgList stays null until
     * the first non-empty EPG response.
     */
    private List<Channel> channelList;
    private List<EPGItem> epgList;
    /**
     * Absolute times in epoch milliseconds; once a time is earlier than now, loadData refetches
     * that list.
     */
    private long channelListExpiration;
    private long epgListExpiration;
    private ChanelAdapter adapter;
    /**
     * Index of the checked row, or -1 when none is checked.
     */
    private int position = -1;

    /**
     * Hashes of the comma-joined channel ids. Both change only when a channel list arrives. After
     * the first load they are -2 and the new hash, so they stay unequal and every loadData takes
     * the EPG branch until the next channel reload.
     */
    private int hashCodeOld = -1;
    private int hashCodeNew = -2;

    public static ChanelListFragment newInstance(){
        ChanelListFragment fragment = new ChanelListFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Must run before setChoiceMode, because list is null until it is injected.
        ButterKnife.inject(this, view);

        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance keeps its lists and expiry times, so a recreated view can show
        // cached data at once.
        setRetainInstance(true);

        if(channelList != null && epgList != null){
            showData();
        }else{
            loadData();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ButterKnife.reset(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; when both caches are fresh and the hashes match, it only calls
        // showData.
        loadData();

        // Added here and removed in onPause, so clock ticks reach the fragment only while it is
        // resumed.
        MyApplication.getInstance().getOneMinuteClock().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MyApplication.getInstance().getOneMinuteClock().removeListener(this);
    }

    @OnClick({R.id.empty_try_again, R.id.error_try_again})
    public void onReloadPressed() {
        loadData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ChannelListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PairingFragmentListener");
        }
    }

    /**
     * Runs one of three paths: fetch channels when there are none or they have expired, fetch EPGs
     * when those are missing, expired or the channel ids changed, or else just show what is
     * cached.
     */
    private void loadData(){
        String secureCode = MyApplication.getInstance().getConf().getSecurePairingCode();
        long now = System.currentTimeMillis();
        if(channelList == null || channelListExpiration < now){
            if (Config.DEBUG) {
                Log.d("LoadData", "Loading new data.");
            }
            setState(LOADING_STATE);

            final FragmentAjaxCallback<Channel[]> callback = new FragmentAjaxCallback<Channel[]>(this, getAQ()){
                @Override
                protected void fragmentCallback(String url, Channel[] json, AjaxStatus status) {
                    if(json != null){
                        if(json.length > 0){
                            // Arrays.asList gives a fixed-size list backed by the response array.
                            channelList = Arrays.asList(json);
                            channelListExpiration = System.currentTimeMillis() + Config.CHANNEL_LIST_CACHE_EXPIRE;

                            // Builds for example "a,b," for ids a and b. The same ids in a
                            // different order give another string, so a reorder also counts as a
                            // change.
                            StringBuilder sb = new StringBuilder();
                            for(Channel c : channelList){
                                sb.append(c.id + ",");
                            }
                            hashCodeOld = hashCodeNew;
                            hashCodeNew = sb.toString().hashCode();

                            // The channel list is now fresh, so this call goes to the EPG branch
                            // and starts refreshEpg. showData then shows the channels at once,
                            // with whatever EPG list is already held.
                            loadData();
                            showData();
                        }else {
                            // An empty response leaves the cached lists and expiry untouched.
                            setState(EMPTY_STATE);
                        }
                    }else{
                        // A null result with HTTP 401 sends the user to pairing; any other failure
                        // shows the error view.
                        if(status.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                            PairingActivity.start(getActivity());
                        }else{
                            setState(ERROR_STATE);
                        }
                    }
                }
            };

            // The cache expiry used for the list is also passed as this request's cache expiry.
            getAQ().ajax(UrlHelper.getChannelListUrl(secureCode), Channel[].class, Config.CHANNEL_LIST_CACHE_EXPIRE, callback);
        }else{
            if(epgList == null || epgListExpiration < now || hashCodeOld != hashCodeNew){
                if (Config.DEBUG && hashCodeOld != hashCodeNew) {
                    Log.d("LoadData", "Channals just changed! old:" + String.valueOf(hashCodeOld) + " new:" + String.valueOf(hashCodeNew));
                }
                refreshEpg();
            }else{
                showData();
            }
        }
    }

    private void refreshEpg() {
        String secureCode = MyApplication.getInstance().getConf().getSecurePairingCode();
        long now = System.currentTimeMillis();
        // The window spans 24 * 60 * 60 * 1000 = 86,400,000 ms from now.
        long plus24hours = now + 24 * 60 * 60 * 1000;

        // Ids follow the order of channelList and come from each channel's epgId, not its id.
        Long[] channelIds  = new Long[channelList.size()];
        for(int i=0; i<channelList.size(); i++){
            channelIds[i] = channelList.get(i).epgId;
        }

        Config conf = MyApplication.getInstance().getConf();
        // The last successful EPG URL is reused while its cached file exists and is younger than
        // EPG_LIST_CACHE_EXPIRE. Its time window and ids are then the ones from when it was built.
        // Otherwise a new URL is built from now, and a stale file is deleted first.
        String epgUrl = conf.getLastEpgUrl();
        if (epgUrl == null) {
            epgUrl = UrlHelper.getEpgUrl(secureCode, now, plus24hours, channelIds);
        } else {
            File file = getAQ().getCachedFile(epgUrl);
            if (file == null) {
                epgUrl = UrlHelper.getEpgUrl(secureCode, now, plus24hours, channelIds);
            } else if (System.currentTimeMillis() - file.lastModified() > Config.EPG_LIST_CACHE_EXPIRE) {
                file.delete();
                epgUrl = UrlHelper.getEpgUrl(secureCode, now, plus24hours, channelIds);
            }
        }
        FragmentAjaxCallback<EPGItem[]> callback = new FragmentAjaxCallback<EPGItem[]>(this, getAQ()){
            @Override
            protected void fragmentCallback(String url, EPGItem[] json, AjaxStatus status) {
                if(json != null){
                    if(json.length > 0){
                        // Saves the URL of this non-empty response so the next refreshEpg can
                        // reuse its cached file.
                        MyApplication.getInstance().getConf().setLastEpgUrl(url);
                        epgList = Arrays.asList(json);
                        epgListExpiration = System.currentTimeMillis() + Config.EPG_LIST_CACHE_EXPIRE;

                        showData();
                    }else{
                        // An empty EPG array throws only in debug builds; otherwise nothing
                        // changes and the current view state stays.
                        if (Config.DEBUG) {
                            throw new RuntimeException("There are no EPGs :-O");
                        }
                    }
                }else{
                    if(status.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                        PairingActivity.start(getActivity());
                    }else{
                        setState(ERROR_STATE);
                    }
                }
            }
        };
        // Freshness of the cached file is checked above, before the URL is chosen; the callback
        // turns on file and memory caching for the request.
        callback.url(epgUrl);
        callback.type(EPGItem[].class);
        callback.fileCache(true);
        callback.memCache(true);
        callback.expire(0);
        getAQ().ajax(callback);
    }

    /**
     * The adapter is created once and then always handed the current lists, so its row count
     * follows channelList. This needs an attached listener and a bound list view.
     */
    protected void showData(){
        if(adapter == null){
            adapter = new ChanelAdapter(epgList, channelList);
        }
        adapter.setChanelList(channelList);
        adapter.setEpgLists(epgList);
        mListener.setChannelAndEPG(channelList, epgList);

        // The adapter is attached only once; later calls rely on the notifyDataSetChanged in the
        // setters.
        if (list.getAdapter() == null) {
            list.setAdapter(adapter);
        }

        setState(LIST_STATE);
    }

    private void setState(int gState) {
        // Every view is hidden first, so exactly one is visible after a known state.
        list.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);

        switch (gState) {
            case LIST_STATE:
                list.setVisibility(View.VISIBLE);
                break;
            case LOADING_STATE:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case ERROR_STATE:
                errorView.setVisibility(View.VISIBLE);
                break;
            case EMPTY_STATE:
                emptyView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no reference to a detached activity is kept.
        mListener = null;
    }

    public interface ChannelListFragmentListener {
        public void setChannelAndEPG(List<Channel> channelList, List<EPGItem> epgList);
    }

    @OnItemClick(R.id.list)
    protected void onItemClick(int position) {
        // A click on the already checked row does nothing.
        if (this.position != position) {
            Channel gItem = channelList.get(position);
            adapter.setItemChecked(position);
            setListItemChecked(position, true);
            // Returns null when no EPGs are loaded for this channel's epgId.
            EPGList gEPGList = ((ChanelAdapter) list.getAdapter()).getEpgList(gItem.epgId);
            // The host is cast to MainActivity here, a stricter requirement than the listener
            // interface checked in onAttach.
            if (gItem != null) {

                ((MainActivity) getActivity()).showChannel(gItem, gEPGList, position);
            }
        }
    }

    /**
     * Keeps the ListView check state, this.position and the adapter's highlight in step. With
     * false, both are reset to -1 whatever position is given.
     */
    public void setListItemChecked(int position, boolean state) {
        list.setItemChecked(position, state);
        if (state) {
            this.position = position;
            adapter.setItemChecked( position);
        } else {
            this.position = -1;
            adapter.setItemChecked( -1);
        }
    }

    /**
     * Scrolls back to the checked row; does nothing when no row is checked.
     */
    public void moveListToCorrectPosition() {
        if (position != -1) {
            list.requestFocusFromTouch();
            list.setSelection(position);
        }
    }

    @Override
    public void onOneMinutePassed() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One row per channel. EPG items are grouped by their id in a LongSparseArray, and rows look
     * them up by the channel's epgId. itemChecked picks the highlighted row.
     */
    private class ChanelAdapter extends BaseAdapter {
        private List<Channel> chanelList;
        private LongSparseArray<EPGList> epgLists;
        private int itemChecked = -1;

        public ChanelAdapter(List<EPGItem> gEpgList, List<Channel> gChanelList) {
            initEpgList(gEpgList);
            this.chanelList = gChanelList;
        }

        public void setChanelList(List<Channel> chanelList) {
            this.chanelList = chanelList;
            notifyDataSetChanged();
        }

        public void setEpgLists(List<EPGItem> epgLists) {
            initEpgList(epgLists);
            notifyDataSetChanged();
        }

        /**
         * Starts a new group each time the id changes, and later runs of an id are appended to its
         * earlier group. For ids 5,5,7,5 the result is 5:[1st,2nd,4th] and 7:[3rd]. A non-null
         * list must not be empty, because get(0) runs first.
         */
        private void initEpgList(List<EPGItem> gEpgList) {
            if(gEpgList != null){
                LongSparseArray<EPGList> list = new LongSparseArray<EPGList>();
                long actualId = gEpgList.get(0).id;
                EPGList actualList = new EPGList();

                for (Iterator<EPGItem> iterator = gEpgList.iterator(); iterator.hasNext();) {
                    EPGItem i = iterator.next();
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
                // store the last group
                if (list.get(actualId) == null) {
                    list.put(actualId, actualList);
                } else {
                    list.get(actualId).addAll(actualList);
                }
                // The map is built in full before it replaces the old one.
                epgLists = list;
            }else{
                epgLists = null;
            }
        }

        @Override
        public int getCount() {
            return chanelList.size();
        }

        @Override
        public Object getItem(int i) {
            return chanelList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the hashCode of the channel's id.
            return chanelList.get(i).id.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelViewHolder holder;
            // A new row is inflated only when there is no view to recycle; the holder travels with
            // the view in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_list_item, parent, false);
                holder = new ChannelViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) convertView.getTag();
            }

            final Channel gItem = chanelList.get(position);
            long epgId = gItem.epgId;

            final MyAQuery aq = getAQ();

            // When shouldDelay is true the logo is cleared; otherwise it is loaded from the
            // channel's logo URL with memory and file caching on.
            if(aq.shouldDelay(position, convertView, parent, gItem.logo)){
                aq.id(holder.logo).image((Bitmap)null);
            }else{
                aq.id(holder.logo).image(gItem.logo, true, true);
            }

            EPGItem epg = findEpg(epgId);
            // Both styles are set explicitly, because a recycled view may still carry the other
            // row's highlight.
            if(itemChecked == position) {
                holder.progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_background_active));
                holder.name.setTextColor(getResources().getColor(R.color.text_active_normal));
                holder.detail.setTextColor(getResources().getColor(R.color.text_active_additional));
            }else{
                holder.progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_background_normal));
                holder.name.setTextColor(getResources().getColor(R.color.text_program_normal));
                holder.detail.setTextColor(getResources().getColor(R.color.text_program_additional));
            }

            if (epg != null){
                holder.name.setText(epg.title);
                holder.progress.setProgress(epg.getProgress());
                holder.detail.setText(epg.getChannelListDetail());

                holder.name.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the row's layout space when there is no current program.
                holder.name.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.detail.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        public EPGList getEpgList(long gEpgId) {
            // Returns null when no EPGs are loaded or the map is empty, as well as for an unknown
            // id.
            return epgLists != null && epgLists.size() != 0 ?  epgLists.get(gEpgId) : null;
        }

        private EPGItem findEpg(long gEpgId) {
            EPGList epgList = getEpgList(gEpgId);
            return epgList != null ? epgList.getCurrent() : null;
        }

        public void setItemChecked( int itemChecked) {
            this.itemChecked = itemChecked;
        }
    }

    /**
     * Caches a row's four views; fields are bound by ButterKnife in the constructor.
     */
    protected static class ChannelViewHolder {
        @InjectView(R.id.channel_logo) ImageView logo;
        @InjectView(R.id.channel_name) TextView name;
        @InjectView(R.id.channel_progress) ProgressBar progress;
        @InjectView(R.id.channel_duration) TextView detail;

        public ChannelViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
