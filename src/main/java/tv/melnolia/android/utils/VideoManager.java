/*
 * Wraps a VideoView to start, pause, stop and seek playback, and reports progress, buffering,
 * readiness, completion, errors and an expired pause to one VideoListener. While playing,
 * perSecondLoop reads the view position every 500 ms through the handler. It keeps the latest
 * readings in lastVideoPosition to detect a stalled position. It passes positions through
 * fixCurrentPosition, which caps them with a wall-clock estimate built from lastKnownPosition and
 * lastKnownPositionTime. startVideo starts the loop, and pauseVideo and stopVideo remove it; a
 * pause older than PAUSE_EXPIRATION makes the next startVideo stop playback and call
 * onPauseExpired instead of resuming.
 */
package tv.melnolia.android.utils;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.VideoView;

import java.util.ArrayDeque;

public class VideoManager {
    private static final String TAG = "VideoManager";

    /**
     * Values passed to onVideoStartedStateChanged: startVideo sends STARTED, pauseVideo sends
     * PAUSED and stopVideo sends STOPPED.
     */
    public static final int STARTED = 0b1;
    public static final int PAUSED = 0b10;
    public static final int STOPPED = 0b11;

    private static final int NOT_PAUSED = -1;
    private static final int PAUSE_EXPIRATION = 1000 * 60 * 60; // 1 час

    private static final int LAST_VIDEO_POSITION_BUFFER_SIZE = 3;

    public interface VideoListener {
        void onVideoPositionChanged(int pos, int duration);
        void onVideoStartedStateChanged(int state);
        void onVideoReady();
        void onVideoStreamEnd();
        void onVideoError(String reason);
        void onVideoBuffering(int bufferPercent);
        void onPauseExpired();
    }

    /**
     * Wall-clock time of the last pauseVideo, or NOT_PAUSED after startVideo or stopVideo;
     * isPauseExpired measures from it.
     */
    private long pausedTime = NOT_PAUSED;
    private boolean isStarted = false;

    private VideoListener videoListener;

    /**
     * Up to three recent positions, newest first; perSecondLoop fills it and seekTo resets it to
     * the seek target.
     */
    private ArrayDeque<Integer> lastVideoPosition = new ArrayDeque<>(LAST_VIDEO_POSITION_BUFFER_SIZE);
    /**
     * A position in ms together with the wall-clock time it was recorded; fixCurrentPosition
     * extrapolates from this pair.
     */
    private int lastKnownPosition = 0;
    private long lastKnownPositionTime = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public VideoManager(VideoView videoView) {
        this.videoView = videoView;
        videoView.setOnPreparedListener(new MyOnPreparedListener());
        videoView.setOnErrorListener(new MyOnErrorListener());
        videoView.setOnCompletionListener(new MyOnCompletionListener());
        // A Handler made with no arguments binds to the looper of the thread that builds the
        // manager, so perSecondLoop runs on that thread.
        handler= new Handler();
    }

    /**
     * Returns the smaller of rel and an estimate, which is lastKnownPosition plus the ms elapsed
     * since it was recorded, but keeps rel while no time has been recorded. Example: 10000
     * recorded 2000 ms ago with rel 12500 gives 12000, while rel 11500 stays. Passing
     * Integer.MAX_VALUE yields the bare estimate.
     */
    private int fixCurrentPosition(int rel) {
        int current = lastKnownPosition + (int)(System.currentTimeMillis() - lastKnownPositionTime);
        Log.d(TAG, "FixPosition, real: " + rel + ", estimation: " + current);
        if (current < rel && lastKnownPositionTime > 0) return current;
        return rel;
    } 

    public void setVideoUri(String uri) {
        videoView.setVideoURI(Uri.parse(uri));

        // A new source drops the old readings and restarts the estimate at 0, so startVideo does
        // not seek into the new video.
        lastVideoPosition.clear();
        setLastKnownPosition(0);

        // Playback resumes at once only if the manager is already started; otherwise a later
        // startVideo begins it.
        if (isStarted) {
            videoView.start();
        }
    }

    private void setLastKnownPosition(int position) {
        lastKnownPosition = position;
        lastKnownPositionTime = System.currentTimeMillis();
    }

    public void startVideo() {
        if (isPauseExpired()) {
            if (videoListener != null) {
                stopVideo();
                videoListener.onPauseExpired();
            }
        } else {
            pausedTime = NOT_PAUSED;
            isStarted = true;
            // When the view reports 0 while readings remain, playback moves back to the newest
            // reading and the estimate restarts from it.
            if (lastVideoPosition.size() > 0 && videoView.getCurrentPosition() == 0) {
                videoView.seekTo(lastVideoPosition.getFirst());
                setLastKnownPosition(lastVideoPosition.getFirst());
            } else {
                // Otherwise the estimate keeps its position but restarts its clock now, so the
                // time spent paused is not counted.
                setLastKnownPosition(lastKnownPosition);
            }

            videoView.requestFocus();
            videoView.start();

            // Runs the first tick at once; each tick then posts the next one itself.
            perSecondLoop.run();

            if (videoListener != null) {
                videoListener.onVideoStartedStateChanged(STARTED);
            }
        }
    }

