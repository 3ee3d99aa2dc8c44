/*
 * Application subclass whose onCreate asks the BibleDatabaseHelper singleton to copy or upgrade
 * the database, and which holds static flags the rest of the app shares.
 */
package biblia.nova.traducao.lingua.portuguesa;

import android.app.Application;

import bible.database.BibleDatabaseHelper;

/**
 * Aplicación: guarda el estado compartido y prepara la base de datos al arrancar
 */
public class AppState extends Application {

	public static String textFormat; // Formato del texto guardado
	/**
	 * Tests poll this flag, because it can turn true after onCreate has already returned.
	 */
	public static boolean databaseReady; // ¿Se puede consultar la base de datos?
	public static int blessRetries; // Reintentos de getRandomBlessing

	@Override
	public void onCreate() {
		super.onCreate();
		// Copiar o actualizar la base de datos si hace falta
		BibleDatabaseHelper.getInstance(this).initialize();
	}
}
