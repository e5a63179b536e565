/*
 * A disk cache layer backed by a DiskLruCache in the directory the strategy supplies. Each entry
 * is keyed by getImgCacheKey(url) and holds one value: the bitmap encoded as PNG at quality 100.
 * getImage wraps the synchronous getImageFromCache in an Observable that reads on the image thread
 * pool and delivers on the main thread. A miss yields only completion. copy seeds the cache from
 * an assets folder. clearCache deletes everything and reopens an empty cache. The constructor
 * opens the cache at once, so the strategy must be non-null when this object is built.
 */
package com.landania.firefly.utils.images.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.jakewharton.disklrucache.DiskLruCache;
import com.landania.firefly.utils.images.ImageCacheStrategy;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 磁盘缓存，专门处理磁盘缓存读写操作
 */

public class DiskCacheObservable extends CacheObservable {

    private static final String TAG = DiskCacheObservable.class.getSimpleName();

    /* 缓存目录路径 */
    private String mCacheDir;
    /* 缓存管理器 */
    private DiskLruCache mDiskLruCache;

    /**
     * If opening fails, the IOException is logged and mDiskLruCache stays null, and copy then
     * returns false.
     */
    public DiskCacheObservable(Context context, ImageCacheStrategy cacheStrategy) {
        super(context, cacheStrategy);
        initDiskLruCache();
    }

    @Override
    public Observable<Bitmap> getImage(final String imageUrl) {
        // The disk read runs on the image thread pool. Results are delivered on the main thread
        // with delayError false and a buffer of 100 items.
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                // Nothing is emitted if the subscriber was disposed before the read starts. On a
                // miss only onComplete is sent, so downstream sees an empty stream.
                if(!e.isDisposed()) {
                    /* 从磁盘缓存中获取 */
                    Bitmap bitmap = getImageFromCache(imageUrl);
                    if(bitmap != null) {
                        e.onNext(bitmap);
                    }
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.from(ThreadPoolManager.getInstance().getImageThreadPool()))
                .observeOn(AndroidSchedulers.mainThread(), false, 100);
    }

    @Override
    public Bitmap getImageFromCache(String imgUrl) {
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot;
        try {
            if(mImageCacheStrategy == null) {
                return null;
            }
            String key = mImageCacheStrategy.getImgCacheKey(imgUrl);
            // get returns null when no clean entry exists for the key. Index 0 is the only value,
            // because the cache was opened with valueCount 1. The stream is cast to
            // FileInputStream so its descriptor can be handed to BitmapFactory.
            snapshot = mDiskLruCache.get(key);
            if (snapshot != null) {
                fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                fileDescriptor = fileInputStream.getFD();
            }
            Bitmap bitmap = null;
            // decodeFileDescriptor returns null for data it cannot decode. That case falls through
            // to the final null, just like a missing key.
            if (fileDescriptor != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            }
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            // Any failure, including a null mDiskLruCache, is logged and reported as a miss (null)
            // rather than thrown.
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
        }
        return null;
    }

