/*
 * Converts Calendar values to and from JSON as whole seconds since the epoch.
 */
package tv.melnolia.android.aquery;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Calendar;

public class CalendarAdapter implements JsonSerializer<Calendar>, JsonDeserializer<Calendar> {

    @Override
    public JsonElement serialize(Calendar src, Type srcType, JsonSerializationContext context) {
        // Integer division drops the milliseconds, so 1500 ms is written as 1.
        return new JsonPrimitive(src.getTimeInMillis() / 1000);
    }

    @Override
    public Calendar deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        String jsonString = json.getAsString();
        // getAsString accepts a JSON number or a numeric string; non-numeric text throws
        // NumberFormatException.
        long millis = Long.parseLong(jsonString) * 1000;
        // Only the instant is set; the time zone and locale stay the device defaults.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }
}
