/*
 * Sets up AQuery once for the whole app and makes MyAQuery instances bound to a fragment's view.
 * init installs a Gson-based transformer, so typed Ajax responses are parsed from JSON. That
 * parsing maps snake_case keys to fields and reads Calendar values through CalendarAdapter. init
 * also applies debug logging, a network limit and bitmap cache limits, and should run before any
 * request. newInstance binds the fragment's view as it is at call time.
 */
package tv.melnolia.android.aquery;

import android.support.v4.app.Fragment;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Calendar;

import tv.melnolia.android.Config;

public class AQueryFactory {
    private static boolean debug;
    public static void init(boolean gDebug) {
        AjaxCallback.setTransformer(new GsonTransformer());
        AQUtility.setDebug(gDebug);
        AQueryFactory.debug = gDebug;
        // The bitmap pixel limit is 400*400 = 160000 pixels, while the maximum pixel limit is
        // 2000000.
        AjaxCallback.setNetworkLimit(5);
        BitmapAjaxCallback.setIconCacheLimit(100);
        BitmapAjaxCallback.setCacheLimit(100);
        BitmapAjaxCallback.setPixelLimit(400*400);
        BitmapAjaxCallback.setMaxPixelLimit(2000000);
    }

    public static MyAQuery newInstance(Fragment gFragment) {
        MyAQuery aq = new MyAQuery(gFragment.getView());
        return aq;
    }

    private static class GsonTransformer implements Transformer {

        @Override
        public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status) {

            // A new Gson is built for every response, so no parser state is shared between
            // concurrent requests.
            Gson g = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .registerTypeAdapter(Calendar.class, new CalendarAdapter())
                    .create();
            T result;

            try {
                // The bytes are decoded with the platform default charset before Gson parses them
                // into the requested type.
                result = g.fromJson(new String(data), type);
            } catch (JsonSyntaxException e) {
                if (Config.DEBUG){
                    e.printStackTrace();
                }
                // The exception is rethrown after the optional trace, so AQuery sees the parse
                // failure.
                throw e;
            }
            return result;
        }

    }
}
