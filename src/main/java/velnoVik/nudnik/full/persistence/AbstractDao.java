package velnoVik.nudnik.full.persistence;

import velnoVik.nudnik.full.persistence.exceptions.DBException;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Persists T in a table named after T's simple class name, one column per field annotated with
 * VelnoVikDaoField. Only T's own fields and those of its direct superclass are mapped.
 */
public abstract class AbstractDao<T extends DaoEntity> {
	protected Class<T> entity;
	protected String[] FIELDS;
	protected String[] FIELDS_TYPE;
	protected String TABLE_NAME;
	protected DBManager dbManager = DBManager.getInstance();
	/**
	 * A column name starting with this prefix maps back to its entity field by dropping the prefix
	 * and the last character.
	 */
	private static final String CALENDAR_VALUE = "calendarValue_"; 

	/**
	 * initFields must run before createTable, which reads TABLE_NAME, FIELDS and FIELDS_TYPE. If
	 * creation fails, the trace is printed and the DAO is still built.
	 */
	public AbstractDao(Class<T> entityClass) {
		this.entity = entityClass;
		initFields();
		try {
			createTable();
		} catch (DBException e) {
			e.printStackTrace();
		}
	}
	
	public abstract void persistEntity(T entity) throws DBException;
	
	/**
	 * The row is matched by id, and the id itself is never written, because
	 * putFieldInContentValues skips it. The other columns are all rewritten from the entity's
	 * current values.
	 */
	public long updateEntity(T entity) throws DBException {
		Field[] classFields = getDaoFields(entity.getClass());
		int size = classFields.length;
		ContentValues contentValues = new ContentValues(size);
		for (int i = 0; i < size; i++) {
			putFieldInContentValues(entity, contentValues, classFields[i]);
		}
		return updateTable(contentValues, DbConst.ID_FIELD + "=" + entity.getId(), null);
	}

	public void deleteEntity(final T entity) throws DBException {
		// The id is bound as a ? argument, so it reaches SQL as a string.
		String[] idArg = {entity.getId().toString()};

		deleteFromTable(DbConst.ID_FIELD + "=?", idArg);
	}

	/**
	 * find if this entity is already existe in the db by using the objets DB identifiant.
	 * @throws DBException in case of <code>SQLException</code>
	 */
	public boolean isEntityAlreadyExists(final T entity) throws	DBException {
		// Query the entity by its id.
		Cursor c = dbManager.query(this.TABLE_NAME, getFields(), 
				DbConst.ID_FIELD + "=" + entity.getId().toString(), null, null, null, null, null);

		// A null cursor counts as "not found". The cursor is closed only when one was returned.
		boolean isExits = (c != null)? true: false;
		if (isExits) {
			isExits = (isExits && c.getCount() > 0)? true: false;
			c.close();
		}
		return isExits;
	}

	/**
	 * Same check as above, for a bare id.
	 */
	public boolean isEntityAlreadyExists(final int id) throws DBException {
		// Query the entity by its id.
		Cursor c = dbManager.query(this.TABLE_NAME, getFields(), 
				DbConst.ID_FIELD + "=" + id, null, null, null, null, null);

		boolean isExits = (c != null)? true: false;
		if (isExits) {
			isExits = (isExits && c.getCount() > 0)? true: false;
			c.close();
		}
		return isExits;
	}

	/**
	 * Find the <code>AbstractDao</code> instance using its unic identifiant.
	 *	@param id UNIC ID
	 *	@return null if the query did not return any instance. 
	 */
	public T findById(final Integer id) throws DBException {

		// Null both when no row matches and when queryList returned null because there was no
		// cursor.
		T daoEntity = null;

		ArrayList<T> daoEntityList = queryList(getFields(), DbConst.ID_FIELD + "=" + id.toString(), null, null, null, null, null);

		if (daoEntityList != null && !daoEntityList.isEmpty()) {
			daoEntity = daoEntityList.get(0);
		}

		return daoEntity;
	}    

