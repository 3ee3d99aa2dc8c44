/*
 * Robolectric tests that start the app, wait for the bible.db asset copy or upgrade to finish,
 * then check BibleDatabaseHelper's queries and toggles against that file's known rows. Tests reach
 * a ready helper through waitReady or open. forgetStart afterwards clears the static singleton and
 * the AppState flags, so each test begins like a fresh launch. Side connections from direct read
 * or change the file behind the helper, for example dropping bless to imitate an old database.
 */
package bible.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
	/**
	 * This is the same store where the helper writes isUpgraded and bookTotal.
	 */
	private final SharedPreferences prefs = BibleTextUtils.INSTANCE.getPreferences(app);
	private BibleDatabaseHelper helper;

	// El singleton y AppState son estáticos: cada prueba empieza con un arranque nuevo
	@After
	public void forgetStart() throws Exception {
		// The close comes first, so a connection opened by the test doesn't outlive the singleton
		// being discarded.
		if (helper != null) helper.closeDatabase();
		helper = null;
		// Reflection clears the static instance, so the next getInstance builds a new helper.
		Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Without this reset, a later start would find the flag already true and the retry count
		// carried over.
		AppState.databaseReady = false;
		AppState.blessRetries = 0;
	}

	// Espera a que la tarea de copia o actualización termine
	private BibleDatabaseHelper waitReady() throws InterruptedException {
		// The background work gets at most 20 seconds, and the loop ends as soon as the flag turns
		// true.
		long end = System.currentTimeMillis() + 20000;
		while (!AppState.databaseReady && System.currentTimeMillis() < end) {
			// Drains tasks Robolectric holds on the main looper, then sleeps so other threads can
			// move forward.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails here if the time ran out, not later inside a query.
		assertTrue(AppState.databaseReady);
		return BibleDatabaseHelper.getInstance(app);
	}

	// Abre la conexión como la app, una vez lista la base de datos
	private BibleDatabaseHelper open() throws InterruptedException {
		helper = waitReady();
		// The connection opens only after readiness, as in the app. Keeping the helper in the
		// field lets forgetStart close it.
		helper.openConnection();
		return helper;
	}

	// Las columnas pasadas de cada fila del cursor, como "a:b c:d"
	private static String rows(Cursor cursor, String... columns) {
		StringBuilder rows = new StringBuilder();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// Each value is followed by a colon.
			for (String column : columns)
				rows.append(cursor.getString(cursor.getColumnIndexOrThrow(column))).append(':');
			// The row's last colon becomes the gap between rows: two rows give "1:a 4:b ", and
			// trim then drops the final space.
			rows.setCharAt(rows.length() - 1, ' ');
		}
		// The cursor is closed here, so callers hand over a fresh one they won't reuse.
		cursor.close();
		return rows.toString().trim();
	}

	// Una conexión aparte al bible.db de la app
	private SQLiteDatabase direct() {
		// Opens the app's file read-write, apart from the helper's own connection.
		return SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Returns column 0 of the first row, so callers pass queries that always give a row, such as
	 * count(*) or a lookup of a known book.
	 */
	private int firstInt(String sql, String... args) {
		SQLiteDatabase db = direct();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			// The side connection is closed even when the query throws.
			db.close();
		}
	}

	// Deja una base de datos antigua: sin tabla bless y sin actualizar
	private void dropBless() {
		SQLiteDatabase db = direct();
		db.execSQL("DROP TABLE bless");
		db.close();
		// With bless gone and isUpgraded false, the next start or blessing request meets an
		// unupgraded database.
		prefs.edit().putBoolean("isUpgraded", false).apply();
	}

	@Test
	public void firstStartCopiesDatabaseAndLaterStartIsReadyAtOnce() throws Exception {
		waitReady();
		assertTrue(app.getDatabasePath("bible.db").isFile());
		// bookTotal records the three books in the test asset.
		assertTrue(prefs.getBoolean("isUpgraded", false));
		assertEquals(3, prefs.getInt("bookTotal", 0));

		forgetStart();
		// A second launch over the existing file is ready before onCreate returns, with no wait.
		app.onCreate();
		assertTrue(AppState.databaseReady);
	}

	@Test
	public void databaseWithoutBlessIsUpgradedFromBlessSql() throws Exception {
		// Al arrancar otra vez
		waitReady();
		dropBless();
		forgetStart();
		app.onCreate();
		waitReady();
		assertTrue(prefs.getBoolean("isUpgraded", false));
		// The upgrade recreates bless with three rows, each with sent 0.
		assertEquals(3, firstInt("SELECT count(*) FROM bless WHERE sent = ?", "0"));

		// Al pedir una bendición: la primera llamada solo actualiza
		BibleDatabaseHelper db = open();
		// The table is dropped while the connection is open.
		dropBless();
		assertTrue(db.getRandomBlessing().isEmpty());
		// The first call's empty list marks the rebuild. Afterwards a blessing has five fields,
		// and bless holds three rows again.
		assertEquals(5, db.getRandomBlessing().size());
		assertEquals(3, firstInt("SELECT count(*) FROM bless"));
	}

	@Test
	public void colourMarksAreToggledAskedAndListed() throws Exception {
		BibleDatabaseHelper db = open();
		// toggleMark answers true when it sets a mark and false when it clears one. Colours are
		// ARGB ints with alpha set, so they are negative, and the expected text concatenates them
		// instead of writing digits.
		assertTrue(db.toggleMark("1", 0xFFFFEB3B));
		assertTrue(db.toggleMark("4", 0xFF2196F3));
		assertTrue(db.isMarked("1"));
		assertEquals("1:" + 0xFFFFEB3B + " 4:" + 0xFF2196F3, rows(db.getMarkedVerses(), "_id", "mark"));

		assertFalse(db.toggleMark("1", 0xFFFFEB3B));
		assertFalse(db.isMarked("1"));
		assertEquals("4:" + 0xFF2196F3, rows(db.getMarkedVerses(), "_id", "mark"));
	}

	@Test
	public void connectionIsSharedAndClosedByTheLastClose() throws Exception {
		BibleDatabaseHelper db = waitReady();
		// Two opens count as two users: the first close keeps the connection and the second really
		// closes it.
		db.openConnection();
		db.openConnection();
		assertTrue(db.isOpen());
		db.closeDatabase();
		assertTrue(db.isOpen());
		db.closeDatabase();
		assertFalse(db.isOpen());
	}

	@Test
	public void booksAndTheirChapters() throws Exception {
		BibleDatabaseHelper db = open();
		assertEquals(3, db.getBookCount());
		// Both range bounds are inclusive.
		assertEquals("1:Gênesis 2:Êxodo", rows(db.getBooksInRange(1, 2), "_id", "nombre"));
		// Titles and getBookId take the book number (10, 20, 30), while names, chapters and
		// getBookNumber take the row id 1 to 3.
		assertEquals("Êxodo", db.getBookTitle(20));
		assertEquals("Levítico", db.getBookName(3));
		assertEquals(20, db.getBookNumber(2));
		assertEquals(3, db.getBookId(30));
		assertEquals("1 2", rows(db.getChaptersOfBook(1), "capitulo"));
		assertEquals(2, db.getChapterCount(1));
	}

	@Test
	public void chapterAndSingleVerses() throws Exception {
		BibleDatabaseHelper db = open();
		assertEquals("4:1:Assim foram acabados os céus e a Terra, e tudo o que neles há. 5:2:No sétimo dia Deus descansou de toda a obra que fizera.",
				rows(db.getChapterVerses(1, 2), "_id", "numero", "texto"));
		// getVerseCursor takes book number 10, but the row's libro holds book id 1. getVerseById
		// takes the verse _id.
		assertEquals("2:1:1:2", rows(db.getVerseCursor(10, 1, 2), "_id", "libro", "capitulo", "numero"));
		assertEquals("1:1:3:Disse Deus: Haja luz. E houve luz.", rows(db.getVerseById(3), "libro", "capitulo", "numero", "texto"));
	}

	@Test
	public void subheadingAndCommentaryAboveAVerse() throws Exception {
		BibleDatabaseHelper db = open();
		// Both lookups are keyed by book number, chapter and verse.
		assertEquals("O descanso", db.getSubheading(10, 2, 1));
		assertEquals("A luz é a primeira obra.", db.getCommentary(10, 1, 3));
	}

	@Test
	public void bisVersesAreToggledAskedAndListed() throws Exception {
		BibleDatabaseHelper db = open();
		// Like marks, the toggle answers whether the verse is now set, and the listing follows
		// verse _id.
		assertTrue(db.toggleBis("3"));
		assertTrue(db.toggleBis("7"));
		assertTrue(db.isBis("3"));
		assertEquals("3 7", rows(db.getBisVerses(), "_id"));

		assertFalse(db.toggleBis("3"));
		assertFalse(db.isBis("3"));
		assertEquals("7", rows(db.getBisVerses(), "_id"));
	}

	@Test
	public void notesAreSavedChangedReadListedAndDeleted() throws Exception {
		BibleDatabaseHelper db = open();
		db.saveNote(10, 1, 1, "Primeira");
		db.saveNote(20, 1, 2, "Segunda");
		// Saving at the same book, chapter and verse replaces the text, so the note ids stay 1 and
		// 2.
		db.saveNote(10, 1, 1, "Mudada");
		// getNote packs the text, stored date and note id into one pipe-separated string.
		String[] note = db.getNote(10, 1, 1).split("\\|");
		assertEquals("Mudada", note[0]);
		assertEquals("1", note[2]);
		assertEquals(2, db.getNoteId(20, 1, 2));

		// The expected date is rebuilt in the default locale, as formatDate does, and the list
		// wraps it in parentheses.
		String shown = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
				.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(note[1]));
		Cursor notes = db.getNotesCursor();
		notes.moveToFirst();
		assertEquals("(" + shown + ")", notes.getString(notes.getColumnIndexOrThrow("date")));
		// _id and texto come from the verse (book 20, chapter 1, verse 2 is verse 7), and notas
		// from the note.
		assertEquals("1:No princípio Deus criou os céus e a terra.:Mudada 7:Rúben, Simeão, Levi e Judá.:Segunda", rows(notes, "_id", "texto", "notas"));

		// deleteNote takes the note id, but the remaining list row still shows verse 1.
		db.deleteNote(2);
		assertNull(db.getNote(20, 1, 2));
		assertEquals("1", rows(db.getNotesCursor(), "_id"));
	}

	@Test
	public void notesListClosesTheCursorOfEveryVerse() throws Exception {
		waitReady();
		final List<Cursor> verses = new ArrayList<>();
		// The subclass records every cursor that getNotesCursor obtains through getVerseCursor.
		helper = new BibleDatabaseHelper(app) {
			@Override
			public Cursor getVerseCursor(int book, int chapter, int verse) {
				Cursor cursor = super.getVerseCursor(book, chapter, verse);
				verses.add(cursor);
				return cursor;
			}
		};
		helper.openConnection();
		helper.saveNote(10, 1, 1, "Primeira");
		helper.saveNote(20, 1, 2, "Segunda");
		helper.getNotesCursor().close();
		// There is one verse lookup per note, and each one must already be closed.
		assertEquals(2, verses.size());
		for (Cursor verse : verses)
			assertTrue(verse.isClosed());
	}

	@Test
	public void searchHighlightsMatchesOfEitherCaseInAChapter() throws Exception {
		BibleDatabaseHelper db = open();
		// The expected highlight span. Each match keeps its own case, though the query is upper
		// case.
		String mark = "<span style='background-color: #ffeb3b'><font color='#3e2723'>%s</font></span>";
		assertEquals("1:No princípio Deus criou os céus e a " + String.format(mark, "terra") + ". 2:A " + String.format(mark, "Terra") + " estava sem forma e vazia, e havia trevas sobre o abismo.",
				rows(db.searchChapter(1, 1, "TERRA"), "_id", "texto"));
	}

	@Test
	public void blessingIsTheLeastSentVerseAndRaisesItsCount() throws Exception {
		BibleDatabaseHelper db = open();
		// The expected pick is Êxodo 1:1: five strings ending with the book name and verse text.
		// That verse's sent count then rises from 0 to 1.
		assertEquals(Arrays.asList("1", "2", "1", "Êxodo", "Estes são os nomes dos filhos de Israel que entraram no Egito."), db.getRandomBlessing());
		assertEquals(1, firstInt("SELECT sent FROM bless WHERE book = ?", "20"));
	}

	@Test
	public void unknownBookMissingNoteAndNoMatchAreAnswered() throws Exception {
		BibleDatabaseHelper db = open();
		// Misses never throw: 0 for an unknown book, an empty cursor, null for absent text, and an
		// already closed cursor when a search finds nothing.
		assertEquals(0, db.getBookId(99));
		assertEquals(0, db.getVerseCursor(99, 1, 1).getCount());
		assertNull(db.getBookTitle(99));
		assertNull(db.getNote(10, 1, 2));
		assertNull(db.getSubheading(10, 1, 2));
		assertNull(db.getCommentary(10, 1, 2));
		assertTrue(db.searchChapter(1, 1, "mar").isClosed());
	}
}
