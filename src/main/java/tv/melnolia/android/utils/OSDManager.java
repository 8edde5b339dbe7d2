/*
 * Controls the video panels and the system bars: it decides when the window is fullscreen, hides
 * and shows the status and navigation bars, tints them, and hides the panels after a delay. Panel
 * state follows the system UI visibility callback: the show and hide runnables either set system
 * UI flags, which the system reports back through onSystemUiVisibilityChange, or call that method
 * directly when not in fullscreen video. That method tells the OSDListener and updates
 * panelsVisible. The activity forwards create, resume, pause, configuration changes and key
 * presses; pause drops the handler and resume makes a new one.
 */
package tv.melnolia.android.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import tv.melnolia.android.R;

public class OSDManager implements View.OnSystemUiVisibilityChangeListener{

	/**
	 * Six seconds, in milliseconds, before visible panels hide on their own.
	 */
	private static final int AUTO_HIDE_OSD_DELAY = 6000;

	private Handler handler;
	private Activity activity;
	private OSDListener osdListener;
	private boolean isInFullScreen;

    private TintManager tintManager;

	private int orientation;
	/**
	 * Records the last show or hide given to the listener; hidePanels and showPanels do nothing
	 * when it already matches the request.
	 */
	private boolean panelsVisible = true;
	private boolean isTablet;
	private boolean isArchive;

	private boolean videoVisible = false;

	private boolean autohide = true;

	public OSDManager(Activity gActivity){

		activity = gActivity;
		orientation = gActivity.getResources().getConfiguration().orientation;
        handler = new Handler();

        tintManager = new TintManager(activity);

	}

	public void setIsTablet(boolean isTablet){
		this.isTablet = isTablet;
	}

    public void setIsArchive(boolean isArchive) {
        this.isArchive = isArchive;
    }

