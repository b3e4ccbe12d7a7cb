/*
 * Receives an activity result: its request code, result code and returned Intent.
 */
package result;

import android.content.Intent;

public interface ActivityResultHandler {
	void handleResult(int requestCode, int resultCode, Intent data);
}
