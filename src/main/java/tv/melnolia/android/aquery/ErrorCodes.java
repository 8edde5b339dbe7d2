/*
 * Result codes are kept as three-character strings, so leading zeros count: "001" is not "1".
 * Compare them with equals rather than by parsing. The constants are grouped by number range
 * rather than in strict order, and "082" appears before "080". Any new code must be checked
 * against every value here, because nothing stops two names from sharing one.
 */
package tv.melnolia.android.aquery;

public class ErrorCodes {
    //general error codes
    public static final String SUCCESS = "100";
    public static final String WRONG_METOD_RESOURCE = "000";
    public static final String ACCESS_DENIED = "001";

    public static final String LOGIN_FAILED = "020";
    public static final String TOKEN_FAILED = "021";
    public static final String WRONG_LOGIN_FIELDS = "022"; /* if user sent us not all required fields*/
    public static final String USER_WASNT_FOUND = "030";

    public static final String HOLE_WASNT_FOUND = "040";

    public static final String LADDER_DONT_FOUND = "060";

    public static final String ID_PARAMETER_ID_EMPTY = "070";
    public static final String ACTIVITY_WASNT_FOUND = "071";
    public static final String USER_OR_ITEM_WASNT_FOUND = "072";

    public static final String ALREADY_VOTE = "082";
    public static final String ITEM_WASNT_FOUND = "080";
    public static final String PARAMS_FAILED = "081";


    public static final String LATITUDE_PARAM_IS_EMPTY = "051";
    public static final String LONGITUDE_PARAM_IS_EMPTY = "052";
    public static final String STATE_PARAM_IS_EMPTY = "053";

    public static final String LENGTH_PARAM_IS_EMPTY = "054";
    public static final String NO_PHOTO_TAKEN = "055";
    public static final String ERROR_WHEN_SAVING_HOLE = "056";
    public static final String NOT_IMPLEMENTED = "999";

}
