/*
 * Exposes the JVM's default file encoding and path separator, read once from system properties.
 */
package app.archive;

public interface SystemConstants {
    static final String FILE_ENCODING = System.getProperty("file.encoding");
    static final String FILE_SEPARATOR = System.getProperty("file.separator");
}