    @Override
    public void putImageToCache(String url, Bitmap bitmap) {
        try {
            if (mImageCacheStrategy == null) {
                return;
            }

            String key = mImageCacheStrategy.getImgCacheKey(url);
            // edit returns null while another edit of the same key is open. In that case nothing
            // is written.
            DiskLruCache.Editor editor = mDiskLruCache.edit(key);
            if (editor != null) {
                //获取第一个输出流，其实和写文件一样
                OutputStream outputStream = editor.newOutputStream(0);
                //然后通过compress写入到文件系统中
                //然后通过commit提交，实际上也就是写入到文件系统中。
                boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                // The stream is closed before committing. A failed compress is aborted, so a
                // half-written file never becomes a readable entry.
                if (isSuccess) {
                    editor.commit();
                } else {
                    editor.abort();
                }
                //然后调用flush将数据吸入文件系统中。因为通过outputstream，不会直接写入到文件中
                //需要调用flush才能吸入进去。这样就完成了写入缓存的操作。
                mDiskLruCache.flush();
            }
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 初始化DiskLruCache
     */
    public void initDiskLruCache() {
        // DiskLruCache.open is given the app version code, so a changed version code discards the
        // old entries. It allows one value per key and a size limit of 100 * 1024 * 1024 =
        // 104,857,600 bytes.
        try {
            mCacheDir = mImageCacheStrategy.getImgLocalCachePath();
            File cacheDirFile = new File(mCacheDir);
            // Creates the directory, including parents, when the path is absent or is not a
            // directory. The result of mkdirs is not checked.
            if (!cacheDirFile.exists() || !cacheDirFile.isDirectory()) {
                cacheDirFile.mkdirs();
            }
            //通过open(File directory, int appVersion, int valueCount, long maxSize)
            //来获得DiskLruCache的实例，指定了存放目录，App版本号，一个key对应值的个数。最大存储字节数。
            mDiskLruCache = DiskLruCache.open(cacheDirFile, AndroidUtil.getAppVersionCode(mContext), 1, 100 * 1024 * 1024);
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * copy图片
     * @param context
     * @param filePath
     */
    public boolean copy(Context context, String filePath) {
        // Returns false before any work when the context or the cache is missing, or when the
        // assets path is empty.
        if (context == null || mDiskLruCache == null) {
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        boolean isSuc = true;
        try {
            // Each asset name, for example wm.jpg, is turned into a URL by getImgUrl and then into
            // a key by getImgCacheKey. This gives it the same key a later lookup by that URL would
            // use.
            String[] imgNameList = context.getResources().getAssets().list(filePath);
            String folder = mDiskLruCache.getDirectory().getAbsolutePath();
            if (imgNameList != null && imgNameList.length > 0) {
                /* 遍历所有图片判断是否要copy */
                for (int i = 0; i < imgNameList.length; i++) {
                    String imageName = imgNameList[i];
                    String key = mImageCacheStrategy.getImgCacheKey(mImageCacheStrategy.getImgUrl(imageName));
                    /* 缓存文件不存在才copy */
                    File file = new File(folder + File.separator + key);
                    // Only asset names without a file at folder/key are opened and passed to
                    // copyImage, which skips any key that already has a cache entry.
                    if (!file.exists()) {
                        /* 复制图片到缓存目录下 */
                        InputStream in = context.getResources().getAssets().open(filePath + File.separator + imageName);
                        BufferedInputStream inBuff = new BufferedInputStream(in);
                        copyImage(key, inBuff);
                        // An exception for any image stops the loop and makes the result false.
                        // Images copied earlier stay in the cache.
                        in.close();
                        inBuff.close();
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            isSuc = false;
        }
        return isSuc;
    }

    /**
     * copy图片到缓存
     * @param key   缓存key
     * @param bis   文件流
     */
    private void copyImage(String key, BufferedInputStream bis){
        try {
            // A non-null snapshot means the key is already cached. It is closed straight away in
            // the else branch, so no file stays open.
            DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
            if (snapShot == null) {
                DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                if (editor != null) {
                    //获取第一个输出流，其实和写文件一样
                    OutputStream outputStream = editor.newOutputStream(0);
                    // The boolean result of FileUtil.copyFile decides between commit and abort, so
                    // a failed copy leaves no entry.
                    boolean res = FileUtil.copyFile(bis,outputStream);
                    outputStream.close();
                    if (res) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                }
                //然后调用flush将数据吸入文件系统中。因为通过outputstream，不会直接写入到文件中
                //需要调用flush才能吸入进去。这样就完成了写入缓存的操作。
                mDiskLruCache.flush();
            } else {
                snapShot.close();
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 获取缓存管理器
     * @return
     */
    public DiskLruCache getDiskLruCache() {
        // Returns null when initDiskLruCache failed.
        return mDiskLruCache;
    }

    @Override
    public void clearCache() {
        try {
            if (mDiskLruCache != null) {
                // delete closes the cache and removes its files. initDiskLruCache then recreates
                // the directory and opens a fresh instance, so this object stays usable
                // afterwards.
                mDiskLruCache.delete();
                initDiskLruCache();
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }
}
