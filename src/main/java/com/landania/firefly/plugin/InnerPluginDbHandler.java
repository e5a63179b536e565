/*
 * Stores inner plugins in the SQLCipher table table_plugin_inner, one row per pluginId. Writes go
 * through insert, which updates the existing row for a pluginId or adds a new one. query and
 * getHashMap read rows back through cursorToItem. genContentValues and cursorToItem are the two
 * mappings between InnerPlugin fields and columns, and they must stay in step with ALL_PROJECTION
 * and CREATE_SQL.
 */
package com.landania.firefly.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class InnerPluginDbHandler extends DBHandler<InnerPlugin> {
	private static final String TAG = "InnerPluginDbHandler";
	// 定义表名，列名
	private static final String TABLE_NAME = "table_plugin_inner";
	private static final String _ID = "_id";
	private static final String COLUM_PLUGIN_ID = "pluginId";
	private static final String COLUM_NAME = "name";
	private static final String COLUM_DOWNLOAD_URL = "downloadUrl";
	private static final String COLUM_MD5 = "md5";
	private static final String COLUM_UPDATE_TYPE = "updateType";
	private static final String COLUM_STATE = "status";
	private static final String COLUM_VERSION = "pluginVersion";
	private static final String COLUM_CLZ_NAME = "clzName";
	private static final String COLUM_ACTIONS = "actions";

	/**
	 * Column order here need not match CREATE_SQL, because cursorToItem looks columns up by name.
	 */
	private static final String[] ALL_PROJECTION = { _ID, COLUM_PLUGIN_ID, COLUM_NAME, COLUM_DOWNLOAD_URL, COLUM_MD5,
			COLUM_UPDATE_TYPE, COLUM_STATE, COLUM_VERSION, COLUM_CLZ_NAME, COLUM_ACTIONS };
	// 表建表语句
	private final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUM_PLUGIN_ID + " TEXT, " + COLUM_NAME + " TEXT, "
			+ COLUM_DOWNLOAD_URL + " TEXT, " + COLUM_MD5 + " TEXT, " + COLUM_UPDATE_TYPE + " INTEGER, " + COLUM_STATE
			+ " INTEGER, " + COLUM_VERSION + " TEXT, " + COLUM_CLZ_NAME + " TEXT, " + COLUM_ACTIONS + " TEXT);";

	public InnerPluginDbHandler(Context context) {
		super(context);
	}

	@Override
	public TableInfo getTableInfo() {
		ArrayList<String> sqls = new ArrayList<String>();
		sqls.add(CREATE_SQL);
		TableInfo tableInfo = new TableInfo(TABLE_NAME, sqls) {
			@Override
			public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

				// Passes CREATE_SQL to the shared upgrade whatever oldVersion and newVersion are.
				InnerPluginDbHandler.super.upgrade(db, CREATE_SQL);
			}
		};
		return tableInfo;
	}

	/**
	 * 保存插件信息
	 *
	 * @param items
	 */
	public void insert(Map<String, InnerPlugin> items) {
		// A null map is ignored; an empty one opens and commits an empty transaction.
		if (items == null) {
			return;
		}

		SQLiteDatabase db = null;
		try {
			// If the database cannot be opened, the call logs the error and returns.
			db = DBInstance.getInstance(mContext).getDB();
		} catch (Exception e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			return;
		}
		// All plugins go into one transaction. Any exception skips setTransactionSuccessful, so
		// endTransaction discards every row of this call, and the error is logged and reported to
		// BehavioralStatistics.
		db.beginTransaction();
		try {
			Iterator<Map.Entry<String, InnerPlugin>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, InnerPlugin> entry = iter.next();
				InnerPlugin item = (InnerPlugin) entry.getValue();
				insert(item, db);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			BehavioralStatistics.onError(mContext, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected void insert(InnerPlugin item, SQLiteDatabase db) {
		// Rows without a pluginId are skipped, since pluginId is the key the upsert below matches
		// on.
		if (db == null || item == null || TextUtils.isEmpty(item.pluginId)) {
			return;
		}
		Cursor c = db.query(TABLE_NAME, null, COLUM_PLUGIN_ID + "=? ", new String[] { item.pluginId }, null, null,
				null);

		try {
			ContentValues cv = genContentValues(item);
			// Upsert by pluginId: if a row exists, the first match is updated through its _id;
			// otherwise a new row is inserted. Example: saving plugin id a twice leaves one row
			// holding the second values.
			if (c != null && c.moveToNext()) {
				// 限制条件，信息是唯一的。
				db.update(TABLE_NAME, cv, _ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)), null);
			} else {
				// 插入数据到表
				db.insert(TABLE_NAME, null, cv);
			}
		} finally {
			// The cursor is closed even if genContentValues or the write throws.
			if (c != null) {
				c.close();
				c = null;
			}
		}
	}

	@Override
	public ArrayList<InnerPlugin> query() {
		// Returns null when the database cannot be opened; otherwise returns a list that may be
		// empty, which callers must tell apart from null.
		SQLiteDatabase db = null;
		try {
			db = DBInstance.getInstance(mContext).getDB();
		} catch (IOException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			return null;
		}
		if (db == null) {
			return null;
		}
		ArrayList<InnerPlugin> list = new ArrayList<InnerPlugin>();
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_PROJECTION, null, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					InnerPlugin item = cursorToItem(c);
					// 跳过已卸载的内置插件
					if (item != null && item.updateType != 2) {
						list.add(item);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return list;
	}

	/**
	 * Keys the result by name, not pluginId, so when two rows share a name the later one read
	 * wins. Unlike query, it keeps rows with updateType 2.
	 */
	public HashMap<String, InnerPlugin> getHashMap() {
		SQLiteDatabase db = null;
		try {
			db = DBInstance.getInstance(mContext).getDB();
		} catch (IOException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			return null;
		}
		if (db == null) {
			return null;
		}
		HashMap<String, InnerPlugin> list = new HashMap<String, InnerPlugin>();
		Cursor c = null;
		try {
			// Fetches the database again through DBInstance instead of reusing db, which is why
			// IOException is caught again here.
			c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME, ALL_PROJECTION, null, null, null, null,
					null);
			if (c != null) {
				while (c.moveToNext()) {
					InnerPlugin item = cursorToItem(c);
					if (item != null) {
						list.put(item.name, item);
					}
				}
			}
		} catch (IOException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return list;
	}

	@Override
	protected ContentValues genContentValues(InnerPlugin item) {
		ContentValues cv = new ContentValues();
		cv.put(COLUM_PLUGIN_ID, item.pluginId);
		cv.put(COLUM_NAME, item.name);
		cv.put(COLUM_DOWNLOAD_URL, item.downloadUrl);
		cv.put(COLUM_MD5, item.md5);
		cv.put(COLUM_UPDATE_TYPE, item.updateType);
		// A null status is stored as DOWNLOAD, value 0.
		FwPluginStatus status = FwPluginStatus.DOWNLOAD;
		if (item.status != null) {
			status = item.status;
		}
		cv.put(COLUM_STATE, status.getValue());
		cv.put(COLUM_VERSION, item.version);
		cv.put(COLUM_CLZ_NAME, item.clzName);
		// The action list is flattened into the single TEXT column by encodeList and restored by
		// decodeList in cursorToItem.
		cv.put(COLUM_ACTIONS, encodeList(item.actions));
		return cv;
	}

	@Override
	protected InnerPlugin cursorToItem(Cursor c) {
		if (c != null) {
			InnerPlugin item = new InnerPlugin();
			item.pluginId = c.getString(c.getColumnIndex(COLUM_PLUGIN_ID));
			item.name = c.getString(c.getColumnIndex(COLUM_NAME));
			item.downloadUrl = c.getString(c.getColumnIndex(COLUM_DOWNLOAD_URL));
			item.md5 = c.getString(c.getColumnIndex(COLUM_MD5));
			item.updateType = c.getInt(c.getColumnIndex(COLUM_UPDATE_TYPE));
			// Unknown stored numbers come back as INVALID through FwPluginStatus.get.
			item.status = FwPluginStatus.get(c.getInt(c.getColumnIndex(COLUM_STATE)));
			item.version = c.getString(c.getColumnIndex(COLUM_VERSION));
			item.clzName = c.getString(c.getColumnIndex(COLUM_CLZ_NAME));
			item.actions = decodeList(c.getString(c.getColumnIndex(COLUM_ACTIONS)));
			return item;
		}
		return null;
	}

	@Override
	protected String getTabName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getAllProjection() {
		return ALL_PROJECTION;
	}

	public void delete(List<InnerPlugin> items) {
		// A null list is ignored; an empty list deletes nothing.
		if (items == null) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = DBInstance.getInstance(mContext).getDB();
		} catch (IOException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			return;
		}
		String[] pluginIds = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			pluginIds[i] = items.get(i).pluginId;
		}
		// 每条语句只有一个占位符，逐个删除
		for (String pluginId : pluginIds) {
			// Each id runs its own DELETE with no enclosing transaction, so if a later delete
			// throws, the earlier deletions stay in place.
			db.delete(TABLE_NAME, COLUM_PLUGIN_ID + "=?", new String[] { pluginId });
		}
	}
}
