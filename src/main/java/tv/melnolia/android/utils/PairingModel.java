/*
 * Plain data holder for a pairing status code, message code and message text.
 */
package tv.melnolia.android.utils;

public class PairingModel {

    public int status;
    public String msgcode;
    public String message;

}
