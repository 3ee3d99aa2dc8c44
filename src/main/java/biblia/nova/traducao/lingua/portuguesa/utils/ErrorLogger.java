/*
 * Singleton that writes errors to the Android log at error level.
 */
package biblia.nova.traducao.lingua.portuguesa.utils;

import android.content.Context;
import android.util.Log;

/**
 * Registra los errores en el log de Android
 */
public class ErrorLogger {

	public static final ErrorLogger INSTANCE = new ErrorLogger();

	private ErrorLogger() {
	}

	public void log(Context context, String where, String what, String message) {
		// The where argument becomes the tag, and the entry reads "what: message".
		Log.e(where, what + ": " + message);
	}
}