    public int getVideoPosition() {
        return videoView.getCurrentPosition();
    }

    /**
     * Leaves the target as the only reading, so the stall check and a later startVideo work from
     * the new position.
     */
    public void seekTo(int position) {
        videoView.seekTo(position);
        lastVideoPosition.clear();
        lastVideoPosition.addFirst(position);
        setLastKnownPosition(position);
    }

    public void pauseVideo() {
        isStarted = false;
        pausedTime = System.currentTimeMillis();
        // With Integer.MAX_VALUE this stores the wall-clock estimate, which startVideo later
        // restarts the estimate from.
        lastKnownPosition = fixCurrentPosition(Integer.MAX_VALUE);
        videoView.pause();
        handler.removeCallbacks(perSecondLoop);

        if (videoListener != null) {
            videoListener.onVideoStartedStateChanged(PAUSED);
        }
    }

    public void stopVideo() {
        isStarted = false;
        pausedTime = NOT_PAUSED;
        lastKnownPosition = fixCurrentPosition(Integer.MAX_VALUE);
        videoView.stopPlayback();
        handler.removeCallbacks(perSecondLoop);

        if (videoListener != null) {
            videoListener.onVideoStartedStateChanged(STOPPED);
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    VideoView videoView;
    Handler handler;

    private boolean videoBuffering = false;
    /**
     * A full buffer gives up its oldest reading, taken three ticks (about 1.5 s) earlier, and a
     * current position equal to it is reported as buffering 0. Otherwise a nonzero position is
     * sent through fixCurrentPosition with the duration, and an earlier buffering report is ended
     * with 100. Until the buffer fills, the comparison is against 0.
     */
    private Runnable perSecondLoop = new Runnable() {
        @Override
        public void run() {
            int position = videoView.getCurrentPosition();

            int lastpos = 0;
            if (lastVideoPosition.size() == LAST_VIDEO_POSITION_BUFFER_SIZE) {
                lastpos = lastVideoPosition.removeLast();
            }
            if (lastpos == position) {
                if (videoListener != null) {
                    videoListener.onVideoBuffering(0);
                    videoBuffering = true;
                }
            } else {
                if (videoListener != null) {
                    int currentPosition = videoView.getCurrentPosition();
                    if (currentPosition != 0) {
                        currentPosition = fixCurrentPosition(currentPosition);
                        videoListener.onVideoPositionChanged(currentPosition, videoView.getDuration());
                    }
                    if (videoBuffering) {
                        videoBuffering = false;
                        videoListener.onVideoBuffering(100);
                    }
                }
            }

            lastVideoPosition.addFirst(position);

            // Removing before posting keeps a single pending tick, even when run is also called
            // directly from startVideo.
            handler.removeCallbacks(perSecondLoop);
            handler.postDelayed(perSecondLoop, 500);
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onDestroyView() {
        // Clears the prepared and error listeners so the view stops calling this manager; the info
        // listener is cleared only when the device runs API 17 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(null);
        }
        videoView.setOnPreparedListener(null);
        videoView.setOnErrorListener(null);
    }

    public void onResume() {
        if (isStarted) {
            startVideo();
        }
    }

    public void onPause() {
        if (isStarted) {
            pauseVideo();
            // isStarted is set back to true so that onResume restarts playback; pauseVideo has
            // recorded pausedTime, so a long absence ends in onPauseExpired.
            isStarted = true;
        }
    }

    public long getPausedTime() {
        return pausedTime;
    }

    /**
     * True once more than an hour (3,600,000 ms) has passed since pauseVideo, and never after
     * startVideo or stopVideo reset pausedTime.
     */
    public boolean isPauseExpired() {
        return pausedTime != NOT_PAUSED && System.currentTimeMillis() - pausedTime > PAUSE_EXPIRATION;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    private class MyOnPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (videoListener != null) {
                videoListener.onVideoReady();
            }
        }
    }

    private class MyOnErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (videoListener != null) {
                videoListener.onVideoError(null);
            }
            // Returning true tells MediaPlayer the error is handled, so the completion listener is
            // not called for it; the reason passed on is null.
            return true;
        }
    }
    
    private class MyOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (videoListener != null) {
                videoListener.onVideoStreamEnd();
            }
        }
    }
}
