/*
 * Stores marketing beans in the SQLCipher table marketing_data, with one text column per bean
 * field plus an appId column that is filled from AppManager when a row is written. A row is
 * identified by mkId, appId and funcType together. The schema declares no key, so the insert
 * methods look for a matching row and update it, or insert a new one if none exists. A batch
 * insert runs in one transaction and stamps every bean with the given funcType. The query and
 * deletes defined here always filter on the current appId, so rows written under one app id are
 * not seen by calls made under another.
 */
package com.landania.firefly.paas.marketing;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.AppManager;
import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MarketingDBHandler extends DBHandler<MarketingDataBean> {
    /**
     * Part of the row identity together with appId and funcType; both insert paths skip beans
     * whose mkId is empty.
     */
    private static final String COLUMN_MK_ID = "mkId";
    /**
     * 名称
     */
    private static final String COLUMN_MK_NAME = "mkName";
    /**
     * 跳转类型
     */
    private static final String COLUMN_MK_TYPE = "mkType";
    /**
     * 跳转URL
     */
    private static final String COLUMN_MK_URL = "mkUrl";
    /**
     * 跳转URL必须携带的数据
     */
    private static final String COLUMN_URL_PARAM = "urlParam";
    /**
     * 展示排序
     */
    private static final String COLUMN_MK_SORT = "mkSort";
    /**
     * 跳转所需数据列表
     */
    private static final String COLUMN_PARAM_LIST = "paramList";
    /**
     * 是否需要登录
     */
    private static final String COLUMN_LOGIN_FLAG = "loginFlag";
    /**
     * 模块图片
     */
    private static final String COLUMN_IMG_NAME = "imgName";
    /**
     * 图片尺寸
     */
    private static final String COLUMN_IMG_SIZE = "imgSize";
    /**
     * 图片URL
     */
    private static final String COLUMN_IMG_URL = "imgUrl";
    /**
     * 标题显示标志
     */
    private static final String COLUMN_TITLE_FLAG = "titleFlag";
    /**
     * 标题名称
     */
    private static final String COLUMN_TITLE_NAME = "titleName";
    /**
     * 模块是否需要请求后台
     */
    private static final String COLUMN_NEED_REQ = "needReq";
    /**
     * 模块请求URL
     */
    private static final String COLUMN_REQ_URL = "reqUrl";
    /**
     * 模块当前请求参数
     */
    private static final String COLUMN_REQ_PARAM = "reqParam";
    /**
     * 当前服务上一次请求参数
     */
    private static final String COLUMN_OLD_PARAM = "oldParam";
    /**
     * APP内展示的区域
     */
    private static final String COLUMN_MK_AREA = "mkArea";
    /**
     * 签名
     */
    private static final String COLUMN_SIGN = "sign";
    /**
     * 生效到期时间
     */
    private static final String COLUMN_END_TIME = "endTime";
    /**
     * 生效开始时间
     */
    private static final String COLUMN_START_TIME = "startTime";
    /**
     * 页面所在功能
     */
    private static final String COLUMN_FUNC_TYPE = "funcType";
    /**
     * Filled from AppManager's current app id on every write and never copied back into a bean;
     * the query and deletes here all filter on it.
     */
    private static final String COLUMN_APP_ID = "appId";
    /**
     * The create statement spells this table name out literally, so a rename has to change both
     * places.
     */
    private static final String TABLE_NAME = "marketing_data";

    /**
     * All 23 columns are text, with no primary key or unique constraint, so duplicate rows are
     * kept out only by the lookup in the insert methods.
     */
    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS marketing_data (" +
            COLUMN_MK_ID + " text, " +
            COLUMN_MK_NAME + " text, " +
            COLUMN_MK_TYPE + " text, " +
            COLUMN_MK_URL + " text, " +
            COLUMN_URL_PARAM + " text, " +
            COLUMN_MK_SORT + " text, " +
            COLUMN_PARAM_LIST + " text, " +
            COLUMN_LOGIN_FLAG + " text, " +
            COLUMN_IMG_NAME + " text, " +
            COLUMN_IMG_SIZE + " text, " +
            COLUMN_IMG_URL + " text, " +
            COLUMN_TITLE_FLAG + " text, " +
            COLUMN_TITLE_NAME + " text, " +
            COLUMN_NEED_REQ + " text, " +
            COLUMN_REQ_URL + " text, " +
            COLUMN_REQ_PARAM + " text, " +
            COLUMN_OLD_PARAM + " text, " +
            COLUMN_MK_AREA + " text, " +
            COLUMN_SIGN + " text, " +
            COLUMN_END_TIME + " text, " +
            COLUMN_START_TIME + " text, " +
            COLUMN_FUNC_TYPE + " text, " +
            COLUMN_APP_ID + " text);";

    private static final String TAG = MarketingDBHandler.class.getSimpleName();

    /**
     * Lists the same 23 columns as the create statement, but with mkSort before urlParam;
     * cursorToItem reads columns by name, so this order has no effect.
     */
    private static final String[] ALL_PROJECTION = {
            COLUMN_MK_ID,
            COLUMN_MK_NAME,
            COLUMN_MK_TYPE,
            COLUMN_MK_URL,
            COLUMN_MK_SORT,
            COLUMN_URL_PARAM,
            COLUMN_PARAM_LIST,
            COLUMN_LOGIN_FLAG,
            COLUMN_IMG_NAME,
            COLUMN_IMG_SIZE,
            COLUMN_IMG_URL,
            COLUMN_TITLE_FLAG,
            COLUMN_TITLE_NAME,
            COLUMN_NEED_REQ,
            COLUMN_REQ_URL,
            COLUMN_REQ_PARAM,
            COLUMN_OLD_PARAM,
            COLUMN_MK_AREA,
            COLUMN_SIGN,
            COLUMN_END_TIME,
            COLUMN_START_TIME,
            COLUMN_FUNC_TYPE,
            COLUMN_APP_ID
    };

    public MarketingDBHandler(Context context) {
        super(context);
    }

    @Override
    public TableInfo getTableInfo() {
        final String CREATE_SQL_U = CREATE_SQL;
        CMBCLog.d(TAG, "getTableInfo");
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add(CREATE_SQL_U);

        TableInfo tableInfo = new TableInfo(TABLE_NAME, sqls) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Whatever oldVersion and newVersion are, any version change hands the same single
                // create statement to the inherited upgrade.
                MarketingDBHandler.super.upgrade(db, CREATE_SQL_U);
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
    protected ContentValues genContentValues(MarketingDataBean item) {
        // A null bean yields null rather than an empty set of values.
        if (item != null) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_MK_ID, item.getMkId());
            cv.put(COLUMN_MK_NAME, item.getMkName());
            cv.put(COLUMN_MK_TYPE, item.getJumpType());
            cv.put(COLUMN_MK_URL, item.getJumpData());
            cv.put(COLUMN_MK_SORT, item.getMkSort());
            cv.put(COLUMN_URL_PARAM, item.getUrlParam());
            cv.put(COLUMN_PARAM_LIST, item.getParamList());
            cv.put(COLUMN_LOGIN_FLAG, item.getLoginFlag());
            cv.put(COLUMN_IMG_NAME, item.getImgName());
            cv.put(COLUMN_IMG_SIZE, item.getImgSize());
            cv.put(COLUMN_IMG_URL, item.getImgUrl());
            cv.put(COLUMN_TITLE_FLAG, item.getTitleFlag());
            cv.put(COLUMN_TITLE_NAME, item.getTitle());
            cv.put(COLUMN_NEED_REQ, item.getNeedReq());
            cv.put(COLUMN_REQ_URL, item.getReqUrl());
            cv.put(COLUMN_REQ_PARAM, item.getReqParam());
            cv.put(COLUMN_OLD_PARAM, item.getOldParam());
            cv.put(COLUMN_MK_AREA, item.getMkArea());
            cv.put(COLUMN_SIGN, item.getSign());
            cv.put(COLUMN_END_TIME, item.getEndTime());
            cv.put(COLUMN_START_TIME, item.getStartTime());
            cv.put(COLUMN_FUNC_TYPE, item.getFuncType());
            // appId does not come from the bean but from AppManager at the moment of writing, so
            // the row is filed under whichever app id is current.
            cv.put(COLUMN_APP_ID, AppManager.getInstance(mContext).getAppId());
            return cv;
        }
        return null;
    }

    @Override
    protected MarketingDataBean cursorToItem(Cursor c) {
        // Reads each column by name, so the cursor must carry all of them, as the full projection
        // in queryByAppIdAndFuncType does; the appId column is not read into the bean.
        if (c != null) {
            MarketingDataBean marketingDataBean = new MarketingDataBean();
            marketingDataBean.setMkId(c.getString(c.getColumnIndex(COLUMN_MK_ID)));
            marketingDataBean.setMkName(c.getString(c.getColumnIndex(COLUMN_MK_NAME)));
            marketingDataBean.setJumpType(c.getString(c.getColumnIndex(COLUMN_MK_TYPE)));
            marketingDataBean.setJumpData(c.getString(c.getColumnIndex(COLUMN_MK_URL)));
            marketingDataBean.setMkSort(c.getString(c.getColumnIndex(COLUMN_MK_SORT)));
            marketingDataBean.setUrlParam(c.getString(c.getColumnIndex(COLUMN_URL_PARAM)));
            marketingDataBean.setParamList(c.getString(c.getColumnIndex(COLUMN_PARAM_LIST)));
            marketingDataBean.setLoginFlag(c.getString(c.getColumnIndex(COLUMN_LOGIN_FLAG)));
            marketingDataBean.setImgName(c.getString(c.getColumnIndex(COLUMN_IMG_NAME)));
            marketingDataBean.setImgSize(c.getString(c.getColumnIndex(COLUMN_IMG_SIZE)));
            marketingDataBean.setImgUrl(c.getString(c.getColumnIndex(COLUMN_IMG_URL)));
            marketingDataBean.setTitleFlag(c.getString(c.getColumnIndex(COLUMN_TITLE_FLAG)));
            marketingDataBean.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE_NAME)));
            marketingDataBean.setNeedReq(c.getString(c.getColumnIndex(COLUMN_NEED_REQ)));
            marketingDataBean.setReqUrl(c.getString(c.getColumnIndex(COLUMN_REQ_URL)));
            marketingDataBean.setReqParam(c.getString(c.getColumnIndex(COLUMN_REQ_PARAM)));
            marketingDataBean.setOldParam(c.getString(c.getColumnIndex(COLUMN_OLD_PARAM)));
            marketingDataBean.setMkArea(c.getString(c.getColumnIndex(COLUMN_MK_AREA)));
            marketingDataBean.setSign(c.getString(c.getColumnIndex(COLUMN_SIGN)));
            marketingDataBean.setEndTime(c.getString(c.getColumnIndex(COLUMN_END_TIME)));
            marketingDataBean.setStartTime(c.getString(c.getColumnIndex(COLUMN_START_TIME)));
            marketingDataBean.setFuncType(c.getString(c.getColumnIndex(COLUMN_FUNC_TYPE)));
            return marketingDataBean;
        }
        return null;
    }

    @Override
    protected void insert(MarketingDataBean item, SQLiteDatabase db) {
        // Beans with an empty mkId are dropped without notice. For mkId A1 and funcType home under
        // app id X, an existing row (A1, X, home) is updated in place; otherwise a new row is
        // added.
        if (item != null && db != null && !TextUtils.isEmpty(item.getMkId())) {
            // The lookup runs before the try block, so an exception here goes straight to the
            // caller, and there is no cursor to close yet.
            Cursor cursor = db.query(getTabName(), null,  COLUMN_MK_ID + "=? and "+ COLUMN_APP_ID + "=? and " + COLUMN_FUNC_TYPE + "=?", new String[] {
                    item.getMkId(), AppManager.getInstance(mContext).getAppId(), item.getFuncType()}, null, null, null);
            try {
                ContentValues cv = genContentValues(item);
                // Only whether a matching row exists matters; its contents are not read.
                if (cursor != null && cursor.moveToNext()) {
                    db.update(getTabName(), cv, COLUMN_MK_ID + "=? and "+ COLUMN_APP_ID + "=? and " + COLUMN_FUNC_TYPE + "=?", new String[] {
                            item.getMkId(), AppManager.getInstance(mContext).getAppId(), item.getFuncType()});
                } else {
                    db.insert(getTabName(), null, cv);
                }
            } catch (Exception e) {
                // Update and insert failures are logged and swallowed, so the caller cannot tell
                // whether the row was written.
                CMBCLog.e(TAG, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public void insert(List<MarketingDataBean> items, String funcType) {
        // A null or empty list returns without opening the database.
        if (items != null && items.size() > 0) {
            SQLiteDatabase db = null;
            try {
                db = DBInstance.getInstance(mContext).getDB();
            } catch (IOException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                // If the database cannot be opened, nothing is written and the failure is only
                // logged.
                return;
            }
            // Per-item write errors are swallowed inside insert, so they do not roll back the
            // batch. An exception from a lookup query escapes the loop and skips
            // setTransactionSuccessful, so endTransaction rolls back every item written so far.
            db.beginTransaction();
            try {
                for (MarketingDataBean t : items) {
                    insert(t, db, funcType);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Does the same lookup and then update or insert as the two-argument insert, but stores the
     * bean under the funcType passed in.
     */
    protected void insert(MarketingDataBean item, SQLiteDatabase db, String funcType) {
        if (item != null && db != null && !TextUtils.isEmpty(item.getMkId())) {
            // Overwrites the caller's bean funcType with the argument before the lookup. All beans
            // in one batch are therefore matched and stored under the same funcType, whatever they
            // carried before.
            item.setFuncType(funcType);
            Cursor cursor = db.query(getTabName(), null,  COLUMN_MK_ID + "=? and "+ COLUMN_APP_ID + "=? and " + COLUMN_FUNC_TYPE + "=?", new String[] {
                    item.getMkId(), AppManager.getInstance(mContext).getAppId(), item.getFuncType()}, null, null, null);
            try {
                ContentValues cv = genContentValues(item);
                if (cursor != null && cursor.moveToNext()) {
                    db.update(getTabName(), cv, COLUMN_MK_ID + "=? and "+ COLUMN_APP_ID + "=? and " + COLUMN_FUNC_TYPE + "=?", new String[] {
                            item.getMkId(), AppManager.getInstance(mContext).getAppId(), item.getFuncType()});
                } else {
                    db.insert(getTabName(), null, cv);
                }
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    /**
     * Returns null when the database cannot be opened or funcType is empty, and an empty list when
     * nothing matches; otherwise it returns one bean per row with the current app id and this
     * funcType.
     */
    public List<MarketingDataBean> queryByAppIdAndFuncType(String funcType) {
        SQLiteDatabase db = null;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
        if(db != null && !TextUtils.isEmpty(funcType)) {
            List<MarketingDataBean> list = new ArrayList<>();
            Cursor c = null;
            // Query exceptions are not caught and reach the caller; the finally block still closes
            // the cursor.
            try {
                // No ordering is requested, so rows come back in whatever order the database
                // gives; mkSort is stored as text and is not applied here.
                c = db.query(getTabName(), getAllProjection(), COLUMN_APP_ID + "=? and " + COLUMN_FUNC_TYPE + "=?", new String[]{
                        AppManager.getInstance(mContext).getAppId(), funcType}, null, null, null);

                if (c != null) {
                    while (c.moveToNext()) {
                            MarketingDataBean item = cursorToItem(c);
                            if (item != null) {
                                list.add(item);
                            }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return list;
        }
        return null;
    }

    public void deleteByAppIdAndFuncType(String funcType) {
        try {
            // An empty funcType deletes nothing; only an IOException from opening the database is
            // caught.
            if(!TextUtils.isEmpty(funcType)) {
                SQLiteDatabase db = DBInstance.getInstance(mContext).getDB();
                db.delete(getTabName(), COLUMN_APP_ID + "=? and " + COLUMN_FUNC_TYPE + "=?", new String[]{
                        AppManager.getInstance(mContext).getAppId(), funcType});
            }
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }
    /**
     * Removes every row for the current app id, across all funcTypes.
     */
    public void deleteByAppId() {
        try {
            SQLiteDatabase db = DBInstance.getInstance(mContext).getDB();
            db.delete(getTabName(), COLUMN_APP_ID + "=?", new String[]{
                    AppManager.getInstance(mContext).getAppId()});
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }
}
