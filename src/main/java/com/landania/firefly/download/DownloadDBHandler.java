/*
 * Maps DownloadBean records to rows of one SQLCipher table, and maps rows back to beans. The
 * inherited DBHandler handles the generic work through getTabName, getAllProjection,
 * genContentValues and cursorToItem. This class adds URL-based insert, delete, query and
 * single-column update methods that go straight to the database from DBInstance. Inserts skip a
 * URL that already has a row, and every update and delete matches rows with url = ?, so the URL
 * serves as the record's identity even though the schema declares no unique constraint on it.
 * Failures are logged and turned into -1, null or an empty list instead of being thrown.
 */
package com.landania.firefly.download;

import android.content.ContentValues;
import android.content.Context;

import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 下载应用数据库处理
 */
public class DownloadDBHandler extends DBHandler<DownloadBean> {

    // Table Name
    private static final String TABLE_NAME = "table_download";
    /**
     * The autoincrement row id appears only in the schema and the full projection.
     * genContentValues never writes it and cursorToItem never reads it, so rows are addressed by
     * URL instead.
     */
    private static final String _ID = "_id";

    // Colum Name
    static final String COLUM_URL = "url";
    /**
     * These column names are package-visible, so other classes in this package can refer to them.
     * The four data columns exist in the schema but this class neither writes nor reads them, so
     * they stay null.
     */
    static final String COLUM_MD5 = "md5";
    static final String COLUM_STATE = "state";
    static final String COLUM_TOTAL_SIZE = "totalSize";
    static final String COLUM_CURRENT_DOWNLOADED_SIZE = "currentDownloadedSize";
    static final String COLUM_FILE_NAME = "fileName";
    static final String COLUM_SAVE_DIR = "saveDir";
    static final String COLUM_FILE_PATH = "filePath";
    static final String COLUM_START_DOWNLOAD_TIME = "startDownloadTime";
    static final String COLUM_FINISH_DOWNLOAD_TIME = "finishDownloadTime";
    static final String COLUM_PROGRESS = "progress";
    static final String COLUM_DATA1 = "data1";
    static final String COLUM_DATA2 = "data2";
    static final String COLUM_DATA3 = "data3";
    static final String COLUM_DATA4 = "data4";

    // 所有列
    private static final String[] ALL_PROJECTION = { _ID, COLUM_URL, COLUM_MD5, COLUM_STATE, COLUM_TOTAL_SIZE, COLUM_CURRENT_DOWNLOADED_SIZE, COLUM_FILE_NAME, COLUM_SAVE_DIR,
            COLUM_FILE_PATH, COLUM_START_DOWNLOAD_TIME, COLUM_FINISH_DOWNLOAD_TIME, COLUM_PROGRESS, COLUM_DATA1, COLUM_DATA2, COLUM_DATA3, COLUM_DATA4 };

    /**
     * Column types follow the bean's getters. Sizes and timestamps are stored as INTEGER (64-bit
     * in SQLite), and state is stored as the DownloadState number; for example, PAUSE is stored as
     * 2.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUM_URL + " TEXT,"
            + COLUM_MD5 + " TEXT,"
            + COLUM_STATE + " INTEGER,"
            + COLUM_TOTAL_SIZE + " INTEGER,"
            + COLUM_CURRENT_DOWNLOADED_SIZE + " INTEGER,"
            + COLUM_FILE_NAME + " TEXT,"
            + COLUM_SAVE_DIR + " TEXT,"
            + COLUM_FILE_PATH + " TEXT,"
            + COLUM_START_DOWNLOAD_TIME + " INTEGER,"
            + COLUM_FINISH_DOWNLOAD_TIME + " INTEGER,"
            + COLUM_PROGRESS + " INTEGER,"
            + COLUM_DATA1 + " TEXT,"
            + COLUM_DATA2 + " TEXT,"
            + COLUM_DATA3 + " TEXT,"
            + COLUM_DATA4 + " TEXT "
            + ");";

    private static String TAG = DownloadDBHandler.class.getSimpleName();


    /**
     * The methods below return -1, null or an empty list without touching the database whenever
     * the inherited mContext is null.
     */
    public DownloadDBHandler(Context context) {
        super(context);
    }


    @Override
    protected String getTabName() {
        return TABLE_NAME;
    }


    @Override
    protected String[] getAllProjection() {
        return ALL_PROJECTION;
    }


    /**
     * Builds the full row for a bean and serves both inserts and update(DownloadBean), so an
     * update rewrites every mapped column, including state and progress. The bean's create time is
     * stored in the start-time column.
     */
    @Override
    protected ContentValues genContentValues(DownloadBean item) {
        ContentValues value = new ContentValues();
        value.put(COLUM_URL, item.getUrl());
        value.put(COLUM_START_DOWNLOAD_TIME, item.getCreateTime());
        value.put(COLUM_STATE, item.getDownloadState().getValue());
        value.put(COLUM_FILE_NAME, item.getFileName());
        value.put(COLUM_SAVE_DIR, item.getSavedir());
        value.put(COLUM_FILE_PATH, item.getFilePath());
        value.put(COLUM_FINISH_DOWNLOAD_TIME, item.getFinishTime());
        value.put(COLUM_MD5, item.getMd5());
        value.put(COLUM_TOTAL_SIZE, item.getTotalSize());
        value.put(COLUM_CURRENT_DOWNLOADED_SIZE, item.getCurrentDownloadedSize());
        value.put(COLUM_PROGRESS, item.getProgress());

        return value;
    }


