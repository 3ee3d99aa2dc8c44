package bible.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.nova.traducao.lingua.portuguesa.AppState;
import biblia.nova.traducao.lingua.portuguesa.R;
import biblia.nova.traducao.lingua.portuguesa.utils.BibleTextUtils;
import biblia.nova.traducao.lingua.portuguesa.utils.ErrorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabaseHelper extends SQLiteOpenHelper {

	private static BibleDatabaseHelper instance; // La única instancia de esta clase
	private Context context;
	private SharedPreferences prefs;
	private final BibleTextUtils bibleUtils = BibleTextUtils.INSTANCE;
	private final ErrorLogger errorLogger = ErrorLogger.INSTANCE;
	private SQLiteDatabase database;
	private String databasePath; // Ruta de bible.db en la carpeta de la aplicación
	/**
	 * Reference count shared by openConnection and closeDatabase. The first open creates the
	 * connection and the last close releases it. The count rises even when opening fails, so a
	 * matching closeDatabase is still required.
	 */
	private AtomicInteger openCount = new AtomicInteger();
	/**
	 * Cached copy of the "isUpgraded" preference. upgradeDatabase and getRandomBlessing re-read
	 * it, because the background task may set the preference after construction.
	 */
	private boolean upgraded;

	public BibleDatabaseHelper(Context context) {
		// The version stays at 1 and onCreate/onUpgrade are empty. Schema changes go through
		// upgradeDatabase and the "isUpgraded" preference instead.
		super(context, "bible.db", null, 1); // La versión no importa ya que no se va a actualizar con el método de Android
		// Establecer contexto y obtener instancia de las preferencias
		this.context = context;
		prefs = bibleUtils.getPreferences(context);
		// ¿Se ha actualizado la base de datos?
		upgraded = prefs.getBoolean("isUpgraded", false);
		// Obtener el formato de texto guardado
		AppState.textFormat = prefs.getString("ndebaixoDebul", "DEFAULT");
		File dbFile = context.getDatabasePath("bible.db");
		if (dbFile != null) {
			databasePath = String.valueOf(dbFile);
		}
	}

	// Lee un InputStream en una cadena
	private static String readStream(InputStream in) throws IOException {
		StringWriter writer = new StringWriter();
		char[] buffer = new char[2048];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			int n;

			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return writer.toString();
	}

	/**
	 * Copia la base de datos preinstalada de la carpeta assets a la ubicación de base de datos de destino
	 */
	private void copyDatabaseFromAssets() {

		try {
			InputStream dbInput = context.getAssets().open("bible.db");
			OutputStream dbOutput = new FileOutputStream(databasePath);
			byte[] buffer = new byte[1024];
			int length;

			// Stops on a read that returns 0 or -1.
			while ((length = dbInput.read(buffer)) > 0)
				dbOutput.write(buffer, 0, length);

			// Cerrar los flujos
			dbOutput.flush();
			dbOutput.close();
			dbInput.close();

		} catch (IOException e) {
			// Registrar el error
			errorLogger.log(context, "DB Helper", "Copy db file", "Error: "+e);
			throw new Error("Problem copying database from resource file: " + e.getMessage());
		}

	}

	/**
	 * Crea la tabla bless y la rellena con las consultas de bless.sql
	 */
	private void upgradeDatabase() {
		// ¿Se ha actualizado la base de datos?
		upgraded = prefs.getBoolean("isUpgraded", false);
		if (!upgraded) {

			try {
				openConnection();
				// Runs all the bless inserts in one transaction, so they are committed together
				// rather than one by one.
				database.beginTransactionNonExclusive();
				// The column order id, book, chapter, verse, sent must stay as it is.
				// getRandomBlessing reads these columns by position 0 to 4.
				database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
				// Ejecutar querys de bless
				// Primero, convertir el InputStream a un string
				final String queries = readStream(context.getResources().getAssets().open("bless.sql"));
				// A continuación, pasarlo a través de un Scanner, lo que permite leerlo línea por línea
				Scanner s = new Scanner(queries);
				// Leer línea por línea
				while (s.hasNextLine()) {
					// Obtener línea
					final String sql = s.nextLine();
					// Ejecutar una query de esta línea
					database.execSQL(sql);
				}
				s.close();
				database.setTransactionSuccessful();

				// Existe la actualización
				prefs.edit().putBoolean("isUpgraded", true).apply();

			} catch (IOException e) {
				errorLogger.log(context, "DB Helper", "Add update", "Error: "+e);
				e.printStackTrace();
			} finally {
				database.endTransaction();
				closeDatabase();
			}
		}
	}

	/**
	 * Obtener la única instancia de esta clase
	 */
	public static synchronized BibleDatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new BibleDatabaseHelper(context);

		return instance;
	}

	/**
	 * Verificar si la base de datos preinstalada ya existe
	 *
	 * @return true si existe, false si no
	 */
	private boolean isDatabaseValid() {
		SQLiteDatabase checkDb = null;
		try {
			final File dbFile = new File(databasePath);
			if (dbFile.exists() && !dbFile.isDirectory()) {

				checkDb = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
				checkDb.setLocale(Locale.getDefault());
				checkDb.setLockingEnabled(true);
				checkDb.setVersion(1);
			} else {
				return false;
			}

		} catch (SQLiteException e) {
			errorLogger.log(context, "DB Helper", "Db exists?", "Error: "+e);
		}

		if (checkDb != null)
			checkDb.close();

		// A non-null value means the open itself succeeded, even if a later setting step threw.
		return checkDb != null;
	}

	/**
	 * If the file is present and upgraded, readiness is set at once. Otherwise it is set later, on
	 * the main thread, in onPostExecute. Queries must wait until AppState.databaseReady is true.
	 */
	public void initialize() {
		if (isDatabaseValid() && upgraded) { // La base de datos ya existe y está actualizada
			// Sets the same flag and ready state as onPostExecute, so both paths leave identical
			// state.
			prefs.edit().putBoolean("otrabaLimites", true).apply();
			AppState.databaseReady = true;
		} else { // Copiar o actualizar la base de datos en segundo plano
			new CopyDatabaseTask().execute();
		}
	}

	/**
	 * Borrar una nota de la base de datos
	 */
	public void deleteNote(int id) {
		// Borra de la base de datos
		try {
			database.beginTransaction();
			database.delete("notas", "_id = " + id, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Obtener un versículo de bendición al azar entre los que menos veces se han enviado
	 * Cada vez que se devuelve uno, se incrementa su contador 'sent' en la BD
	 * La lista contiene número, libro, capítulo, nombre del libro y texto
	 */
	public ArrayList<String> getRandomBlessing() {
		ArrayList<String> bless = new ArrayList<>();
		// ¿Se ha actualizado la base de datos?
		upgraded = prefs.getBoolean("isUpgraded", false);

		if (database != null) {
			if (upgraded && tableExists(database, "bless")) {
				// Obtener un verso
				try {
					Cursor blessCursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
					if (blessCursor != null && blessCursor.moveToFirst()) {
						// bless.book holds a book_number. getVerseCursor converts it to the libros
						// _id that versiculos.libro uses.
						Cursor cursor = getVerseCursor(
								blessCursor.getInt(1),
								blessCursor.getInt(2),
								blessCursor.getInt(3)
						);
						if (cursor != null && cursor.moveToFirst()) {

							bless.add(cursor.getString(cursor.getColumnIndexOrThrow("numero"))); // (0)
							bless.add(cursor.getString(cursor.getColumnIndexOrThrow("libro"))); // (1)
							bless.add(cursor.getString(cursor.getColumnIndexOrThrow("capitulo"))); // (2)
							// The libro column holds the libros _id, which is the key getBookName
							// expects.
							bless.add(getBookName(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro"))))); // (3)
							bless.add(bibleUtils.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textFormat)); // (4)

							// Aumentar el 'sent' de la fila
							ContentValues values = new ContentValues();
							// Insertar el valor 'sent'
							values.put("sent", blessCursor.getInt(4) + 1);
							String[] args = new String[]{String.valueOf(blessCursor.getInt(0))};

							try {
								database.beginTransaction();
								database.update("bless", values, "id=?", args);
								database.setTransactionSuccessful();
							} finally {
								database.endTransaction();
							}
						}

						if (cursor != null) cursor.close();
					}

					if (blessCursor != null) blessCursor.close();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Reintentar si no se obtuvo ningún versículo
				if (bless.isEmpty()) {
					// Llamada recursiva a la función; máximo de 10 llamadas recursivas
					AppState.blessRetries++;
					if (AppState.blessRetries < 10)
						bless = getRandomBlessing();
				}
			} else {
				// When the table exists but the flag is not yet set, nothing runs and the list
				// comes back empty.
				if (!tableExists(database, "bless"))
					upgradeDatabase(); // Actualizar si no existe la tabla de bless
			}
		}

		return bless;
	}

	/**
	 * Abrir la base de datos preinstalada con acceso de escritura
	 */
	public void openConnection()
	{
		if (openCount.incrementAndGet() == 1) {
			try {
				// Abrir la base de datos y activar el modo WAL
				database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
				// WAL mode is stored in the file. It lets readers proceed while one writer is
				// active.
				database.execSQL("PRAGMA journal_mode=WAL;");
			} catch (SQLiteException e) {
				errorLogger.log(context, "DB Helper", "Open db", "Error: "+e);
			}
		}
	}

	/**
	 * Comprueba si un versículo individual está marcado
	 */
	public boolean isMarked (final String id) {
		// Especificar las columnas para el cursor
		final String[] projection = { "mark" };
		// Condición
		String[] selectionArgs = { id };

		boolean mark = false;

		// Cursor que recibirá el ID
		Cursor cursor = database.query("versiculos", // Tabla;
				projection, // Columnas;
				"_id = ?", // Condição;
				selectionArgs, // Argumentos do Select;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				null);// sin orden (ascendente/descendente);

		if (cursor != null && cursor.moveToFirst())
			mark = cursor.getInt(0) != 0;

		if (cursor != null) cursor.close();

		return mark;
	}

	/**
	 * Devuelve la nota del versículo pasado como "texto|fecha|id", o null si no hay nota
	 */
	public String getNote (final int book, final int chapter, final int verse) {
		// Cursor que recibirá la nota
		Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);
		String result = null;
		if (cursor !=  null && cursor.moveToFirst())
			result = cursor.getString(1) + '|' + cursor.getString(2) + '|' + cursor.getString(0);

		if (cursor != null) cursor.close();

		return result;
	}

	/**
	 * Devuelve un cursor referente al versículo con el ID indicado
	 */
	public Cursor getVerseById (final int id) {
		// Especificar las columnas para el cursor
		final String[] projection = { "_id", "numero", "capitulo", "libro", "texto", "bis" };

		Cursor cursor = database.query("versiculos", // Tabla;
				projection, // Columnas;
				"_id = " + id, // Condição;
				null, // no seleccionar argumentos;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				null);// sin orden (ascendente/descendente);

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Cerrar la conexión con la base de datos
	 */
	public void closeDatabase() {
		// Each call must pair with one openConnection. An unmatched call drives the count below
		// zero, and the next openConnection then never reaches 1, so it will not reopen the file.
		if (openCount.decrementAndGet() == 0 && database != null) database.close();
	}

	/**
	 * Devuelve el total de libros que hay en la biblia
	 */
	public int getBookCount() {
		int nrBooks = 0;

		if (database != null){
			// Cursor que recibirá el total
			Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
			if (cursor != null && cursor.moveToFirst())
				nrBooks = cursor.getInt(0);

			if (cursor != null) cursor.close();
		}

		return nrBooks;
	}

	/**
	 * Obtener el encabezado que se muestra en la parte superior del versículo
	 *
	 * @param book_number El número interno del libro
	 * @param chnr El número de capítulo
	 * @param vnr El número de versículo del versículo que viene después del encabezado
	 */
	public String getSubheading (int book_number, int chnr, int vnr) {
		// Create subheading table if not exist
		database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
		String subheading = null;

		// Obtener el encabezado que se encuentra encima del versículo pasado
		Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book_number + " AND chapter = " + chnr + " AND verse = " + vnr, null);
		if (cursor != null && cursor.moveToFirst())
			subheading = bibleUtils.decodeText(cursor.getString(0), AppState.textFormat);

		if (cursor != null) cursor.close();

		return subheading;
	}

	@Override
	public synchronized void close() {
		if (database != null)
			database.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 0 means "no note". saveNote relies on this, so a row whose _id is 0 would be treated as
	 * missing.
	 */
	public int getNoteId (int book, int chapter, int verse) {

		// Cursor que recibirá el ID de la nota
		Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);
		int id = 0;
		if (cursor != null && cursor.moveToFirst())
			id = cursor.getInt(0);

		if (cursor != null) cursor.close();

		return id;
	}

	/**
	 * Devuelve el título de un libro con el book_number pasado
	 */
	public String getBookTitle (int book_number) {
		// Titles are cached per book_number in decoded form. A later change to AppState.textFormat
		// does not refresh titles that are already cached.
		String title = prefs.getString("frebelarTitulo_" + book_number, null);
		if (title == null) {
			// Compruebe si la base de datos está disponible
			if (database == null || !database.isOpen())
				openConnection();

			if (database != null && database.isOpen()) {
				// Cursor que recibirá el título
				Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book_number, null);
				if (cursor != null && cursor.moveToFirst()) {
					title = bibleUtils.decodeText(cursor.getString(0), AppState.textFormat);
					// Almacenar valor en las preferencias
					prefs.edit().putString("frebelarTitulo_" + book_number, title).apply();
				}

				if (cursor != null)
					cursor.close();
			}
		}

		return title;
	}

	/**
	 * Añade o elimina una marca de BIS en el versículo pasado y devuelve si el verso está marcado como BIS
	 */
	public boolean toggleBis (final String id) {
		final ContentValues values = new ContentValues(); // Contentvalues para la actualización
		boolean isBis;

		if (!isBis(id)) {
			values.put("bis", "1");
			isBis = true;
		} else {
			values.put("bis", "0");
			isBis = false;
		}

		// Almacena en la base de datos
		try {
			database.beginTransaction();
			database.update("versiculos", values, "_id = ?", new String[]{id});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return isBis;
	}

	/**
	 * Obtiene un cursor de un versículo en base a su libro, capítulo y número de versículo
	 */
	public Cursor getVerseCursor (final int book, final int chapter, final int verse) {
		// Obtener el ID
		final int public_id = getBookId(book);

		// Especificar las columnas para el cursor
		final String[] projection = { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };

		Cursor cursor = database.query("versiculos", // Tabla;
				projection, // Columnas;
				"libro = " + public_id + " AND capitulo = " + chapter + " AND numero = " + verse, // Condição;
				null, // no seleccionar argumentos;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				null);// sin orden (ascendente/descendente);

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Añade o elimina un marcador de color en el versículo pasado y devuelve si el versículo está marcado
	 */
	public boolean toggleMark (final String id, final int color) {
		final ContentValues values = new ContentValues(); // Contentvalues para la actualización
		boolean marked;

		if (!isMarked(id)) {
			values.put("mark", color);
			marked = true;
		} else {
			values.put("mark", "0");
			marked = false;
		}

		// Almacena en la base de datos
		try {
			database.beginTransaction();
			database.update("versiculos", values, "_id = ?", new String[]{id});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return marked;
	}

	/**
	 * Comprueba si un versículo individual está marcado como BIS
	 */
	public boolean isBis (final String id) {
		// Especificar las columnas para el cursor
		final String[] projection = { "bis" };
		// Condición
		String[] selectionArgs = { id };

		boolean bis = false;

		// Cursor que recibirá el ID
		Cursor cursor = database.query("versiculos", // Tabla;
				projection, // Columnas;
				"_id = ?", // Condição;
				selectionArgs, // Argumentos do Select;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				null);// sin orden (ascendente/descendente);

		if (cursor != null && cursor.moveToFirst())
			bis = cursor.getString(0).equals("1");

		if (cursor != null) cursor.close();

		return bis;
	}

	/**
	 * Devuelve un cursor con los libros cuyo _id está entre startRow y endRow (ambos incluidos)
	 */
	public Cursor getBooksInRange (int startRow, int endRow) {
		// Especifique las columnas para el cursor
		final String[] projection = { "_id", "nombre" };
		// Compruebe si la base de datos está disponible
		if (database == null || !database.isOpen())
			openConnection();

		Cursor cursor = null;
		if (database != null && database.isOpen()) {
			cursor = database.query(
					"libros",
					projection,
					"_id BETWEEN " + startRow + " AND " + endRow,
					null,
					null,
					null,
					null
			);

			// Obtener el primer libro
			if (cursor != null)
				cursor.moveToFirst();

		}

		return cursor;
	}

	/**
	 * Devuelve un cursor con todos los versículos con notas
	 */
	public Cursor getNotesCursor() {
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date" });
		// Especificar las columnas para el cursor
		final String[] projection = { "_id", "book_number", "chapter", "verse", "text", "date" };

		Cursor cursor = database.query("notas", // Tabla;
				projection, // Columnas;
				null, // Condições;
				null, // no seleccionar argumentos;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				"_id");// ordenar por _id;

		Cursor verseCursor = null;
		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				verseCursor = getVerseCursor(
					cursor.getInt(cursor.getColumnIndexOrThrow("book_number")),
					cursor.getInt(cursor.getColumnIndexOrThrow("chapter")),
					cursor.getInt(cursor.getColumnIndexOrThrow("verse"))
				);

				int _id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
				int numero = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
				int capitulo = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
				int libro = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
				String texto = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
				int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
				int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
				String date = "(" + bibleUtils.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))) + ")";

				matrixCursor.addRow(new Object[] { _id,numero, capitulo, libro, texto, bis, mark, cursor.getString(cursor.getColumnIndexOrThrow("text")), date });

				if (verseCursor != null)
					verseCursor.close();

				cursor.moveToNext();
			}
			cursor.close();
		}

		return matrixCursor;
	}

	/**
	 * Devuelve un cursor con todos los versículos del capítulo pasado
	 */
	public Cursor getChapterVerses(int public_id, int chapter) {
		prefs = bibleUtils.getPreferences(context);
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" });
		// Especificar las columnas para el cursor
		final String[] projection = { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };

		Cursor cursor = database.query("versiculos", // Tabla;
				projection, // Columnas;
				"libro = " + public_id + " AND capitulo = " + chapter, // Condição;
				null, // no seleccionar argumentos;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				null);// sin orden (ascendente/descendente);

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String texto = bibleUtils.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textFormat);
				int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
				int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
				int libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
				int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
				int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

				matrixCursor.addRow(new Object[] { _id, numero, capitulo, libro, texto, bis, mark });

				cursor.moveToNext();
			}
			cursor.close();
		}

		return matrixCursor;
	}

	/**
	 * Devuelve un cursor con los capítulos de un libro
	 */
	public Cursor getChaptersOfBook (int id) {
		// Especificar las columnas para el cursor
		final String[] projection = { "_id", "capitulo" };

		Cursor cursor = database.query(
				"versiculos",
				projection,
				"libro = " + id,
				null,
				"capitulo",
				null,
				null,
				null
		);

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Devuelve el número de capítulos de un libro
	 */
	public int getChapterCount (int id) {
		// Obtén el número de capítulos más rápido...
		int chapterCount = prefs.getInt("pcausavaFujam_" + id, 0);
		if (chapterCount == 0) {
			// ...pero si el número se guardaba como 0 (algo que solo sucede si no hay un valor guardado para el número de capítulos en las preferencias) entonces vuelva a comprobarlo y guárdalo
			// Compruebe si la base de datos está disponible
			if (database == null || !database.isOpen())
				openConnection();

			if (database != null && database.isOpen()) {
				// Cursor que recibirá el número de capítulos
				Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + id, null);
				if (cursor != null && cursor.moveToFirst()) {
					chapterCount = cursor.getInt(0);
					// Almacenar valor en las preferencias
					prefs.edit().putInt("pcausavaFujam_" + id, chapterCount).apply();
				}

				if (cursor != null)
					cursor.close();
			}
		}

		return chapterCount;
	}

	/**
	 * Devuelve un cursor con todos los versículos marcados
	 */
	public Cursor getMarkedVerses() {
		// Especifique las columnas para el cursor
		final String[] projection = { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };

		Cursor cursor = database.query("versiculos", // Tabla;
				projection, // Columnas;
				"mark != 0", // Condição;
				null, // no seleccionar argumentos;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				null);// sin orden (ascendente/descendente);

		// Move to the first verse
		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Maps a libros _id to its book_number. getBookId does the reverse. Both treat 0 as "not
	 * cached".
	 */
	public int getBookNumber (int id) {
		// Recupere el book_number si existe en las preferencias
		int book_number = prefs.getInt("pzmeosBatalha_" + id, 0);

		if (book_number == 0) {
			// Compruebe si la base de datos está disponible
			if (database == null || !database.isOpen())
				openConnection();

			if (database != null && database.isOpen()) {
				// Cursor que recibirá el book_number
				Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);
				if (cursor != null && cursor.moveToFirst()) {
					book_number = cursor.getInt(0);

					// Almacenar valor en las preferencias
					prefs.edit().putInt("pzmeosBatalha_" + id, book_number).apply();
				}

				if (cursor != null)
					cursor.close();
			}
		}

		return book_number;
	}

	/**
	 * Returns 0 when book_number is unknown. getVerseCursor then matches no rows.
	 */
	public int getBookId (int book_number) {
		// Obtenga el ID db de la biblia si existe en las preferencias
		int id = prefs.getInt("vpareceExcede_" + book_number, 0);

		if (id == 0) {
			// Compruebe si la base de datos está disponible
			if (database == null || !database.isOpen())
				openConnection();

			if (database != null && database.isOpen()) {
				// Cursor que recibirá el ID
				Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + book_number, null);
				if (cursor != null && cursor.moveToFirst()) {
					id = cursor.getInt(0);
					// Almacenar valor en las preferencias
					prefs.edit().putInt("vpareceExcede_" + book_number, id).apply();
				}

				if (cursor != null) cursor.close();
			}
		}

		return id;
	}

	/**
	 * Comprobar si la tabla pasada existe en la base de datos
	 */
	public boolean tableExists (SQLiteDatabase checkDb, String table) {
		final Cursor cursor = checkDb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table + "'",  null);
		if (cursor != null) {
			final int count = cursor.getCount();
			cursor.close();
			if (count > 0){
				return true;
			}
		}
		return false;
	}

	/**
	 * @param id El ID de base de datos del libro pasado
	 * @return Extrae el nombre del libro de acuerdo con el ID del libro pasado
	 */
	public String getBookName(int id) {

		String title = prefs.getString("qigrejaGeqbs_" + id, null);
		if (title == null) {
			// Compruebe si la base de datos está disponible
			if (database == null || !database.isOpen()) {
				openConnection();
			}

			if (database != null && database.isOpen()) {
				// Cursor que recibirá el nombre
				Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + id, null);
				if (cursor != null && cursor.moveToFirst()) {
					title = bibleUtils.decodeText(cursor.getString(0), AppState.textFormat);
					// Almacenar valor en las preferencias
					prefs.edit().putString("qigrejaGeqbs_" + id, title).apply();
				}

				if (cursor != null) cursor.close();
			}
		}

		return title;
	}

	/**
	 * Devuelve un cursor con todos los versículos BIS
	 */
	public Cursor getBisVerses() {
		// Especifique las columnas para el cursor
		final String[] projection = { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };

		Cursor cursor = database.query("versiculos", // Tabela;
				projection, // Columnas;
				"bis = 1", // Condição;
				null, // no seleccionar argumentos;
				null, // no agrupar filas;
				null, // no filtrar por grupos de fila;
				null);// sin orden (ascendente/descendente);

		// Move to the first verse
		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Guardar nota en la base de datos
	 */
	public void saveNote(final int book, final int chapter, final int verse, final String note) {

		// Obtener la fecha actual
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();

		// Obtener el ID de la nota del versículo actual
		// Si el valor es 0 no hay nota para este versículo y se insertará una nueva
		// Si el id tiene un valor, se modificará la nota existente
		final int note_id = getNoteId(book, chapter, verse);
		// Rellena los valores en el contentvalues
		final ContentValues values = new ContentValues();
		values.put("book_number", book);
		values.put("chapter", chapter);
		values.put("verse", verse);
		values.put("text", note);
		values.put("date", format.format(date));

		// Almacena en la base de datos
		if (note_id == 0) { // El ID era 0, no hay campo existente, insertar en su lugar
			try {
				database.beginTransaction();
				database.insert("notas", null, values);
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				database.endTransaction();
				throw e;
			}
		} else { // Update existing field
			try {
				database.beginTransaction();
				// Update existing field
				database.update("notas", values, "_id = " + note_id, null);
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				database.endTransaction();
				throw e;
			}
		}

		// Ends the transaction begun in either branch. This line is reached only when nothing was
		// thrown, because each catch ends the transaction itself before rethrowing. That keeps
		// exactly one endTransaction per beginTransaction.
		database.endTransaction();
	}

	/**
	 * Devolver todos los versículos coincidentes con un libro, su número de capítulo y la consulta pasados
	 */
	public Cursor searchChapter(final int public_id, final int chapter, final String query) {

		// Obtener el color del texto y del fondo del resaltado
		final String fgc = Integer.toHexString(ContextCompat.getColor(context, R.color.search_highlight_text) & 0x00ffffff);
		final String bgc = Integer.toHexString(ContextCompat.getColor(context, R.color.search_highlight_background) & 0x00ffffff);

		MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

		Cursor cursor = getChapterVerses(public_id, chapter);
		if (cursor != null) {
			cursor.moveToFirst();

			int occurrences = 0;
			while (!cursor.isAfterLast()) {
				final String haystack = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
				// La consulta se busca literalmente, sin distinguir mayúsculas
				final String result = haystack.replaceAll("(?i)" + Pattern.quote(String.valueOf(query)), "<span style='background-color: #" + bgc + "'><font color='#" + fgc + "'>$0</font></span>");

				final int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				final int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
				final int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
				final int libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
				final int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
				final int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

				// Verses with no match are left out of the result.
				if (!result.equals(haystack)) {
					occurrences++;
					matrixCursor.addRow(new Object[]{_id, numero, capitulo, libro, result, bis, mark});
				}

				cursor.moveToNext();
			}

			// When nothing matches, the cursor is returned already closed.
			if (occurrences == 0)
				matrixCursor.close();
		}

		return matrixCursor;
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	/**
	 * Obtener el comentario que se mostrará en el TextView
	 *
	 * @param book_number El número del libro de referencia
	 * @param chnr El capítulo de referencia
	 * @param vnr El número de versículo al que se referirá el comentario
	 */
	public String getCommentary (int book_number, int chnr, int vnr) {
		String commentary = null;
		// Make sure the table exists
		if (tableExists(database, "comentarios")) {
			Cursor cursor = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + book_number + " AND chapter_number_from = " + chnr + " AND verse_number_from = " + vnr, null);
			if (cursor != null && cursor.moveToFirst())
				commentary = bibleUtils.decodeText(cursor.getString(0), AppState.textFormat);

			if (cursor != null) cursor.close();
		}

		return commentary;
	}

	/**
	 * AsyncTask que copia la base de datos precompilada de la carpeta "assets" de la aplicación o la actualiza si ya existe
	 */
	private class CopyDatabaseTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			if (!isDatabaseValid()) {
				copyDatabaseFromAssets(); // Copiar la base de datos desde la carpeta "assets" de la aplicación a la carpeta "databases" interna de la aplicación
				// A freshly copied file is marked as upgraded, so upgradeDatabase never runs on
				// it.
				prefs.edit().putBoolean("isUpgraded", true).apply();
			} else {
				// Actualizar la base de datos
				upgradeDatabase();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			prefs.edit().putBoolean("otrabaLimites", true).apply();
			AppState.databaseReady = true;

			// Si el número de libros no está todavía en las preferencias, obténgalo de la base de datos y guárdelo en las preferencias
			if (prefs.getInt("bookTotal", 0) == 0) {
				openConnection();
				prefs.edit().putInt("bookTotal", getBookCount()).apply();
				closeDatabase();
			}
		}
	}
}
