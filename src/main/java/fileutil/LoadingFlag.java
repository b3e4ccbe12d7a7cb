/*
 * Receives the loading state that HandlerPool sets around each task it runs on index 2.
 */
package fileutil;

public class LoadingFlag {
	public static void setLoading(boolean flag) {
	}
}
