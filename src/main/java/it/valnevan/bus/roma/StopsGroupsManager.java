/*
 * Stores user-defined groups of stops and per-stop details (custom name, favorite flag,
 * description) in a local SQLite database. Each group has a position for display order, and its
 * stops are rows keyed by group_id with positions 0 to n-1. Adding, deleting and reordering
 * groups, and rewriting a group's stops, each run in a single transaction, so a thrown
 * SQLException leaves the tables unchanged. Methods that return a Cursor hand it to the caller,
 * who must close it; call close() when done with the manager.
 */
package it.valnevan.bus.roma;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StopsGroupsManager {


	/**
	 * Opening a writable database once here forces table creation or upgrade at construction
	 * rather than on the first query.
	 */
	public StopsGroupsManager(Context context) {
		dbHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.close();
	}

	public void close() {
		dbHelper.close();
	}

	public Cursor getGroups() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("groups");
		return qb.query(db, null, null, null, null, null,
				"position ASC");
	}

	/**
	 * Keys are group _id values as strings, kept in position order by the LinkedHashMap. Returns
	 * null, not an empty map, when there are no groups.
	 */
	public Map<String, String> getGroupDescriptions() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("groups");
		Cursor c = qb.query(db, null, null, null, null, null,
				"position ASC");
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		Map<String, String> groups = new LinkedHashMap<String, String>();
		do {
			groups.put(String.valueOf(c.getInt(c.getColumnIndex("_id"))),
					c.getString(c.getColumnIndex("description")));
		} while (c.moveToNext());
		c.close();
		return groups;
	}

	/**
	 * Returns null when no group has this id.
	 */
	public String getGroupDescription(String group_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("groups");
		qb.appendWhere("_id=");
		qb.appendWhereEscapeString(String.valueOf(group_id));
		Cursor c = qb.query(db, null, null, null, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		String description = c.getString(c.getColumnIndex("description"));
		c.close();
		return description;
	}

	/**
	 * With details, stops are left-joined to stops_details on stop_id, so stops without a saved
	 * name still appear with a null name. The projection is then limited to four columns. order is
	 * passed straight through as the ORDER BY clause.
	 */
	public Cursor getStopsCursor(String group_id, String order, boolean details) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.appendWhere("group_id=");
		qb.appendWhereEscapeString(String.valueOf(group_id));
		if (details) {
			qb.setTables("stops LEFT OUTER JOIN stops_details ON (stop_id=id)");
		} else {
			qb.setTables("stops");
		}
		return qb.query(db,
				details ? new String[] { "_id", "stop_id", "name", "position" }
						: null, null, null, null, null, order);
	}
	
	public List<String> getStopIds(String group_id) {
		List<String> ids = new ArrayList<String>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.appendWhere("group_id=");
		qb.appendWhereEscapeString(String.valueOf(group_id));
		qb.setTables("stops");
		
		Cursor cursor = qb.query(db, new String[]{"stop_id"}, null, null, null, null, null);
		cursor.move(-1);
		while(cursor.moveToNext()){
			ids.add(cursor.getString(cursor.getColumnIndex("stop_id")));
		}
		cursor.close();
		return ids;
	}

	/**
	 * The new group's position is computed before the transaction as one past the current last.
	 * Stops get positions from their array index; for example ["A","B"] becomes rows (A,0) and
	 * (B,1). A failed insert throws, which skips setTransactionSuccessful, so the group row is
	 * rolled back too.
	 */
	public void addGroup(String description, String[] stops) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("description", description);
		initialValues.put("position", nextGroupPosition());
		db.beginTransaction();
		try {
			long group_id = db
					.insert("groups", "description", initialValues);
			if (group_id <= 0)
				throw new SQLException("Failed to insert group");
			initialValues = new ContentValues();
			initialValues.put("group_id", group_id);
			for (int i = 0; i < stops.length; i++) {
				initialValues.put("stop_id", stops[i]);
				initialValues.put("position", i);
				if (db.insert("stops", "stop_id", initialValues) <= 0)
					throw new SQLException("Failed to insert group");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Throws if no group row was removed, which rolls back. Otherwise the group's stops are
	 * deleted in the same transaction.
	 */
	public void deleteGroup(String group_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (db.delete("groups", "(_id=?)", new String[] { group_id }) <= 0)
				throw new SQLException("Failed to insert group");
			db.delete("stops", "(group_id=?)", new String[] { group_id });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void renameGroup(String group_id, String description) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put("description", description);
		db.update("groups", values, "_id= ?", new String[] { group_id });
	}
	
	/**
	 * Each group's position becomes its index in ids. The helper returns its cached database, so
	 * the getWritableDatabase calls inside setGroupPosition join this transaction.
	 */
	public void setGroupOrder(String[] ids){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			for (int i = 0; i < ids.length; i++) {
				setGroupPosition(ids[i], i);
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
	}

	/**
	 * Returns false when no group has this id.
	 */
	public boolean setGroupPosition(String group_id, int position) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put("position", position);
		return (db.update("groups", values, "_id = ?",
				new String[] { group_id }) > 0);
	}

	/**
	 * Upsert: updates the name of an existing details row, otherwise inserts one with is_favorite
	 * 0 and an empty description.
	 */
	public void saveStopName(String stop_id, String description) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", stop_id);
		initialValues.put("name", description);

		int affected = db.update("stops_details", initialValues, "id = ?",
				new String[] { stop_id });
		if (affected == 0) {
			initialValues.put("is_favorite", 0);
			initialValues.put("description", "");
			db.insert("stops_details", "name", initialValues);
		}
	}

	public boolean isFavorite(String stop_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("stops_details",
				new String[] { "is_favorite" }, "id= ?",
				new String[] { stop_id }, null, null, null);
		boolean favorite = c.moveToFirst()
				&& c.getInt(c.getColumnIndex("is_favorite")) == 1;
		c.close();
		return favorite;
	}

	/**
	 * The CASE yields 'Z' for an empty description and NULL otherwise. SQLite sorts NULL first, so
	 * favorites with a description come before those without, then by description and name.
	 */
	public Cursor getFavoriteStops() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db
				.query("stops_details",
						null,
						"is_favorite= ?",
						new String[] { "1" },
						null,
						null,
						"(CASE WHEN description = '' THEN 'Z' end), description, name");
	}

	/**
	 * Updates the row if present, otherwise inserts it. insert returns the new row id or -1 on
	 * failure, so any result above -1 counts as success.
	 */
	public boolean setFavorite(String stop_id, String name) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues(3);
		initialValues.put("id", stop_id);
		initialValues.put("name", name);
		initialValues.put("is_favorite", 1);

		int affectedRows = db.update("stops_details",
				initialValues, "id = ?", new String[] { stop_id });
		if (affectedRows == 0) {
			affectedRows = (int) db.insert("stops_details",
					"name", initialValues);
		}
		return affectedRows > -1;
	}

	/**
	 * Clearing also blanks the description; the row itself stays and keeps any saved name.
	 */
	public boolean clearFavorite(String stop_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues(2);
		initialValues.put("is_favorite", 0);
		initialValues.put("description", "");
		int affectedRows = db.update("stops_details",
				initialValues, "id = ?", new String[] { stop_id });
		return affectedRows > 0 ;// true if at least one row was affected
	}

	/**
	 * Rewrites a group's stops in place and relies on existing positions being 0 to stored_rows-1.
	 * Rows past the new length are deleted, positions 0 to length-1 get the new stop_id, and only
	 * indexes from stored_rows upward are inserted. Example: with 3 stored and 5 new, updates
	 * touch positions 0-2 and inserts add 3 and 4. With 5 stored and 2 new, positions 2-4 are
	 * deleted, 0 and 1 are updated, and nothing is inserted.
	 */
	public void updateGroupStops(String group_id, String[] actualStops) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query("stops", new String[] { "_id" },
				"group_id= ?", new String[] { group_id }, null, null, null);
		int stored_rows = cursor.getCount();
		cursor.close();
		
		db.beginTransaction();
		try {
			db.delete(
					"stops",
					"group_id= ? AND position>= ?",
					new String[] { group_id, String.valueOf(actualStops.length) });
			ContentValues values = new ContentValues(1);
			for (int i = 0; i < actualStops.length; i++) {
				values.put("stop_id", actualStops[i]);
				db.update("stops", values,
						"group_id= ? AND position= ?",
						new String[] { group_id, String.valueOf(i) });
			}
			
			ContentValues initialValues = new ContentValues(3);
			initialValues.put("group_id", group_id);
			for (int i = stored_rows; i < actualStops.length; i++) {
				initialValues.put("stop_id", actualStops[i]);
				initialValues.put("position", i);
				if (db.insert("stops", "stop_id", initialValues) <= 0)
					throw new SQLException("Failed to insert group");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public boolean setStopDescription(String stop_id, String description){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put("description", description);
		return (db.update("stops_details", values, "id = ?",
				new String[] { stop_id }) > 0);
	}

	/**
	 * Groups come back in ascending position, so the last row holds the highest. An empty table
	 * gives 0.
	 */
	private int nextGroupPosition() {
		Cursor c = getGroups();
		if (!c.moveToLast()) {
			c.close();
			return 0;
		}
		int group_pos = c.getInt(c.getColumnIndex("position")) + 1;
		c.close();
		return group_pos;
	}

	/**
	 * Created in the constructor and shared by every method.
	 */
	private DatabaseOpenHelper dbHelper;

	static class DatabaseOpenHelper extends SQLiteOpenHelper {

		/**
		 * Database file name and schema version; raising the version triggers onUpgrade on
		 * existing installs.
		 */
		DatabaseOpenHelper(Context context) {
			super(context, "stops_groups.db", null,
					2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE groups ("
					+ "_id INTEGER PRIMARY KEY,description TEXT"
					+ ",position INTEGER" + ");");
			db.execSQL("CREATE TABLE stops ("
					+ "_id INTEGER PRIMARY KEY,group_id INTEGER,stop_id TEXT,position INTEGER);");
			// Keyed by stop id text, with one row per stop, independent of any group.
			db.execSQL("CREATE TABLE stops_details (id TEXT PRIMARY KEY,"
					+ "name TEXT," + "is_favorite INTEGER,"
					+ "description TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("StopsGroupsManager","Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// Version 1 had no position column. After adding it every row holds NULL, so
			// reindexGroupPositions assigns 0, 1, 2 and so on in query order.
			if(oldVersion == 1 && newVersion >= 2){
				// Upgrade version 1 to 2
				db.execSQL("ALTER TABLE groups ADD position INTEGER");
				reindexGroupPositions(db);
			}
			
		}
		
		/**
		 * An empty table still commits. The finally block ends the transaction and closes the
		 * cursor on every path.
		 */
		private void reindexGroupPositions(SQLiteDatabase db){
			db.beginTransaction();
			Cursor c = null;
			try{
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("groups");
				c = qb.query(db, null, null, null, null, null,
						"position ASC");
				if(!c.moveToFirst()){
					db.setTransactionSuccessful();
					return;
				}
				int id_col = c.getColumnIndex("_id");
				int i = 0;
				do{
					ContentValues values = new ContentValues(1);
					values.put("position", i);
					db.update("groups", values, "_id = ?", new String[] {String.valueOf(c.getInt(id_col))});
					i++;
				}
				while(c.moveToNext());
				db.setTransactionSuccessful();
			}
			finally{
				db.endTransaction();
				if(c != null){
					c.close();
				}
			}
		}
		
	}

}
