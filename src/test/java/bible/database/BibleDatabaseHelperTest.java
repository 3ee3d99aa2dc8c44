package bible.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import biblia.nova.traducao.lingua.portuguesa.AppState;
import biblia.nova.traducao.lingua.portuguesa.utils.BibleTextUtils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Los trabajos de BibleDatabaseHelper sobre el bible.db de los assets, tras el arranque de la app (AppState)
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = BibleTextUtils.INSTANCE.getPreferences(app);
	private BibleDatabaseHelper helper;

	// El singleton y AppState son estáticos: cada prueba empieza con un arranque nuevo
	@After
	public void forgetStart() throws Exception {
		if (helper != null) helper.closeDatabase();
		helper = null;
		Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppState.databaseReady = false;
		AppState.blessRetries = 0;
	}

	// Espera a que la tarea de copia o actualización termine
	private BibleDatabaseHelper waitReady() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!AppState.databaseReady && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(AppState.databaseReady);
		return BibleDatabaseHelper.getInstance(app);
	}

	// Abre la conexión como la app, una vez lista la base de datos
	private BibleDatabaseHelper open() throws InterruptedException {
		helper = waitReady();
		helper.openConnection();
		return helper;
	}

	// Las columnas _id y la pasada de cada fila del cursor, como "_id:valor"
	private static String rows(Cursor cursor, String column) {
		StringBuilder rows = new StringBuilder();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			rows.append(cursor.getInt(cursor.getColumnIndexOrThrow("_id"))).append(':').append(cursor.getString(cursor.getColumnIndexOrThrow(column))).append(' ');
		cursor.close();
		return rows.toString().trim();
	}

	private int count(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try (Cursor cursor = db.rawQuery(sql, null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void firstStartCopiesDatabaseAndLaterStartIsReadyAtOnce() throws Exception {
		waitReady();
		assertTrue(app.getDatabasePath("bible.db").isFile());
		assertTrue(prefs.getBoolean("isUpgraded", false));
		assertEquals(3, prefs.getInt("bookTotal", 0));

		forgetStart();
		app.onCreate();
		assertTrue(AppState.databaseReady);
	}

	@Test
	public void startUpgradesDatabaseWithoutBless() throws Exception {
		waitReady();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DROP TABLE bless");
		db.close();
		prefs.edit().putBoolean("isUpgraded", false).apply();

		forgetStart();
		app.onCreate();
		waitReady();
		assertTrue(prefs.getBoolean("isUpgraded", false));
		assertEquals(3, count("SELECT count(*) FROM bless WHERE sent = 0"));
	}

	@Test
	public void colourMarksAreToggledAskedAndListed() throws Exception {
		BibleDatabaseHelper db = open();
		assertTrue(db.toggleMark("1", 0xFFFFEB3B));
		assertTrue(db.toggleMark("4", 0xFF2196F3));
		assertTrue(db.isMarked("1"));
		assertEquals("1:" + 0xFFFFEB3B + " 4:" + 0xFF2196F3, rows(db.getMarkedVerses(), "mark"));

		assertFalse(db.toggleMark("1", 0xFFFFEB3B));
		assertFalse(db.isMarked("1"));
		assertEquals("4:" + 0xFF2196F3, rows(db.getMarkedVerses(), "mark"));
	}
}
