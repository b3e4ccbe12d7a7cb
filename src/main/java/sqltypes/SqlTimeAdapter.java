/*
 * Converts java.sql.Time to and from a JSON string holding a 12-hour clock time, and passes JSON
 * null through in both directions. FACTORY hands out a new adapter each time. Each adapter's
 * DateFormat is only used under a lock on that adapter.
 */
package sqltypes;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Adapter for java.sql.Time. */
final class SqlTimeAdapter extends TypeAdapter<Time> {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is Time
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      // Matches only the exact raw type java.sql.Time. Returning null lets Gson go on to its other
      // factories.
      return typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeAdapter() : null;
    }
  };

  /**
   * Hour 01 to 12, minutes, seconds and an AM/PM marker. The pattern has no date fields, so only
   * the time of day is written. On read, the date part comes from the formatter's defaults.
   */
  private final DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeAdapter() {}

  @Override public Time read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    String s = in.nextString();
    try {
      // write uses the same lock, since one SimpleDateFormat serves both directions.
      synchronized (this) {
        java.util.Date date = dateFormat.parse(s);
        return new Time(date.getTime());
      }
    } catch (ParseException e) {
      // Wraps the ParseException with the text that failed and the JSON path of the value.
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path "
          + in.getPreviousPath(), e);
    }
  }

  @Override public void write(JsonWriter out, Time value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    String timeString;
    synchronized (this) {
      timeString = dateFormat.format(value);
    }
    out.value(timeString);
  }
}
