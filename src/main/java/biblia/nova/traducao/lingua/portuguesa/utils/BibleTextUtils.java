/*
 * Stateless singleton helpers for the app's private preferences, stored verse text and note dates.
 * Every method works only on its arguments.
 */
package biblia.nova.traducao.lingua.portuguesa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Utilidades del texto de la biblia
 */
public class BibleTextUtils {

	public static final BibleTextUtils INSTANCE = new BibleTextUtils();

	private BibleTextUtils() {
	}

	/**
	 * Devuelve las preferencias de la aplicación
	 */
	public SharedPreferences getPreferences(Context context) {
		// The file is named after the package, so every caller shares one private store.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Devuelve el texto tal como está guardado: bible.db lo guarda en claro
	 */
	public String decodeText(String text, String format) {
		return text;
	}

	/**
	 * Muestra la fecha de una nota (yyyy-MM-dd HH:mm:ss) con la fecha y hora cortas del idioma del dispositivo
	 */
	public String formatDate(String date) {
		try {
			// Stored dates are parsed in the default locale. The result is that locale's short
			// date plus short time.
			SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(stored.parse(date));
		} catch (ParseException e) {
			// A date that doesn't fit the stored pattern is shown exactly as given instead of
			// failing.
			return date;
		}
	}
}
