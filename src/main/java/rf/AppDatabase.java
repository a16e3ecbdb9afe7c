/*
 * Opens the app's SQLite database through SQLDelight's Android driver and hands out one query
 * object per table, all sharing that driver. SCHEMA creates the seven tables at version 1. Every
 * write goes through Queries.execute, which binds the arguments by position and then notifies the
 * listeners of the Query objects made by the same table object, so live selects re-run. Select
 * methods return SQLDelight Query objects that run only when executed, except
 * FileEntityDao.getAll, which runs at once. close() closes the shared driver for every table
 * object.
 */
package rf;

import android.content.Context;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.QueryKt;
import com.squareup.sqldelight.TransacterImpl;
import com.squareup.sqldelight.android.AndroidSqliteDriver;
import com.squareup.sqldelight.db.SqlCursor;
import com.squareup.sqldelight.db.SqlDriver;
import com.squareup.sqldelight.db.SqlPreparedStatement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import storage.FileEntity;

public final class AppDatabase {
	public static final String NAME = "app.db";

	public static final SqlDriver.Schema SCHEMA = new SqlDriver.Schema() {
		@Override
		public int getVersion() {
			return 1;
		}

		@Override
		public void create(SqlDriver driver) {
			// create runs only when the database file is first made. Only widget_entry and
			// file_entity have a primary key, so only those two use INSERT OR REPLACE as an
			// upsert; the other tables keep duplicate rows.
			driver.execute(null, "CREATE TABLE event_entry (ts INTEGER, description TEXT, data1 INTEGER, data2 INTEGER, data3 INTEGER, data4 TEXT)", 0, null);
			driver.execute(null, "CREATE TABLE forecast_entry (location_id TEXT, request_id TEXT)", 0, null);
			driver.execute(null, "CREATE TABLE location_entry (location_id TEXT, request_id TEXT)", 0, null);
			driver.execute(null, "CREATE TABLE session_entry (now INTEGER, session_seconds INTEGER, location_id TEXT, request_id TEXT)", 0, null);
			driver.execute(null, "CREATE TABLE task_entry (widget_id TEXT, task_name TEXT)", 0, null);
			driver.execute(null, "CREATE TABLE widget_entry (widget_id TEXT PRIMARY KEY, provider_id INTEGER, type_id INTEGER, x INTEGER, y INTEGER, width INTEGER, value TEXT, format TEXT, android_widget_id INTEGER, orientation INTEGER, dp_width INTEGER, dp_height INTEGER, location_id_row TEXT, is_hidden_row TEXT, has_clock_row TEXT, has_state_border_row INTEGER, is_hidden INTEGER)", 0, null);
			driver.execute(null, "CREATE TABLE file_entity (path TEXT PRIMARY KEY, used_at INTEGER, expiration_age_ms INTEGER)", 0, null);
		}

		@Override
		public void migrate(SqlDriver driver, int oldVersion, int newVersion) {
		}
	};

	private final AndroidSqliteDriver driver;
	private final EventLog eventLog;
	private final ForecastProvider forecastProvider;
	private final LocationProvider locationProvider;
	private final SessionTracker sessionTracker;
	private final TaskQueue taskQueue;
	private final WidgetStore widgetStore;
	private final FileEntityDao fileEntityDao;

	public AppDatabase(Context context) {
		// All table objects get this same driver, so they share one connection and one
		// prepared-statement cache.
		driver = new AndroidSqliteDriver(SCHEMA, context, NAME);
		eventLog = new EventLogImpl(driver);
		forecastProvider = new ForecastProviderImpl(driver);
		locationProvider = new LocationProviderImpl(driver);
		sessionTracker = new SessionTrackerImpl(driver);
		taskQueue = new TaskQueueImpl(driver);
		widgetStore = new WidgetStoreImpl(driver);
		fileEntityDao = new FileEntityDao(driver);
	}

	public EventLog getEventLog() {
		return eventLog;
	}

	public ForecastProvider getForecastProvider() {
		return forecastProvider;
	}

	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public SessionTracker getSessionTracker() {
		return sessionTracker;
	}