	public void setInFullScreen(boolean isInFullScreen){

		this.isInFullScreen = isInFullScreen;

        updateTint();
		updateFullscreen();

	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		
		// With both bar-hiding flags clear the bars are visible, so the panels show and the hide
		// timer restarts, but only while autohide is on.
		if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
				&& (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

			fireShowOSD();

			handler.removeCallbacks(setSystemUIVisibilityFalseRunnable);
			
			if (autohide) {
				handler.postDelayed(setSystemUIVisibilityFalseRunnable, AUTO_HIDE_OSD_DELAY);
			}

		} else {

			fireHideOSD();
			
			// The navigation bar is still shown while the status bar is hidden, so fullscreen
			// video hides everything again after one second.
			if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && isFullscreenVideo()){
				handler.postDelayed(setSystemUIVisibilityFalseRunnable, 1000);
			}

		}

	}

	public void onVideoPressed(){

		if (panelsVisible) {
			hidePanels(0);
		} else {
			showPanels(0);
		}

	}

	public void setOSDListener(OSDListener osdListener){
		this.osdListener = osdListener;
	}

	public void activityOnResume() {

        // Needed because activityOnPause sets the handler to null.
        handler = new Handler();

		if (autohide) {
			hidePanels(AUTO_HIDE_OSD_DELAY);
		}

		if (videoVisible && orientation == Configuration.ORIENTATION_PORTRAIT){
			setSystemUIVisibility(true);
		}

		activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

	}

	public void activityOnPause() {

		handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(setSystemUIVisibilityFalseRunnable);
        handler.removeCallbacks(setSystemUIVisibilityTrueRunnable);
        // Once this is null, hidePanels, showPanels and setAutohide skip their handler work.
        handler = null;

        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);

	}

	public void activityOnCreate(){

		updateFullscreen();
        updateTint();

	}

	public void updateFullscreen(){

		if (isFullscreenVideo()){
			setFullscreen(true);
		} else {
			setFullscreen(false);
		}

	}

    public void updateTint(){

        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        if (isFullscreenVideo()) {

            tintManager.setTintColor(Color.parseColor("#ffff0000"));
            // Alpha 0 makes the tint invisible in fullscreen video.
            tintManager.setTintAlpha(0);

        } else {

            tintManager.setTintColor(activity.getResources().getColor(R.color.headline_bcg));
            tintManager.setTintAlpha(1);

        }

    }

    public TintManager getTintManager(){
        return tintManager;
    }

	/**
	 * True only for landscape with video visible, and on a tablet only when in fullscreen or
	 * archive; for example a tablet in landscape with video, neither fullscreen nor archive, gives
	 * false.
	 */
	private boolean isFullscreenVideo(){

		boolean result = orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (result){
			result = result && videoVisible;
		}

		if (result){
			result = result && (!isTablet || isInFullScreen || isArchive);
		}

		return result;

	}

	public void setFullscreen(boolean gEnabled){

		if (gEnabled){

			int windowFlags = 0;

			// Before Jelly Bean, window flags hide the bars; later versions use system UI flags
			// and leave windowFlags at 0, so the setFlags call below changes nothing.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){

				windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

			} else {
				setSystemUIVisibility(false);
			}

			activity.getWindow().setFlags(windowFlags, windowFlags);

			ActionBar ab = activity.getActionBar();

			if (ab != null) {
				ab.hide();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				View activityRoot = activity.findViewById(R.id.rl_root_video);

				if(activityRoot != null) {

					// Top padding is removed so the video reaches the top edge of the screen.
					activityRoot.setPadding(
							activityRoot.getPaddingLeft(),
							0,
							activityRoot.getPaddingRight(),
							activityRoot.getPaddingBottom());

				}

			}

		} else {

			int windowFlags = 0;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){

				windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				
			} else {

				setSystemUIVisibility(true);

			}

			// A value of 0 under this mask clears the fullscreen window flags set above.
			activity.getWindow().setFlags(0, windowFlags);

			ActionBar ab = activity.getActionBar();
			if (ab != null) {
				ab.show();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){

                TintManager.SystemBarConfig config = tintManager.getConfig();

				View activityRoot = activity.findViewById(R.id.rl_root_video);

                int paddingLeft = 0;
                // Content is laid out under the bars on these versions, so the top padding makes
                // room for the action bar and the status bar.
                int paddingTop = config.getActionBarHeight() + config.getStatusBarHeight();
                int paddingRight = 0;
                int paddingBottom = 0;

                if(activityRoot != null) {

                    activityRoot.setPadding(
							paddingLeft,
							paddingTop,
							paddingRight,
							paddingBottom);

				}

			}

		}

	}

	public void setSystemUIVisibility(boolean gEnable){

        int visibility = 0;

		if (gEnable) {

			// On Jelly Bean and Jelly Bean MR1 showing leaves the flags at 0, so content is not
			// laid out under the bars there.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}

		} else {

			// The layout flags stay set while hiding, so the content keeps its size as the bars
			// go.
			visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

		}

		activity.getWindow().getDecorView().setSystemUiVisibility(visibility);

	}

	public void onKeyDown(int keyCode, KeyEvent event) {
		
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (orientation == Configuration.ORIENTATION_LANDSCAPE)){
			
			// A volume key in landscape schedules the hide runnable after 500 ms.
			handler.postDelayed(setSystemUIVisibilityFalseRunnable, 500);
			
		}
	}

	public void onVideoVisibilityChanged(boolean gVideoIsVisible) {

		if (gVideoIsVisible) {

			// Runs before videoVisible is set, while the hide runnable still takes the
			// non-fullscreen path.
			showPanels(0);
			videoVisible = true;

		} else {

			videoVisible = false;

		}

		updateFullscreen();
        updateTint();

	}

	public void onConfigurationChanged(Configuration newConfig){

		orientation = newConfig.orientation;

		if (videoVisible && orientation == Configuration.ORIENTATION_PORTRAIT) {
			setSystemUIVisibility(true);
		}

		updateFullscreen();

        tintManager.onConfigurationChanged(newConfig);

        updateTint();

	}


	private Runnable setSystemUIVisibilityTrueRunnable = new Runnable() {
		@Override
		public void run() {
			
			if (isFullscreenVideo()) {
				setSystemUIVisibility(true);
			} else {
				// Outside fullscreen video no flags change, so the callback is called with 0,
				// meaning nothing is hidden, which shows the panels.
				onSystemUiVisibilityChange(0);
			}
		}
	};

	private Runnable setSystemUIVisibilityFalseRunnable = new Runnable() {
		@Override
		public void run() {
			if (isFullscreenVideo()) {
				setSystemUIVisibility(false);
			} else {
				// View.INVISIBLE has the same value as SYSTEM_UI_FLAG_FULLSCREEN, so the callback
				// takes its hide branch and, outside fullscreen video, posts no re-hide.
				onSystemUiVisibilityChange( View.INVISIBLE);
			}
		}
	};
	

	private void fireHideOSD(){

		if (osdListener != null){
			osdListener.hideOSD();
		}

		panelsVisible = false;

	}

	private void fireShowOSD(){

		if (osdListener != null){
			osdListener.showOSD();
		}

		panelsVisible = true;
	}
	

	private void hidePanels(int gDelay){

		if (handler != null) {

			if (panelsVisible) {

				handler.removeCallbacks(setSystemUIVisibilityTrueRunnable);
				handler.removeCallbacks(setSystemUIVisibilityFalseRunnable);

				handler.postDelayed(setSystemUIVisibilityFalseRunnable, gDelay);

			}

		}

	}

	private void showPanels(int gDelay){

		if (handler != null) {

			if (!panelsVisible) {

				handler.removeCallbacks(setSystemUIVisibilityTrueRunnable);
				handler.removeCallbacks(setSystemUIVisibilityFalseRunnable);

				handler.postDelayed(setSystemUIVisibilityTrueRunnable, gDelay);

			}

		}

	}

	public void setAutohide(boolean gEnabled){

		autohide = gEnabled;

		if (autohide){

			hidePanels(AUTO_HIDE_OSD_DELAY);

		} else {

			if (handler != null) {
				handler.removeCallbacks(setSystemUIVisibilityFalseRunnable);
			}

		}

	}

	public interface OSDListener{

		public void showOSD();
		public void hideOSD();

	}
	
}
