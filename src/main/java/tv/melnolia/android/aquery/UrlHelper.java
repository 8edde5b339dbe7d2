/*
 * Builds the server request URLs by filling format templates with URL-encoded parameters. Each
 * public method prepares its own values, such as joined channel ids, seconds or a formatted day,
 * then calls formatStringAndUrlEncodeParams. That method encodes the values in order into the
 * template placeholders.
 */
package tv.melnolia.android.aquery;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tv.melnolia.android.Config;
import tv.melnolia.android.MyApplication;
import tv.melnolia.android.R;

public class UrlHelper {

    /**
     * The base URL is fixed once, at class load. The release branch reads a resource through the
     * MyApplication instance, so that instance must exist before this class is first used.
     */
    private static final String SERVER_URL = Config.DEBUG || Config.BETA ? "http://iptvadmin.example" : MyApplication.getInstance().getString(R.string.server_url);

    private static final String PAIRING_URL  = SERVER_URL + "/py/data/pairdevicelogin/?code=%s&name=%s&login=%s&pass=%s";
    private static final String PAIRING_OLD_URL  = SERVER_URL + "/py/data/pairdevice/?pairnum=%s&code=%s";

    private static final String CHANNEL_LIST_URL = SERVER_URL + "/py/data/getchannellist/?mac=%s&v=ma";
    private static final String EPG_URL = SERVER_URL + "/py/epg/getdata/?mac=%s&from=%s&to=%s&channels=%s&v=ma";
    private static final String EPG_FOR_DAY_URL = SERVER_URL + "/py/epg/getdatabyday/?mac=%s&day=%s&channels=%s&v=ma";
    private static final String IS_REGISTERED_URL = SERVER_URL + "/py/data/isregistered/?code=%s&v=ma";

    public static String getPairingUrl(String gUserName, String gUserPass, String gDeviceName, String gSecretCode) {
        // A code over 20 characters throws IllegalArgumentException, and a null code throws
        // NullPointerException.
        if (gSecretCode.length() > 20) {
            throw new IllegalArgumentException("Maximum length of secret code is 20 chars.");
        }
        // Arguments follow the template placeholder order: code, name, login, pass.
        return formatStringAndUrlEncodeParams(PAIRING_URL, gSecretCode, gDeviceName, gUserName, gUserPass);
    }

    public static String getChannelListUrl(String gSecretCode) {
        return formatStringAndUrlEncodeParams(CHANNEL_LIST_URL, gSecretCode);
    }

    public static String getEpgUrl(String gSecretCode, long gFrom, long gTo, Long... gChannels) {
        // Channel ids are joined with "@", so 5 and 12 become "5@12", which is encoded to
        // "5%4012".
        String chanelList = TextUtils.join("@", gChannels);
        // Millisecond bounds are turned into whole seconds, so 1999 ms becomes 1.
        return formatStringAndUrlEncodeParams(EPG_URL, gSecretCode, String.valueOf(gFrom / 1000), String.valueOf(gTo / 1000), chanelList);
    }

    public static String getEpgForDayUrl(String gSecretCode, Calendar gDay, Long... gChannels) {
        String chanelList = TextUtils.join("@", gChannels);
        // The day is followed by a space and a numeric zone offset. The space is encoded as %20
        // and the plus sign of an offset such as +0100 as %2B.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd Z", Locale.UK);
        String today = dateFormat.format(gDay.getTime());
        return formatStringAndUrlEncodeParams(EPG_FOR_DAY_URL, gSecretCode, today, chanelList);
    }

    public static String getIsRegisteredUrl(String gSecretCode) {
        return  formatStringAndUrlEncodeParams(IS_REGISTERED_URL, gSecretCode);
    }

    private static String formatStringAndUrlEncodeParams(String gStr, String... gParams) {
        String[] encodedParams = new String[gParams.length];
        try {
            for (int i = 0; i < gParams.length; i++) {
                // URLEncoder writes spaces as "+", and these are changed to %20. A literal plus is
                // already %2B, so it is left alone: "a b+c" becomes "a+b%2Bc" and then
                // "a%20b%2Bc".
                encodedParams[i] = URLEncoder.encode(gParams[i], "utf-8").replace("+", "%20");
            }
        } catch (UnsupportedEncodingException e) {
            // will newer happen
            throw new RuntimeException(e);
        }
        // Extra parameters are ignored, and too few throw MissingFormatArgumentException.
        return String.format(gStr, (Object[]) encodedParams);
    }

    public static String getOldPairingUrl(String gUserCode, String gSecretCode) {
        if (gSecretCode.length() > 20) {
            throw new IllegalArgumentException("Maximum length of secret code is 20 chars.");
        }
        // Values fill the template in the order pairnum, then code.
        return formatStringAndUrlEncodeParams(PAIRING_OLD_URL, gUserCode, gSecretCode);
    }


}
