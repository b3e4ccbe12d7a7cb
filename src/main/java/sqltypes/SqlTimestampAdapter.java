/*
 * Handles java.sql.Timestamp by delegating to the adapter that the same Gson instance uses for
 * java.util.Date. Timestamps are therefore read and written in whatever text form that Date
 * adapter uses.
 */
package sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

/** Adapter for java.sql.Timestamp. */
class SqlTimestampAdapter extends TypeAdapter<Timestamp> {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is Timestamp
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      if (typeToken.getRawType() != Timestamp.class) {
        return null;
      }

      // Looked up from the Gson passed to create, so the Date adapter configured on that Gson is
      // the one used.
      TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
      return (TypeAdapter<T>) new SqlTimestampAdapter(dateTypeAdapter);
    }
  };

  private final TypeAdapter<Date> dateAdapter;

  private SqlTimestampAdapter(TypeAdapter<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override public Timestamp read(JsonReader in) throws IOException {
    Date date = dateAdapter.read(in);
    // Only the millisecond value from getTime is carried over. A null from the Date adapter gives
    // null.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void write(JsonWriter out, Timestamp value) throws IOException {
    // Timestamp extends java.util.Date, so the value is handed to the Date adapter as it is.
    dateAdapter.write(out, value);
  }
}
