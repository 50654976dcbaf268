package velnoVik.nudnik.full.persistence;

import velnoVik.nudnik.full.persistence.exceptions.DBException;
import velnoVik.nudnik.full.tools.NudnikContext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Implement the way to do database operation such as CRUD. 
 */
public class DBManager extends SQLiteOpenHelper {
	/**
	 * Static, so every DBManager instance and every DAO shares this one handle.
	 */
	private static SQLiteDatabase sgMobileDB = null;
	/**
	 * Built eagerly when the class loads, so NudnikContext must already hold a context by then.
	 */
	private static DBManager instance = new DBManager();
	private static Context context;

	/**
	 * Sets neither the static context nor the handle, and relies on both already being set up by
	 * the singleton.
	 */
	public DBManager(Context context) {
		super(context, DbConst.DB_NAME, null, DbConst.DB_VERSION);
	}

	/**
	* Sole constructor.  (For internal use only).
	*/
	private DBManager() { 
		super(NudnikContext.getContext(), DbConst.DB_NAME, null, DbConst.DB_VERSION);
		context = NudnikContext.getContext();
		try {
			// A failure to open is swallowed. The handle then stays null, and every later
			// operation throws NullPointerException.
			openOrCreateDB();
		} catch (DBException e) {
		}
	}
	
	
	/**
	 *  Insert in the given table the values.
	 * @param tableName The table name.
	 * @param column
	 * @return the row ID of the newly inserted row.
	 * @throws DBException
	 */
	public long insertInto (String tableName, ContentValues column) throws DBException {
		try {
			// insertOrThrow raises SQLException on a constraint failure instead of returning -1.
			// It is rethrown as DBException with its cause kept.
			Long ret = sgMobileDB.insertOrThrow(tableName, null, column);
		    return ret;
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Query the given table, returning a <code>Cursor</code>
	 * 
	 * The functions can be use in all different various of query but to perform the query you need one of
	 * the subclasses dbManager.
	 *  
	 * @param tableName tableName The table name to compile the query against.
	 * @param columns A list of which columns will return. Passing null will return all columns, which is discorded to prevent reading data from storage that isn't going to be used. 
	 * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given URL.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
	 * @param groupBy A filter declaring how to group rows, forswquelled as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
	 * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, forswquelled as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
	 * @param orderBy How to order the rows, forswquelled as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
	 * @param limit Limits the number of rows returned by the query, forswquelled as LIMIT clause. Passing null denotes no LIMIT clause.
	 * @return A <code>Cursor</code> object, which is positioned before the first entry. Note that <code>Cursor</code>s are not synchronized.
	 * @throws <code>DBException</code>
	 */
	public Cursor query (String tableName, String[] columns, String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy, String limit) 
					throws DBException {
		try {
			Cursor c = sgMobileDB.query(tableName, columns, selection, selectionArgs, groupBy, 
					having, orderBy, limit);
			return c;
		} catch (SQLException e) {
			throw new DBException(e.getMessage());
		}
	}

	
	/**
	 *  Updage the table with new vlaues.
	 * @param tableName The table name.
	 * @param values New Values. If the values produce an invalid row when UPDATE , an exception will be throw.
	 * @param whereClause Optional WHERE clause to apply when updating.Passing null will update all rows.
	 * @param whereArgs You may include ?s in the where clause, which will be replaced by the values from whereArgs. The values will be bound as Strings.
	 * @return Affected row numbers.
	 * @throws DBException
	 */
	public int updateTable (String tableName, ContentValues values, String whereClause, String[] whereArgs) 
			throws DBException {
		try {
			int c = sgMobileDB.update(tableName, values, whereClause, whereArgs);
			return c;
		} catch (SQLException e) {
			throw new DBException(e.getMessage());
		}
	}
	
	/**
	 * Open or create the database if it is not open yet.
	 * @throws DBException if the database cannot be opened or created.
	 */
	private void openOrCreateDB() throws DBException {
		if(sgMobileDB == null) {
			// The handle comes from Context.openOrCreateDatabase rather than from the helper, so
			// DB_VERSION and onUpgrade play no part in opening it.
			sgMobileDB = context.openOrCreateDatabase(DbConst.DB_NAME, Context.MODE_PRIVATE, null);
			if(sgMobileDB == null) {
				throw new DBException("cannot create or open database");
			}
		}
	}
	

	/**
	 * Close the DB access.
	 */
	private void closeDB() {
		// Reset to null so a later openOrCreateDB can open the database again.
		if(null != sgMobileDB) {
			sgMobileDB.close();
			sgMobileDB = null;
		}
	}
	
	/**
	 * Delete the database, if it exists.
	 * @return true if the database exists ans has been delete succefully; false otherwise
	 * @throws DBException
	 */
	public boolean deleteDB() throws DBException {
		// The shared handle is closed first and then reopened on a new, empty database, so later
		// calls do not write to the deleted file.
		closeDB();
		boolean deleted = context.deleteDatabase(DbConst.DB_NAME);
		openOrCreateDB();
		return deleted;
	}
	
	/**
	 * Drop the table from the database.
	 * @param tableName The table name.
	 * @throws <code>DBException</code>
	 */
	public void dropTable (String tableName) throws DBException {
		try {
			sgMobileDB.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
		} catch (SQLException e) {
			throw new DBException(e.getMessage());
		}
	}
	
	/**
	 * Delete an entry (row) in a table.
	 * @param tableName The table name.
	 * @param whereClause the optional WHERE clause to apply when deleting. Passing null will delete all rows.
	 * @param whereArgs You may include ?s in the where clause, which will be replaced by the values from whereArgs. The values will be bound as Strings.
	 * @return the number of rows affected if a whereClause is passed in, 0 otherwise. To remove all rows and get a count pass "1" as the whereClause.
	 * @throws <code>DBException</code>
	 */
	public int deleteFromTable(String tableName, String whereClause, String[] whereArgs) throws DBException {
		int numRaw = sgMobileDB.delete(tableName, whereClause, whereArgs);
		return numRaw;
	}
	
	/**
	 * Witt this function, we have to be carefull. Once the database is closed, calling one of the
	 * database methods throws a <code>NullPointerException</code> since the <code>SQLiteDatabase</code>
	 * is no longer allocated.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Only the singleton closes the shared static handle, which every DAO uses; another
		// instance going away leaves it open.
		if (this == instance) {
			closeDB();
		}
	}
	
	/**
	 * Get table manager.
	 * @return the given instance.
	 */
	public static DBManager getInstance() {
		return instance;
	}

	
	/**
	 * Opens or creates the database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The db argument is ignored; only the static handle is opened.
			openOrCreateDB();
		} catch (DBException e) {
		}
	}

	/**
	 * Does nithing for the moment.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * CRETAE a table.
	 * @param tableName The table name to compile the query against.
	 * In order to create a table, you neeed to heve its name as well as all its fields' name and type. At least one field is requiered.
	 * @param fields Fields' name to compile the query against.
	 * @param fieldsType Fields' type to compile the query against.
	 * @throws DBException if the fields and types lengths differ or an error occure when creating the table.
	 */
	public void createTable (String tableName, String fields[], String fieldsType[]) throws DBException {
		
		// For example, fields {id, title, done} with types {Integer, String, Integer} on table
		// Task give "CREATE TABLE IF NOT EXISTS Task (id Integer primary key autoincrement , title
		// String, done Integer);".
		int sizeFields = fields.length;
		int sizeType = fieldsType.length;
		if (sizeFields != sizeType) {
			throw new DBException("<fields> lenght do not correponds to the <fieldsType> length. To create a table you need to have for each field a type.");
		}
		
		try {
			StringBuilder fieldsString = new StringBuilder();
			
			fieldsString.append(" (");
			for (int i = 0; i < sizeFields; i++) {
				fieldsString.append(fields[i]);
				fieldsString.append(" ");
				fieldsString.append(fieldsType[i]);
				// SQLite accepts autoincrement only on an integer primary key, so the id field
				// must map to Integer.
				if (fields[i].equals(DbConst.ID_FIELD)) {
					fieldsString.append(" primary key autoincrement ");
				}
				// With zero fields no ")" is ever appended. SQLite rejects the statement, and that
				// surfaces as DBException.
				if (i == sizeFields-1) {
					fieldsString.append(");");
				} else {
					fieldsString.append(", ");
				}
			}
			// An existing table is kept as it is, so fields added to the entity later gain no
			// column.
			sgMobileDB.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + fieldsString.toString());
		} catch ( SQLException e) {
			throw new DBException(e.getMessage());
		}
	}

}