	/**
	 * Init the tables fields and its type from the annotated fields of the entity class.
	 * Calendar fields are stored as Long and Boolean fields as Integer.
	 * This is initiate as soon as the constructor is called.
	 */
	protected void initFields() {
		// Column order follows getDaoFields: superclass fields first, then the class's own.
		// Calendar becomes a Long column holding epoch millis, and Boolean becomes an Integer
		// holding 0 or 1. Any other type keeps its simple name as the SQL type, e.g. a String
		// field gives a "String" column.
		Field[] classFields = getDaoFields(this.entity);
		int size = classFields.length;
		FIELDS = new String[size];
		FIELDS_TYPE = new String[size];


		for (int i = 0; i < size; i++) {
			String fType = classFields[i].getType().getSimpleName();
			if (fType.equals("Calendar")) {
				fType = "Long";
			} else if (fType.equals("Boolean")) {
				fType = "Integer";
			}
			FIELDS_TYPE[i] =  fType;
			FIELDS[i] = classFields[i].getName();
		}
		// For example, an entity class Task gives the table "Task".
		this.TABLE_NAME = entity.getSimpleName();
	}

	
	/**
	 * Counts only annotated fields, so getDaoFields can size its result array before filling it.
	 */
	private int getDaoFieldCount(Field[] fields){
		int size = fields.length;
		int count = 0;
		for (int i = 0; i < size; i++) {
			VelnoVikDaoField FieldAnnotation = fields[i].getAnnotation(VelnoVikDaoField.class);
			if (FieldAnnotation != null) {
				count++;
			}	
		}
		return count;
	}
	
	/**
	 * Returns the annotated fields of the direct superclass first, then those of the class itself.
	 * Order within each group is whatever getDeclaredFields returns. Ancestors above the direct
	 * superclass are not inspected.
	 */
	private Field[] getDaoFields(final Class<? extends DaoEntity> daoEntityClass) {
		Field[] fields = daoEntityClass.getDeclaredFields();
		int realSize = fields.length;

		Field[] superFields = daoEntityClass.getSuperclass().getDeclaredFields();
		int realSuperSize = superFields.length;

		int size = getDaoFieldCount(daoEntityClass.getDeclaredFields());
		int superSize = getDaoFieldCount(daoEntityClass.getSuperclass().getDeclaredFields());
		Field[] daoFields = new Field[size + superSize];
		int j = 0;
		// j counts skipped fields so that each kept field moves down past them. For example,
		// superclass fields [a*, b, c*] (annotated marked *) put a at 0 and c at 1.
		for(int i = 0; i < realSuperSize; i++) {
			VelnoVikDaoField FieldAnnotation = superFields[i].getAnnotation(VelnoVikDaoField.class);
			if (FieldAnnotation != null) {
				daoFields[i-j] = superFields[i];
			} else {
				j++;
			}
		}

		// The class's own fields follow the superSize kept superclass fields, so the superclass
		// fields that were skipped count as skipped here too.
		j = realSuperSize - superSize;
		for(int i = realSuperSize; i < (realSize + realSuperSize); i++) {
			VelnoVikDaoField FieldAnnotation = fields[i-realSuperSize].getAnnotation(VelnoVikDaoField.class);
			if (FieldAnnotation != null) {
				daoFields[i-j] = fields[i-realSuperSize];
			} else {
				j++;
			}
		}
		return daoFields;
	}

	/**
	 *  Updage the table with new vlaues.
	 * @param values New Values. If the values produce an invalid row when UPDATE , an exception will be throw.
	 * @param whereClause Optional WHERE clause to apply when updating.Passing null will update all rows.
	 * @param whereArgs You may include ?s in the where clause, which will be replaced by the values from whereArgs. The values will be bound as Strings.
	 * @return Affected row numbers.
	 * @throws DBException
	 */
	public int updateTable (final ContentValues values, final String whereClause, final String[] whereArgs) 
			throws DBException {
		// Update the tables fields with new values. 
		return dbManager.updateTable(this.TABLE_NAME, values, whereClause, whereArgs);
	}

	/**
	 * CRETAE a table.
	 * In order to create a table, you neeed to heve its name as well as all its fields' name and type. At least one field is requiered.
	 * @throws DBException if an error occure when creating the table.
	 */
	public void createTable() throws DBException {
		// creation of the table.  
		dbManager.createTable(this.TABLE_NAME, this.FIELDS, this.FIELDS_TYPE);
	}

	/**
	 * Insert new enrty in a table.
	 * @param elts Field - value set.
	 * @return row is if succefully created. 
	 * @throws DBException
	 */
	public long insertInto(final ContentValues elts) throws DBException {
		return dbManager.insertInto(this.TABLE_NAME, elts);
	}

	/**
	 * Insert new enrty in a table.
	 * @param daoEntity Entity. It must be a DAO extend one.
	 * @return row is if succefully created. 
	 * @throws DBException
	 */
	public long insertInto(final T daoEntity) throws DBException {
		// Fields come from the runtime class of the argument, not from this.entity. The id is left
		// out so SQLite assigns it through autoincrement. Returns the new row id.
		Field[] classFields = getDaoFields(daoEntity.getClass());

		int size = classFields.length;
		ContentValues contentValues = new ContentValues(size);
		for (int i = 0; i < size; i++) {
			putFieldInContentValues(daoEntity, contentValues, classFields[i]);
		}
		return dbManager.insertInto(this.TABLE_NAME, contentValues);
	}

