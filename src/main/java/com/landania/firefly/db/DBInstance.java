/*
 * Holds the process-wide open database behind a lazily created singleton. getInstance builds it
 * once from a non-null context, and getDB opens the writable database with the derived password.
 * If opening fails or yields null, getDB deletes the database file and retries once with a new
 * DBHelper. destroy closes the connection and clears the singleton, so the next getInstance
 * rebuilds it.
 */
package com.landania.firefly.db;

import android.content.Context;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.utils.CMBCLog;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DBInstance {
	/**
	 * volatile together with the synchronized re-check in getInstance gives double-checked
	 * locking, so concurrent first calls create only one instance.
	 */
	private static volatile DBInstance mInstance = null;
	private final static String TAG = "DBInstance";
	protected volatile SQLiteDatabase mDB = null;
	protected SQLiteOpenHelper mDatabaseHelper = null;
	private Context mContext;

	private DBInstance(Context context) {
		mDatabaseHelper = new DBHelper(context);
		if(Context.class.isInstance(context)){
			mContext = context;
		}else{
			mContext = context.getApplicationContext();
		}
		getDB();
	}

	public static DBInstance getInstance(Context context) throws IOException {
		if (mInstance == null) {
			synchronized (DBInstance.class) {
				if (mInstance == null) {
					if(context == null){
						// A null context fails only while no instance exists; once one is created,
						// any context, even null, returns it.
						throw new IOException("context is null");
					}
					mInstance = new DBInstance(context);
				}
			}
		}
		return mInstance;
	}

	public SQLiteDatabase getDB() {
		if (mDB == null) {
			synchronized (this) {
				if (mDB == null) {
					try {
						mDB = mDatabaseHelper.getWritableDatabase(DBHelperUtil.getDatabasePwd(mContext));
						if(mDB == null){
							if(deleteDatabase()){
								mDatabaseHelper = new DBHelper(mContext);
								mDB = mDatabaseHelper.getWritableDatabase(DBHelperUtil.getDatabasePwd(mContext));
							}
						}
					} catch (Exception e) {
						try{
							CMBCLog.e(TAG,e.getMessage(),e);
							BehavioralStatistics.uploadErrorMessage(mContext, DBInstance.class, e, new String[]{"getDB failed"});
							if(deleteDatabase()){
								mDatabaseHelper = new DBHelper(mContext);
								mDB = mDatabaseHelper.getWritableDatabase(DBHelperUtil.getDatabasePwd(mContext));
							}
						} catch (Exception ex){
							CMBCLog.e(TAG, e.getMessage(), e);
						}
					}
				}
			}
		}
		return mDB;
	}

	private boolean deleteDatabase(){
		try {
			File dbFile = mContext.getDatabasePath(AppConfigManager.sDBName);
			if(dbFile != null){
				dbFile.mkdirs();
				if (dbFile.delete()){
					// Resets is_use_default after deletion, so the retry opens the new file with
					// the install-time password instead of the constant.
					GlobalConfig.getInstance(mContext).putBoolean(DBHelperUtil.IS_USE_DEFAULT, false);
					return true;
				}
			}
		}catch (Exception e){
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	public synchronized void destroy() {
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		mInstance = null;
	}

	public void deleteTable(String tableName) {
		if (mDB != null) {
			mDB.delete(tableName, null, null);
		}
	}
}