	public TaskQueue getTaskQueue() {
		return taskQueue;
	}

	public WidgetStore getWidgetStore() {
		return widgetStore;
	}

	public FileEntityDao getFileEntityDao() {
		return fileEntityDao;
	}

	public void close() {
		driver.close();
	}

	/**
	 * Binds values to 1-based parameters in order, a String through bindString and anything else
	 * cast to Long. A non-String value must therefore be a Long; the callers pass long parameters,
	 * which are boxed to Long. A null goes to bindLong as a null Long and is stored as SQL NULL,
	 * for example a null width in widget_entry.
	 */
	private static Function1<SqlPreparedStatement, Unit> bind(Object... values) {
		return statement -> {
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				if (value instanceof String) {
					statement.bindString(i + 1, (String) value);
				} else {
					statement.bindLong(i + 1, (Long) value);
				}
			}
			return Unit.INSTANCE;
		};
	}

	/**
	 * Base for the table objects: it gives each one the driver, the transaction support and its
	 * own list of live queries.
	 */
	private abstract static class Queries extends TransacterImpl {
		protected final SqlDriver driver;
		/**
		 * Query objects made by this table object are tracked in this list, so a write through
		 * execute reaches their listeners; it is a copy-on-write list, so it can be iterated while
		 * it changes.
		 */
		protected final List<Query<?>> queries = new CopyOnWriteArrayList<>();

		Queries(SqlDriver driver) {
			super(driver);
			this.driver = driver;
		}

		protected void execute(int identifier, String sql, Object... values) {
			// The identifier is the Android driver's key for its prepared-statement cache, so each
			// SQL text has its own number (1 to 19 here) and a new statement needs an unused one.
			driver.execute(identifier, sql, values.length, bind(values));
			notifyQueries(identifier, () -> queries);
		}
	}

	private static final class EventLogImpl extends Queries implements EventLog {
		EventLogImpl(SqlDriver driver) {
			super(driver);
		}

		@Override
		public void deleteAll() {
			execute(1, "DELETE FROM event_entry");
		}

		@Override
		public void insert(long ts, String description, long data1, long data2, long data3, String data4) {
			execute(2, "INSERT INTO event_entry VALUES (?, ?, ?, ?, ?, ?)", ts, description, data1, data2, data3, data4);
		}

		@Override
		public Query<EventEntry> selectAll() {
			// Columns are read by position in the CREATE TABLE order, which SELECT * returns.
			return QueryKt.Query(3, queries, driver, "SELECT * FROM event_entry", c -> new EventEntry(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5)));
		}
	}

	private static final class ForecastProviderImpl extends Queries implements ForecastProvider {
		ForecastProviderImpl(SqlDriver driver) {
			super(driver);
		}

		@Override
		public Query<ForecastEntry> get(String requestId) {
			// An anonymous Query is used so that requestId is bound on every execute; passing the
			// queries list lets insert (5) notify it.
			return new Query<ForecastEntry>(queries, c -> new ForecastEntry(c.getString(0), c.getString(1))) {
				@Override
				public SqlCursor execute() {
					return driver.executeQuery(4, "SELECT * FROM forecast_entry WHERE request_id = ?", 1, bind(requestId));
				}
			};
		}

		@Override
		public void insert(String locationId, String requestId) {
			execute(5, "INSERT INTO forecast_entry VALUES (?, ?)", locationId, requestId);
		}
	}

	private static final class LocationProviderImpl extends Queries implements LocationProvider {
		LocationProviderImpl(SqlDriver driver) {
			super(driver);
		}

		@Override
		public Query<LocationEntry> selectAll() {
			// The select reads location_id and request_id by position, and each row becomes one
			// LocationEntry.
			return QueryKt.Query(6, queries, driver, "SELECT * FROM location_entry", c -> new LocationEntry(c.getString(0), c.getString(1)));
		}

		@Override
		public void insert(String locationId, String requestId) {
			execute(7, "INSERT INTO location_entry VALUES (?, ?)", locationId, requestId);
		}
	}

	private static final class SessionTrackerImpl extends Queries implements SessionTracker {
		SessionTrackerImpl(SqlDriver driver) {
			super(driver);
		}

		@Override
		public Query<SessionEntry> selectAll() {
			return QueryKt.Query(8, queries, driver, "SELECT * FROM session_entry", c -> new SessionEntry(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3)));
		}

		@Override
		public void deleteAll() {
			// Clears every session row; listeners of selectAll (8) are notified after the delete.
			execute(9, "DELETE FROM session_entry");
		}

		@Override
		public void insert(long now, long sessionSeconds, String locationId, String requestId) {
			execute(10, "INSERT INTO session_entry VALUES (?, ?, ?, ?)", now, sessionSeconds, locationId, requestId);
		}
	}

	private static final class TaskQueueImpl extends Queries implements TaskQueue {
		TaskQueueImpl(SqlDriver driver) {
			super(driver);
		}

		@Override
		public Query<TaskEntry> selectAll() {
			return QueryKt.Query(11, queries, driver, "SELECT * FROM task_entry", c -> new TaskEntry(c.getString(0), c.getString(1)));
		}

		@Override
		public void delete(String widgetId) {
			// task_entry has no key, so this removes every task row of that widget, however many
			// were inserted.
			execute(12, "DELETE FROM task_entry WHERE widget_id = ?", widgetId);
		}

		@Override
		public void insert(String widgetId, String taskName) {
			execute(13, "INSERT INTO task_entry VALUES (?, ?)", widgetId, taskName);
		}
	}

	private static final class WidgetStoreImpl extends Queries implements WidgetStore {
		WidgetStoreImpl(SqlDriver driver) {
			super(driver);
		}

		@Override
		public Query<WidgetEntry> selectAll() {
			// The seventeen columns are read by position; width stays a boxed Long so a NULL
			// column reaches WidgetEntry as null.
			return QueryKt.Query(14, queries, driver, "SELECT * FROM widget_entry", c -> new WidgetEntry(c.getString(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5), c.getString(6), c.getString(7),
					c.getLong(8), c.getLong(9), c.getLong(10), c.getLong(11), c.getString(12), c.getString(13), c.getString(14), c.getLong(15), c.getLong(16)));
		}

		@Override
		public void delete(String widgetId) {
			execute(15, "DELETE FROM widget_entry WHERE widget_id = ?", widgetId);
		}

		@Override
		public void insert(String widgetId, long providerId, long typeId, long x, long y, Long width, String value, String format, long androidWidgetId, long orientation, long dpWidth, long dpHeight, String locationIdRow, String isHiddenRow, String hasClockRow, long hasStateBorderRow, long isHidden) {
			// widget_id is the primary key, so inserting an id that already exists replaces the
			// whole row with these values.
			execute(16, "INSERT OR REPLACE INTO widget_entry VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", widgetId, providerId, typeId, x, y, width, value, format, androidWidgetId, orientation, dpWidth, dpHeight, locationIdRow, isHiddenRow, hasClockRow, hasStateBorderRow, isHidden);
		}
	}

	/**
	 * The files kept from the app-data server, one row per server path.
	 */
	public static final class FileEntityDao extends Queries {
		FileEntityDao(SqlDriver driver) {
			super(driver);
		}

		public List<FileEntity> getAll() {
			// Runs the query immediately and returns the rows as a list, unlike the other selects,
			// which return an unexecuted Query.
			return QueryKt.Query(17, queries, driver, "SELECT * FROM file_entity", c -> new FileEntity(c.getString(0), c.getLong(1), c.getLong(2))).executeAsList();
		}

		public void insert(FileEntity entity) {
			// path is the primary key, so storing an entity for a path already present overwrites
			// its used_at and expiration_age_ms.
			execute(18, "INSERT OR REPLACE INTO file_entity VALUES (?, ?, ?)", entity.path, entity.usedAt, entity.expirationAgeMs);
		}

		public void delete(String path) {
			execute(19, "DELETE FROM file_entity WHERE path = ?", path);
		}
	}
}
