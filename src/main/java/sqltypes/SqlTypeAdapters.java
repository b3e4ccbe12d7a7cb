package sqltypes;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Type adapter factories for java.sql types.
 *
 */
public final class SqlTypeAdapters {
  /**
   * Indicates whether the java.sql classes are supported in the current runtime JVM.
   * If false, the factory fields in this class are all null.
   */
  public static final boolean HAS_SQL_TYPES;

  public static TypeAdapterFactory DATE_FACTORY;
  public static TypeAdapterFactory TIME_FACTORY;
  public static TypeAdapterFactory TIMESTAMP_FACTORY;

  static {
    boolean hasSqlTypes;

    try {
      // java.sql may be absent on some runtimes; the check avoids loading the adapters there.
      Class.forName("java.sql.Date");
      hasSqlTypes = true;
    } catch (ClassNotFoundException ex) {
      hasSqlTypes = false;
    }

    HAS_SQL_TYPES = hasSqlTypes;

    if (hasSqlTypes) {
      new DateType<Date>(Date.class) {};
      new DateType<Timestamp>(Timestamp.class) {};
      // These are null when HAS_SQL_TYPES is false, so check it before registering them.
      DATE_FACTORY = SqlDateAdapter.FACTORY;
      TIME_FACTORY = SqlTimeAdapter.FACTORY;
      TIMESTAMP_FACTORY = SqlTimestampAdapter.FACTORY;
    } else {
      DATE_FACTORY = null;
      TIME_FACTORY = null;
      TIMESTAMP_FACTORY = null;
    }
  }
}