	/**
	 * Dispatch is on the simple type name. A field of any type not listed here is silently left
	 * out of the values. The id column is never written.
	 */
	protected void putFieldInContentValues(final T daoEntity, final ContentValues 	contentValues, 
			final Field field) throws DBException {
		String fieldType = field.getType().getSimpleName();
		String fieldName = field.getName();

		try {
			if (!fieldName.equals(DbConst.ID_FIELD)) {
				if (fieldType.equals("String")) {
					contentValues.put(fieldName, (String) field.get(daoEntity));
				} else if (fieldType.equals("Long")) {
					contentValues.put(fieldName, (Long) field.get(daoEntity));
				} else if (fieldType.equals("Calendar")) {
					// A null Calendar throws NullPointerException here, so Calendar fields must be
					// set before insert or update.
					Calendar cal = (Calendar) field.get(daoEntity);
					contentValues.put(fieldName, cal.getTimeInMillis());
				} else if (fieldType.equals("Boolean")) {
					// true is stored as 1 and false as 0, matching the Integer column and
					// putValueInField, which reads only 1 as true. A null Boolean throws when
					// unboxed.
					Integer bool = 0;
					if (((Boolean) field.get(daoEntity)).booleanValue())
						bool = 1;
					contentValues.put(fieldName, bool);
				} else if (fieldType.equals("Float")) {
					contentValues.put(fieldName, (Float) field.get(daoEntity));
				} else if (fieldType.equals("Integer")) {
					contentValues.put(fieldName, (Integer) field.get(daoEntity));
				} else if (fieldType.equals("Double")) {
					contentValues.put(fieldName, (Double) field.get(daoEntity));
				} else if (fieldType.equals("Short")) {
					contentValues.put(fieldName, (Short) field.get(daoEntity));
				}
			}
		} catch (IllegalArgumentException e) {
			throw new DBException(e);
		} catch (IllegalAccessException e) {
			throw new DBException(e);
		}
	}

