/*
 * Robolectric tests for the annotation-driven DAO layer. CalendarEventDao and CalendarInfoDao
 * store, read, update, find and delete rows, and a bare AbstractDao subclass shows which fields
 * get mapped. Each test starts from Host.reset() and works on the shared database that DBManager
 * provides. The last test covers what happens after a separate manager is finalized and after the
 * database file is deleted.
 */
package velnoVik.nudnik.full.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.persistence.exceptions.DBException;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;
import velnoVik.nudnik.full.tools.calendar.CalendarInfoDao;
import velnoVik.nudnik.full.tools.calendar.CalendarInfoEntity;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void remindersAreStoredReadBackUpdatedFoundAndDeleted() throws Exception {
		CalendarEventDao dao = new CalendarEventDao();
		// A begin of 3600000 ms with a 15 minute lead gives an alarm start of 3600000 - 900000 =
		// 2700000, which is checked after the read.
		CalendarEventEntity stored = new CalendarEventEntity(7, "Dentist", 3600000L, 7200000L, 15, "Bring the card", 3, "Main Street", Host.app());
		stored.setSnooze(true);
		dao.persistEntity(stored);
		// Persisting a new entity assigns it a row id.
		assertNotNull(stored.getId());

		CalendarEventEntity read = dao.findById(stored.getId());
		assertEquals(7, read.getEventID());
		assertEquals("Dentist", read.getTitle());
		assertEquals(Long.valueOf(3600000L), read.getEventBegin());
		assertEquals(Long.valueOf(7200000L), read.getEventEnd());
		assertEquals(15, read.getEventReminderMinutes());
		assertEquals("Bring the card", read.getEventDesc());
		assertEquals(3, read.getEventCalendarId());
		assertEquals("Main Street", read.getEventLocation());
		assertEquals(2700000L, read.getAlarmStartTime());
		assertTrue(read.isSnooze());

		read.setTitle("Dentist, moved");
		read.setSnooze(false);
		// The entity now carries an id, so persisting it again updates that row instead of adding
		// a new one.
		dao.persistEntity(read);
		CalendarEventEntity updated = dao.getAll().get(0);
		assertEquals("Dentist, moved", updated.getTitle());
		assertFalse(updated.isSnooze());
		assertEquals(stored.getId(), updated.getId());

		// found by event id and alarm time only
		assertEquals(1, dao.getRemindersInDB(stored).size());
		// Changing only the alarm time makes the lookup miss, even though the event id still
		// matches.
		stored.setAlarmStartTime(0);
		assertTrue(dao.getRemindersInDB(stored).isEmpty());

		dao.deleteEntity(updated);
		assertNull(dao.findById(updated.getId()));
		assertTrue(dao.getAll().isEmpty());
	}

	@Test
	public void anIdWithoutARowIsSkippedForRemindersButInsertedForCalendars() throws Exception {
		CalendarEventDao events = new CalendarEventDao();
		CalendarEventEntity event = new CalendarEventEntity(1, "Lost", 0L, 0L, 0, "", 1, "", Host.app());
		// This reminder has an id but no matching row, so persisting it writes nothing.
		event.setId(41);
		events.persistEntity(event);
		assertTrue(events.getAll().isEmpty());

		CalendarInfoDao calendars = new CalendarInfoDao();
		CalendarInfoEntity calendar = new CalendarInfoEntity(5, "Work");
		// The calendar DAO inserts in the same situation and keeps the id 41 it was given.
		calendar.setId(41);
		calendars.persistEntity(calendar);
		CalendarInfoEntity read = calendars.getAll().get(0);
		assertEquals(Integer.valueOf(5), read.getCalId());
		assertEquals("Work", read.getDisplayName());
		assertEquals(calendar.getId(), read.getId());
	}

	/**
	 * Only fields marked with VelnoVikDaoField are mapped, so unsaved is left out. label is
	 * declared on this abstract parent and must still be read back through the subclass.
	 */
	public abstract static class Labelled extends DaoEntity {
		public String unsaved;
		@VelnoVikDaoField
		public String label;
	}

	public static class Note extends Labelled {
		@VelnoVikDaoField
		public Integer pages;
	}

	/**
	 * Holds the last cursor returned by the overridden query, so the test can check that it was
	 * closed after the failed read.
	 */
	private Cursor lastCursor;

	@Test
	public void onlyAnnotatedFieldsAreMappedAndAFailedReadClosesItsCursor() throws Exception {
		// A minimal DAO in which persisting always inserts, and getNewInstance supplies the empty
		// Note that each read row is filled into.
		AbstractDao<Note> notes = new AbstractDao<Note>(Note.class) {
			public void persistEntity(Note note) throws DBException {
				insertInto(note);
			}

			protected Note getNewInstance() {
				return new Note();
			}
		};
		Note note = new Note();
		note.label = "Groceries";
		note.pages = 2;
		notes.persistEntity(note);
		Note read = notes.getAll().get(0);
		assertEquals("Groceries", read.label);
		assertEquals(Integer.valueOf(2), read.pages);

		CalendarEventDao events = new CalendarEventDao() {
			public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws DBException {
				return lastCursor = super.query(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			}
		};
		events.persistEntity(new CalendarEventEntity(7, "Dentist", 3600000L, 7200000L, 15, "", 3, "", Host.app()));
		try {
			// Aliasing title to headline yields a column that matches no field, so the read must
			// throw DBException and still close its cursor.
			events.queryList(new String[] { "title AS headline" }, null, null, null, null, null, null);
			throw new AssertionError("no field is named headline");
		} catch (DBException expected) {
			assertTrue(lastCursor.isClosed());
		}
	}

	@Test
	public void theSharedDatabaseOutlivesAnotherManagerAndIsNewAfterADelete() throws Throwable {
		CalendarEventDao events = new CalendarEventDao();
		events.persistEntity(new CalendarEventEntity(7, "Dentist", 3600000L, 7200000L, 15, "", 3, "", Host.app()));
		// what the garbage collector does to a manager made with the public constructor
		new DBManager(Host.app()).finalize();
		assertEquals(1, events.getAll().size());

		// deleteDB returns true, a new DAO then sees an empty database, and the next insert
		// creates the database file again.
		assertTrue(DBManager.getInstance().deleteDB());
		events = new CalendarEventDao();
		assertTrue(events.getAll().isEmpty());
		events.persistEntity(new CalendarEventEntity(8, "Standup", 3600000L, 7200000L, 15, "", 3, "", Host.app()));
		assertTrue(Host.app().getDatabasePath(DbConst.DB_NAME).exists());
		assertEquals(1, new CalendarEventDao().getAll().size());
	}
}
