/*
 * Stores whitelist entries in an encrypted SQLCipher table and converts each WhiteListItem to a
 * row and back for the DBHandler base class. genContentValues and cursorToItem do the conversion.
 * insert works as an upsert: it queries for a row whose scheme, host and four certificate-name
 * columns all match the item, then updates that row or inserts a new one. appendCondition builds
 * the WHERE clause for that query together with its argument list. getTableInfo and getUpgradeInfo
 * give the base class the schema and the extra column.
 */
package com.landania.firefly.plugin.whitelist;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.db.UpgradeBean;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Db handler for whitelist table. Insert updates an existing row with the same
 * scheme, host and certificate names, or adds a new one.
 */
public class WhiteListDbHandler extends DBHandler<WhiteListItem> {
	private static final String TAG = "WhiteListDbHandler";
	
	private static final String TABLE_NAME = "table_whitelist";
	private static final String _ID = "_id";

	private static final String COLUM_SCHEME = "scheme";
	private static final String COLUM_HOST = "host";
	private static final String COLUM_PORT = "port";
	private static final String COLUM_PATH = "path";
	private static final String COLUM_IS_ACTIVE = "isActive";
	private static final String COLUM_ISSUEDBY_CNAME = "issuedBy_CName";
	private static final String COLUM_ISSUEDBY_ONAME = "issuedBy_OName";
	private static final String COLUM_ISSUEDTO_CNAME = "issuedTo_CName";
	private static final String COLUM_ISSUEDTO_ONAME = "issuedTo_OName";
	private static final String COLUM_EXTRA = "extra";

	/**
	 * _id is generated by SQLite, port is stored as TEXT, and isActive is an INTEGER holding 1 or
	 * 0.
	 */
	private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUM_SCHEME + " TEXT, " + COLUM_HOST + " TEXT, "
			+ COLUM_PORT + " TEXT, " + COLUM_PATH + " TEXT, "
			+ COLUM_IS_ACTIVE + " INTEGER, " + COLUM_ISSUEDBY_CNAME + " TEXT, "
			+ COLUM_ISSUEDBY_ONAME + " TEXT, " + COLUM_ISSUEDTO_CNAME
			+ " TEXT, " + COLUM_ISSUEDTO_ONAME + " TEXT, " + COLUM_EXTRA
			+ " TEXT" + ");";

	/**
	 * Includes _id even though cursorToItem never reads it, so queries using this projection also
	 * return the row id.
	 */
	private static final String[] ALL_PROJECTION = { _ID, COLUM_SCHEME,
			COLUM_HOST, COLUM_PORT, COLUM_PATH, COLUM_IS_ACTIVE,
			COLUM_ISSUEDBY_CNAME, COLUM_ISSUEDBY_ONAME, COLUM_ISSUEDTO_CNAME,
			COLUM_ISSUEDTO_ONAME, COLUM_EXTRA };
	
	public WhiteListDbHandler(Context context) {
		super(context);
	}