    /**
     * Reads each column by name, so the cursor must come from a projection that contains them all;
     * queryBean and query meet this by using ALL_PROJECTION.
     */
    @Override
    protected DownloadBean cursorToItem(Cursor cursor) {
        DownloadBean item = new DownloadBean();

        String url = cursor.getString(cursor.getColumnIndex(COLUM_URL));
        item.setUrl(url);

        long startDownloadTime = cursor.getLong(cursor.getColumnIndex(COLUM_START_DOWNLOAD_TIME));
        item.setCreateTime(startDownloadTime);

        int stateValue = cursor.getInt(cursor.getColumnIndex(COLUM_STATE));
        DownloadState state = DownloadState.get(stateValue);
        // A row saved while queued or downloading is returned as paused: a stored 3 (DOWNLOADING)
        // or 0 (PENDING) becomes PAUSE. DownloadState.get falls back to PENDING, so an unknown
        // stored number such as 9 also ends up as PAUSE.
        if (state.equals(DownloadState.DOWNLOADING) || state.equals(DownloadState.PENDING)) {
            state = DownloadState.PAUSE;
        }
        item.setDownloadState(state);

        String fileName = cursor.getString(cursor.getColumnIndex(COLUM_FILE_NAME));
        item.setFileName(fileName);

        String save = cursor.getString(cursor.getColumnIndex(COLUM_SAVE_DIR));
        item.setSavedir(save);

        String filePath = cursor.getString(cursor.getColumnIndex(COLUM_FILE_PATH));
        item.setFilePath(filePath);

        long finishTime = cursor.getLong(cursor.getColumnIndex(COLUM_FINISH_DOWNLOAD_TIME));
        item.setFinishTime(finishTime);

        String md5 = cursor.getString(cursor.getColumnIndex(COLUM_MD5));
        item.setMd5(md5);

        long totalSize = cursor.getLong(cursor.getColumnIndex(COLUM_TOTAL_SIZE));
        item.setTotalSize(totalSize);

        long downloadedSize = cursor.getLong(cursor.getColumnIndex(COLUM_CURRENT_DOWNLOADED_SIZE));
        item.setCurrentDownloadedSize(downloadedSize);

        // Progress is read as a short and widened to int; values in the listener's documented
        // 0–100 range fit without loss.
        int progress = cursor.getShort(cursor.getColumnIndex(COLUM_PROGRESS));
        item.setProgress(progress);

        return item;
    }


    /**
     * The table description carries a single CREATE statement. Its upgrade hook ignores both
     * version numbers and passes the same CREATE_SQL to DBHandler.upgrade on every version change.
     */
    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<String>();
        createSqlList.add(CREATE_SQL);

