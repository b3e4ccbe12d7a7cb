/*
 * Converts java.sql.Date to and from a JSON string in month-day-year form, and passes JSON null
 * through in both directions. Gson reaches this adapter through FACTORY. The one DateFormat each
 * instance owns is only used while holding a lock on that instance.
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
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Adapter for java.sql.Date. */
final class SqlDateAdapter extends TypeAdapter<Date> {
  /**
   * Answers only for the exact raw type java.sql.Date, building a new adapter on each call. Other
   * types get null, so Gson moves on to its next factory.
   */
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is Date
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
    }
  };

  /**
   * Abbreviated month name, unpadded day, a comma, and a four-digit year, using the default locale
   * and time zone.
   */
  private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateAdapter() {}

  @Override public Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    String s = in.nextString();
    try {
      java.util.Date utilDate;
      // SimpleDateFormat keeps mutable state while parsing and formatting, so read and write share
      // this lock.
      synchronized (this) {
        utilDate = dateFormat.parse(s);
      }
      return new Date(utilDate.getTime());
    } catch (ParseException e) {
      // The message names the text that failed and the JSON path of the value just read.
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path "
          + in.getPreviousPath(), e);
    }
  }

  @Override public void write(JsonWriter out, Date value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    String dateString;
    synchronized (this) {
      dateString = dateFormat.format(value);
    }
    out.value(dateString);
  }
}