	@Override
	public TableInfo getTableInfo() {
		ArrayList<String> createSqlList = new ArrayList<String>();
		createSqlList.add(CREATE_SQL);

		// Upgrades go to the base class's upgrade, passed the same CREATE_SQL used on first
		// creation; oldVersion and newVersion are not consulted.
		TableInfo tableInfo = new TableInfo(TABLE_NAME, createSqlList) {

			@Override
			public void upgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				WhiteListDbHandler.super.upgrade(db, CREATE_SQL);
			}
		};
		return tableInfo;
	}

	@Override
	protected String getTabName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getAllProjection() {
		return ALL_PROJECTION;
	}

	@Override
	protected ContentValues genContentValues(WhiteListItem item) {

		// _id is left out, so an insert gets a fresh id and an update keeps the row's existing id.
		ContentValues cv = new ContentValues();

		cv.put(COLUM_SCHEME, item.scheme);
		cv.put(COLUM_HOST, item.host);
		cv.put(COLUM_PORT, item.port);
		cv.put(COLUM_PATH, item.path);
		cv.put(COLUM_IS_ACTIVE, item.isActive ? 1 : 0);
		cv.put(COLUM_ISSUEDBY_CNAME, item.issuedBy_CName);
		cv.put(COLUM_ISSUEDBY_ONAME, item.issuedBy_OName);
		cv.put(COLUM_ISSUEDTO_CNAME, item.issuedTo_CName);
		cv.put(COLUM_ISSUEDTO_ONAME, item.issuedTo_OName);
		cv.put(COLUM_EXTRA, item.extra);
		return cv;
	}

	@Override
	protected WhiteListItem cursorToItem(Cursor c) {
		// Columns are looked up by name, so their order in the projection does not matter.
		// isActive is true only for a stored 1, so any other number reads as false.
		if (c != null) {
			WhiteListItem item = new WhiteListItem();
			item.scheme = c.getString(c.getColumnIndex(COLUM_SCHEME));
			item.host = c.getString(c.getColumnIndex(COLUM_HOST));
			item.port = c.getString(c.getColumnIndex(COLUM_PORT));
			item.path = c.getString(c.getColumnIndex(COLUM_PATH));
			item.isActive = c.getInt(c.getColumnIndex(COLUM_IS_ACTIVE)) == 1;
			item.issuedBy_CName = c.getString(c
					.getColumnIndex(COLUM_ISSUEDBY_CNAME));
			item.issuedBy_OName = c.getString(c
					.getColumnIndex(COLUM_ISSUEDBY_ONAME));
			item.issuedTo_CName = c.getString(c
					.getColumnIndex(COLUM_ISSUEDTO_CNAME));
			item.issuedTo_OName = c.getString(c
					.getColumnIndex(COLUM_ISSUEDTO_ONAME));
			item.extra = c.getString(c.getColumnIndex(COLUM_EXTRA));
			return item;
		} else {
			return null;
		}
	}

	@Override
	protected void insert(WhiteListItem item, SQLiteDatabase db) {
		// Null arguments and items without a host are dropped silently.
		if (db == null || item == null || TextUtils.isEmpty(item.host)) {
			return;
		}
		Cursor c = null;
		try {
			StringBuilder selection = new StringBuilder();
			ArrayList<String> args = new ArrayList<String>();
			// Port, path, isActive and extra are not part of the match, so an item that differs
			// only in those fields overwrites the existing row instead of adding one.
			appendCondition(selection, args, COLUM_SCHEME, item.scheme);
			appendCondition(selection, args, COLUM_HOST, item.host);
			appendCondition(selection, args, COLUM_ISSUEDBY_CNAME, item.issuedBy_CName);
			appendCondition(selection, args, COLUM_ISSUEDBY_ONAME, item.issuedBy_OName);
			appendCondition(selection, args, COLUM_ISSUEDTO_CNAME, item.issuedTo_CName);
			appendCondition(selection, args, COLUM_ISSUEDTO_ONAME, item.issuedTo_OName);
			c = db.query(TABLE_NAME, null, selection.toString(),
					args.toArray(new String[args.size()]), null, null, null);
			ContentValues cv = genContentValues(item);

			// 数据库中已经存在就更新，不存在就插入
			if (c != null && c.moveToNext()) {
				// Only the first matching row is updated; if duplicates already exist, the rest
				// stay as they are.
				db.update(TABLE_NAME, cv,
						_ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)),
						null);
			} else {
				db.insert(TABLE_NAME, null, cv);
			}
		} catch (Exception e) {
			// Any failure in the query, update or insert is reported instead of thrown, so callers
			// cannot tell whether the row was written.
			BehavioralStatistics.uploadErrorMessage(mContext, WhiteListDbHandler.class, e, "WhiteListDbHandler Error--->"+e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Appends one AND-joined condition and keeps args in step with the ? placeholders. A null
	 * value becomes IS NULL, because column = NULL never matches in SQL. Example: scheme "https",
	 * host "a.com" and four null names give "scheme=? and host=? and issuedBy_CName IS NULL and
	 * ..." with args [https, a.com]. An empty string is not null, so it matches only rows holding
	 * ''.
	 */
	private static void appendCondition(StringBuilder sb, ArrayList<String> args,
			String column, String value) {
		if (sb.length() > 0) {
			sb.append(" and ");
		}
		if (value == null) {
			sb.append(column).append(" IS NULL");
		} else {
			sb.append(column).append("=?");
			args.add(value);
		}
	}

	@Override
	protected UpgradeBean[] getUpgradeInfo() {
		// Names the extra column and its TEXT type for the base class's upgrade handling.
		return new UpgradeBean[] { new UpgradeBean(COLUM_EXTRA, "TEXT") };
	}
}
