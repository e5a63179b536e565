/*
 * Holds one splash-screen image record: the display and jump settings read from JSON, plus its
 * local file path, size and download status. It travels between components as a Parcelable. parse
 * builds a record with status UNDOWNLOAD. handState then reads status and passes the record to a
 * download or process state object, which changes status and calls handState again, so the record
 * moves through downloading and processing as a chain of calls.
 */
package com.landania.firefly.splash;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.landania.firefly.utils.CMBCLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SplashImage implements Parcelable {
    private static final String TAG = SplashImage.class.getSimpleName();

    /**
     * Status codes kept in status; handState acts only on UNDOWNLOAD, DOWNLOADED and EXPIRED, and
     * any other value, READY and INVALID included, makes it do nothing.
     */
    public static final int INVALID = -1;
    public static final int UNDOWNLOAD = 1;
    public static final int DOWNLOADED = 2;
    public static final int EXPIRED = 4;
    public static final int READY = 3;

    /**
     * JSON keys read by parse; SplashImageDbHandler reuses these strings as column names, so
     * renaming a key also renames its column.
     */
    public static final String JSON_IMG_ID = "imgId";
    public static final String JSON_IMG_URL = "imgUrl";
    public static final String JSON_IMG_MD5 = "imgMd5";
    public static final String JSON_SPLASH_START = "splashStart";
    public static final String JSON_SPLASH_END = "splashEnd";
    public static final String JSON_PUB_DATE = "pubDate";
    public static final String JSON_JUMP_FLAG = "jumpFlag";
    public static final String JSON_URL_TYPE = "urlType";
    public static final String JSON_LOAD_URL = "loadUrl";
    public static final String JSON_URL_PARAM = "urlParam";
    public static final String JSON_LOGIN_FLAG = "loginFlag";
    public static final String JSON_TITLE_FLAG = "titleFlag";
    public static final String JSON_TITLE_NAME = "titleName";
    public static final String JSON_NEED_REQ = "needReq";
    public static final String JSON_REQ_URL = "reqUrl";
    public static final String JSON_REQ_PARAM = "reqParam";
    public static final String JSON_WAIT_FLAG = "waitFlag";
    public static final String JSON_WAIT_TIME = "waitTime";

    /**
     * Package-private so the state classes in this package can set it; both the no-argument
     * constructor and parse start it at UNDOWNLOAD.
     */
    @SplashImageStatus
    int status;
    /**
     * State object most recently picked by handState, or null when no case applied.
     */
    SplashImageState state;

    public String imgId;
    public String imgMd5;
    public String imgUrl;
    public String splashStart;
    public String splashEnd;
    public String pubDate;
    public boolean jumpFlag;
    public String urlType;
    public String loadUrl;
    public String urlParam;
    public String loginFlag;
    public boolean titleFlag;
    public String titleName;
    public boolean needReq;
    public String reqUrl;
    public String reqParam;
    public boolean waitFlag;
    public String waitTime;

    // download attributes
    public String path;
    /**
     * Kept as text, starting at "-1", and written to the parcel and the database unchanged.
     */
    public String size = "-1";

    /**
     * Download attempts made on this object; SplashImageDownloadState raises it before each start,
     * and handState stops retrying once it reaches 3. It is neither parcelled nor stored, so a
     * copy rebuilt from either starts again at 0.
     */
    int downloadCount = 0;

    public SplashImage() {
        status = UNDOWNLOAD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here must match the reads in SplashImage(Parcel) exactly; booleans
        // go out as 1 or 0 and come back true only for values above 0.
        dest.writeString(imgId);
        dest.writeString(imgUrl);
        dest.writeString(imgMd5);
        dest.writeString(splashStart);
        dest.writeString(splashEnd);
        dest.writeString(pubDate);
        dest.writeInt(jumpFlag ? 1 : 0);
        dest.writeString(urlType);
        dest.writeString(loadUrl);
        dest.writeString(urlParam);
        dest.writeString(loginFlag);
        dest.writeInt(titleFlag ? 1 : 0);
        dest.writeString(titleName);
        dest.writeInt(needReq ? 1 : 0);
        dest.writeString(reqUrl);
        dest.writeString(reqParam);
        dest.writeInt(waitFlag ? 1 : 0);
        dest.writeString(waitTime);
        dest.writeString(path);
        dest.writeString(size);
        dest.writeInt(status);
    }

    /**
     * Returns null for a null object. Missing text keys become empty strings through optString,
     * and each flag is true only for a number above 0, so "jumpFlag": 1 gives true while 0, -1 or
     * a missing key gives false.
     */
    public static SplashImage parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        SplashImage splashImage = new SplashImage();
        splashImage.imgId = jsonObject.optString(JSON_IMG_ID);
        splashImage.imgUrl = jsonObject.optString(JSON_IMG_URL);
        splashImage.imgMd5 = jsonObject.optString(JSON_IMG_MD5);
        splashImage.splashStart = jsonObject.optString(JSON_SPLASH_START);
        splashImage.splashEnd = jsonObject.optString(JSON_SPLASH_END);
        splashImage.pubDate = jsonObject.optString(JSON_PUB_DATE);
        splashImage.jumpFlag = jsonObject.optInt(JSON_JUMP_FLAG, 0) > 0;
        splashImage.urlType = jsonObject.optString(JSON_URL_TYPE);
        splashImage.loadUrl = jsonObject.optString(JSON_LOAD_URL);
        splashImage.urlParam = jsonObject.optString(JSON_URL_PARAM);
        splashImage.loginFlag = jsonObject.optString(JSON_LOGIN_FLAG);
        splashImage.titleFlag = jsonObject.optInt(JSON_TITLE_FLAG, 0) > 0;
        splashImage.titleName = jsonObject.optString(JSON_TITLE_NAME);
        splashImage.needReq = jsonObject.optInt(JSON_NEED_REQ, 0) > 0;
        splashImage.reqUrl = jsonObject.optString(JSON_REQ_URL);
        splashImage.reqParam = jsonObject.optString(JSON_REQ_PARAM);
        splashImage.waitFlag = jsonObject.optInt(JSON_WAIT_FLAG, 0) > 0;
        splashImage.waitTime = jsonObject.optString(JSON_WAIT_TIME);
        splashImage.status = UNDOWNLOAD;

        return splashImage;
    }

    public static final Creator<SplashImage> CREATOR = new Creator<SplashImage>() {
        @Override
        public SplashImage[] newArray(int size) {
            return new SplashImage[size];
        }

        @Override
        public SplashImage createFromParcel(Parcel source) {
            return new SplashImage(source);
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them, ending with status; a change to one
     * method needs the same change in the other.
     */
    public SplashImage(Parcel source) {
        imgId = source.readString();
        imgUrl = source.readString();
        imgMd5 = source.readString();
        splashStart = source.readString();
        splashEnd = source.readString();
        pubDate = source.readString();
        jumpFlag = source.readInt() > 0;
        urlType = source.readString();
        loadUrl = source.readString();
        urlParam = source.readString();
        loginFlag = source.readString();
        titleFlag = source.readInt() > 0;
        titleName = source.readString();
        needReq = source.readInt() > 0;
        reqUrl = source.readString();
        reqParam = source.readString();
        waitFlag = source.readInt() > 0;
        waitTime = source.readString();
        path = source.readString();
        size = source.readString();
        status = source.readInt();
    }

    /**
     * Clears the old state first, so a status matching no case leaves state null and nothing runs.
     * With repeated failures, attempts raise downloadCount to 1, 2 and 3; each failure sets
     * UNDOWNLOAD and calls back here, and the fourth call finds 3 and only logs. Success sets
     * DOWNLOADED, and the next call here picks the process state.
     */
    public void handState(Context context) {
        state = null;
        switch (status) {
            case UNDOWNLOAD:
                if (downloadCount < 3) {
                    state = new SplashImageDownloadState(context);
                } else {
                    CMBCLog.e(TAG, "retry 3 times, failed : " + imgId + "## url : " + imgUrl);
                }
                break;
            case DOWNLOADED:
            case EXPIRED:
                state = new SplashImageProcessState(context);
                break;
        }

        if (state != null) {
            state.handle(this);
        }
    }

    /**
     * Joins the id and local path with "##", for logging.
     */
    @Override
    public String toString() {
        return imgId + "##" + path;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SplashImageStatus {
    }
}
