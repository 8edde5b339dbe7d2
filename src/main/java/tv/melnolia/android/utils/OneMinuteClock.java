/*
 * Calls every registered listener once a minute on the thread that made the clock, and keeps its
 * handler posting only while at least one listener is registered.
 */
package tv.melnolia.android.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class OneMinuteClock {

    private static final int REFRESH_INTERVAL = 60000;

    public interface OneMinuteListener{
        void onOneMinutePassed();
    }

    List<OneMinuteListener> listenerList = new ArrayList<OneMinuteListener>(3);
    private Runnable fireRunnable = new Runnable() {
        @Override
        public void run() {

            fire();

            // Rescheduled after the listeners run, so each period is one minute plus the time the
            // listeners take.
            handler.postDelayed(this, REFRESH_INTERVAL);

        }
    };

    Handler handler = new Handler();

    public OneMinuteClock() {

    }

    public void addListener(OneMinuteListener gListener){

        if (!listenerList.contains(gListener)){

            listenerList.add(gListener);

            // The first listener starts the timer, and later ones join the running cycle.
            if (listenerList.size() == 1){

                handler.postDelayed(fireRunnable, REFRESH_INTERVAL);

            }

        }

    }

    public void removeListener(OneMinuteListener gListener){

        listenerList.remove(gListener);

        if (listenerList.size() == 0) {

            // Clears every pending post, which stops the cycle until a listener is added again.
            handler.removeCallbacksAndMessages(null);

        }

    }

    public void fire(){

        for (OneMinuteListener l : listenerList){

            l.onOneMinutePassed();

        }

    }

}