	/**
	 * Query the given table, returning a new list of <code>AbstractDao</code> 
	 * containing by curson. The list is order by the String orderBy if present or in order encountered if this parameter is null.
	 * 
	 * The functions can be use in all different various of query but to perform the query you need one of
	 * the subclasses dbManager.
	 *	 
	 * @param columns A list of which columns will return. Passing null will return all columns, which is dicourged to prevent reading data from storage that isn't going to be used. 
	 * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given URL.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
	 * @param groupBy A filter declaring how to group rows, forswquelled as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
	 * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, forswquelled as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
	 * @param orderBy How to order the rows, forswquelled as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
	 * @param limit Limits the number of rows returned by the query, forswquelled as LIMIT clause. Passing null denotes no LIMIT clause.
	 * @return A list of entities of the requested table type. null if the query returned no cursor.
	 * @throws <code>DBException</code>
	 */
	public ArrayList<T> queryList(final String[] columns, 		final String selection, 		final String[] selectionArgs, 
			final String groupBy, 		final String having, 		final String orderBy,
			final String limit) throws DBException {

		// Returns null if there is no cursor, and an empty list if there are no rows. Cursor
		// column i follows columns[i], so columns must not be null.
		ArrayList<T> entityList = null;
		Cursor c = query(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		if (c != null) {
			int size = columns.length;
			if (size > 0)
				entityList = new ArrayList<T>();

			while (c.moveToNext()) {
				// Each row gets a fresh instance from the subclass.
				T ent = getNewInstance();
				for (int i = 0; i < size; i++) {
					try {
						// Removes the CALENDAR_VALUE prefix, if present, so an aliased column
						// still lands on its field.
						String fieldName = getEntityFieldName(c.getColumnName(i));
						// getField resolves only public fields, so a selected column whose field
						// is not public raises NoSuchFieldException, wrapped as DBException once
						// the cursor is closed.
						Field field = this.entity.getField(fieldName);
						putValueInField(ent, c, i, field);
					} catch (SecurityException e) {
						c.close();
						throw new DBException(e);
					} catch (NoSuchFieldException e) {
						c.close();
						throw new DBException(e);
					} catch (DBException e) {
						c.close();
						throw e;
					}
				}
				entityList.add(ent);
			}
			c.close();
		}
		return entityList;
	}

	/**
	 * Get entity field name from a qualifiied field name or a field name. A qualified field name
	 * begin with the <code> CALENDAR_VALUE </code> flag. The prefix and the last character are removed
	 * from a qualified name.
	 * @param fieldName
	 * @return non qualified class name or fieldName if fieldName is not qualified; it means not begining whith a given CALENDAR_VALUE .
	 */
	protected String getEntityFieldName(String fieldName) {
		// For example, "calendarValue_start1" becomes "start", while "title" is returned
		// unchanged.
		return fieldName.startsWith(CALENDAR_VALUE)?fieldName.substring( CALENDAR_VALUE.length() , fieldName.length() -1 ):fieldName;
	}

	/**
	 * Useful method to refactored readability purpose. It composed on a entity field type to cast its relative value from the cursor.
	 * @param cursor The requested query cursor as a perform by the query function.
	 * @param pos indexed 0 position in the cursor columns
	 * @param field the relative entity's field
	 */
	protected void putValueInField(final T daoEntity, final Cursor cursor, int pos, final Field field) throws DBException {
		// Mirror of putFieldInContentValues. A field of any type not listed keeps whatever
		// getNewInstance gave it.
		String fieldType = field.getType().getSimpleName();
		try {
			if (fieldType.equals("String")) {
				field.set(daoEntity, cursor.getString(pos));
			} else if (fieldType.equals("Long")) {
				field.set(daoEntity, cursor.getLong(pos));
			} else if (fieldType.equals("Calendar")) {
				// The millis are restored into a Calendar in the device's default time zone.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(cursor.getLong(pos));
				field.set(daoEntity, cal);
			} else if (fieldType.equals("Boolean")) {
				// Only the stored value 1 gives true; 0 or any other integer gives false.
				Boolean bool = new Boolean(false);
				if (cursor.getInt(pos) == 1)
					bool = true;
				field.set(daoEntity, bool);
			} else if (fieldType.equals("Float")) {
				field.set(daoEntity, cursor.getFloat(pos));
			} else if (fieldType.equals("Integer")) {
				field.set(daoEntity, cursor.getInt(pos));
			} else if (fieldType.equals("Double")) {
				field.set(daoEntity, cursor.getDouble(pos));
			} else if (fieldType.equals("Short")) {
				field.set(daoEntity, cursor.getShort(pos));
			}
		} catch (IllegalArgumentException e) {
			throw new DBException(e);
		} catch (IllegalAccessException e) {
			throw new DBException(e);
		}
	}


	/**
	 * Get all entries in a table. 
	 * @return A list of entities of the requested table type. null if the query returned no cursor.
	 * @throws <code>DBException</code>
	 */
	public ArrayList<T> getAll() throws DBException {
		// Requests FIELDS in their declared order, so every mapped column is filled.
		return queryList(this.FIELDS, null, null, null, null, null, null);
	}

	/**
	 * Query the given table, returning a <code>Cursor</code>
	 * 
	 * The functions can be use in all different various of query but to perform the query you need one of
	 * the subclasses dbManager.
	 *  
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
	public Cursor query (final String[] columns, final String selection, final String[] selectionArgs, 
			final String groupBy, final String having, final String orderBy, final String limit) 
					throws DBException {
		Cursor c = dbManager.query(this.TABLE_NAME, columns, selection, selectionArgs, groupBy, 
				having, orderBy, limit);
		return c;
	}
	
	/**
	 * Drop the table from the database.
	 * @throws <code>DBException</code>
	 */
	public void dropTable() throws DBException {
		dbManager.dropTable(this.TABLE_NAME);
	}

	/**
	 * Delete an entry (row) in a table.
	 * @param whereClause the optional WHERE clause to apply when deleting. Passing null will delete all rows.
	 * @param whereArgs You may include ?s in the where clause, which will be replaced by the values from whereArgs. The values will be bound as Strings.
	 * @return the number of rows affected if a whereClause is passed in, 0 otherwise. To remove all rows and get a count pass "1" as the whereClause.
	 * @throws <code>DBException</code>
	 */
	public int deleteFromTable (final String whereClause, final String[] whereArgs) throws DBException {
		return dbManager.deleteFromTable(this.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Creates a new empty entity instance, filled from the query results.
	 */
	protected abstract T getNewInstance();
	/**
	 * Getter for the field <code>FIELDS</code>.
	 * @return the Array <code>field</code> name 
	 */
	public String[] getFields() {
		// Returns the internal array, not a copy. Changing it changes the columns used by later
		// queries.
		return FIELDS;
	}
	/**
	 * Getter for the field <code>FIELDS_TYPE</code>.
	 * @return the Array <code>field</code> type 
	 */
	public String[] getFieldsType() {
		return FIELDS_TYPE;
	}
}