        TableInfo info = new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The qualified super call reaches the outer class's inherited DBHandler.upgrade
                // from inside the anonymous TableInfo, not a TableInfo method.
                DownloadDBHandler.super.upgrade(db, CREATE_SQL);
            };
        };
        return info;
    }


    /**
     * 插入一条记录，已存在则不插入
     *
     * @param item
     *            不能为null
     */
    @Override
    public void insert(DownloadBean item) {
        insert(item, null);
    }


    /**
     * 插入一条记录
     *
     * @param item
     *            不能为null
     * @param db
     *            未使用
     */
    @Override
    protected void insert(DownloadBean item, SQLiteDatabase db) {
        // Looks for an existing row with the same URL first and inserts only when none is found.
        if (mContext == null) {
            return;
        }
        // 如果已存在，则直接返回
        Cursor cursor = null;
        try {
            String selection = COLUM_URL + "=? ";
            String[] selectionArgs = new String[] { item.getUrl() };

            cursor = DBInstance.getInstance(mContext).getDB().query(getTabName(), new String[] { COLUM_URL }, selection, selectionArgs, null, null, null);

            // Any returned row means the URL is already stored, so the method returns without
            // writing, and the finally block still closes the cursor.
            if (cursor != null && cursor.moveToNext()) {
                return;
            }

        } catch (Exception ex) {
            // If the lookup itself throws, the error is only logged and control falls through to
            // the insert below.
            CMBCLog.e(TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The row id returned by the insert is discarded, and an insert error is only logged, so
        // this void method gives callers no result.
        ContentValues cv = genContentValues(item);
        try {
            DBInstance.getInstance(mContext).getDB().insert(getTabName(), null, cv);
        } catch (Exception ex) {
            CMBCLog.e(TAG, ex.getMessage(), ex);
        }
    }


    /**
     * 删除
     *
     * @param url
     */
    public int delete(String url) {
        // Returns the number of rows removed for the URL: 0 when none match, or -1 when there is
        // no context or the delete throws.
        int rtnValue = -1;
        if (mContext != null) {
            String selection = COLUM_URL + "=? ";
            String[] selectionArgs = new String[] { url };

            try {
                rtnValue = DBInstance.getInstance(mContext).getDB().delete(getTabName(), selection, selectionArgs);
            } catch (Exception ex) {
                CMBCLog.e(TAG, ex.getMessage(), ex);
            }
        }
        return rtnValue;
    }


    /**
     * 更新一条记录
     *
     * @param item
     */
    public int update(DownloadBean item) {
        // Finds the row by the bean's current URL and overwrites every mapped column from the
        // bean.
        ContentValues cv = genContentValues(item);
        return update(item.getUrl(), cv);
    }


    /**
     * 更新状态
     *
     * @param url
     * @param state
     */
    public int updateState(String url, DownloadState state) {
        // Each single-field updater builds a one-entry ContentValues and calls the private update,
        // so only that column changes and the same return-value rule applies.
        ContentValues cv = new ContentValues();
        cv.put(COLUM_STATE, state.getValue());
        return update(url, cv);
    }


    /**
     * 更新下载大小
     *
     * @param url
     * @param downloadedSize
     * @return
     */
    public int updateDownloadedSize(String url, long downloadedSize) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_CURRENT_DOWNLOADED_SIZE, downloadedSize);
        return update(url, cv);
    }


    /**
     * 更新总大小
     *
     * @param url
     * @param totalSize
     * @return
     */
    public int updateTotalSize(String url, long totalSize) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_TOTAL_SIZE, totalSize);
        return update(url, cv);
    }


    /**
     * 更新md5
     *
     * @param url
     * @param md5
     * @return
     */
    public int updateMd5(String url, String md5) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_MD5, md5);
        return update(url, cv);
    }


    /**
     * 更新文件名称
     *
     * @param url
     * @param fileName
     * @return
     */
    public int updateFileName(String url, String fileName) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_FILE_NAME, fileName);
        return update(url, cv);
    }


    /**
     * 更新文件目录
     *
     * @param url
     * @param saveDir
     * @return
     */
    public int updateSaveDir(String url, String saveDir) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_SAVE_DIR, saveDir);
        return update(url, cv);
    }


    /**
     * 更新文件路径
     *
     * @param url
     * @param filePath
     * @return
     */
    public int updateFilePath(String url, String filePath) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_FILE_PATH, filePath);
        return update(url, cv);
    }


    /**
     * 更新下载成功时间
     *
     * @param url
     * @param successFinishedTime
     * @return
     */
    public int updateSuccessFinishedTime(String url, long successFinishedTime) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_FINISH_DOWNLOAD_TIME, successFinishedTime);
        return update(url, cv);
    }


    /**
     * 更新progress
     *
     * @param url
     * @param progress
     * @return
     */
    public int updateProgress(String url, int progress) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_PROGRESS, progress);
        return update(url, cv);
    }


    /**
     * 更新信息
     *
     * @param url
     * @param cv
     *            更新值
     * @return
     */
    private int update(String url, ContentValues cv) {
        // Returns the number of rows matched by url: 0 means no row has that URL, and -1 means
        // there is no context or an exception was thrown. If a URL appears more than once, every
        // copy is updated.
        int rtnValue = -1;

        if (mContext != null) {
            String whereClause = COLUM_URL + "=? ";
            String[] whereArgs = new String[] { url };
            try {
                rtnValue = DBInstance.getInstance(mContext).getDB().update(getTabName(), cv, whereClause, whereArgs);
            } catch (Exception ex) {
                CMBCLog.e(TAG, ex.getMessage(), ex);
            }
        }

        return rtnValue;
    }


    /**
     * 根据url返回DownloadBean
     *
     * @param url
     * @return
     */
    public DownloadBean queryBean(String url) {
        // Returns the first row for the URL, mapped through cursorToItem, so stored active states
        // come back as PAUSE. Returns null when no row matches, there is no context, or the query
        // fails; failures here go to printStackTrace, not CMBCLog.
        if (mContext != null) {
            Cursor c = null;
            try {
                c = DBInstance.getInstance(mContext).getDB().query(getTabName(), getAllProjection(), COLUM_URL + " = ?", new String[] { url }, null, null, null);
                if (c != null && c.moveToNext()) {
                    return cursorToItem(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }


    /**
     *
     * 获得所有数据
     *
     */
    @Override
    public ArrayList<DownloadBean> query() {
        // Returns every row in no specified order, since the query has no ORDER BY, and never
        // returns null. If reading fails partway, the beans already added stay in the list, so the
        // result may be partial or empty.
        ArrayList<DownloadBean> list = new ArrayList<DownloadBean>();
        if (mContext != null) {
            Cursor c = null;
            try {
                c = DBInstance.getInstance(mContext).getDB().query(getTabName(), getAllProjection(), null, null, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        list.add(cursorToItem(c));
                    }
                }
            } catch (Exception ex) {
                CMBCLog.e(TAG, ex.getMessage(), ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

}
