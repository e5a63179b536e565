/*
 * Posts a notification with a title, text, small icon and tap intent, and picks the builder call
 * by API level.
 */
package com.landania.firefly.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {
	/**
	 * 推送通知到通知栏
	 * @param mContext
	 * @param noficitaionId
	 * @param mTitle
	 * @param mContent
	 * @param pi
	 * @param iconId
	 */
	public static void sendNotification(Context mContext, int noficitaionId, String mTitle, String mContent, PendingIntent pi,int iconId) {
		
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		// On API 16 and below the notification comes from getNotification and is also marked
		// ongoing; newer versions use build() and are not marked ongoing.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
			Notification.Builder builder2 = new Notification.Builder(mContext)
					.setAutoCancel(true)
					.setContentTitle(mTitle)
					.setContentText(mContent)
					.setContentIntent(pi).setSmallIcon(iconId)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true);
			notification = builder2.getNotification();
		}else{
			notification = new Notification.Builder(mContext)
					.setAutoCancel(true)
					.setContentTitle(mTitle)
					.setContentText(mContent)
					.setContentIntent(pi).setSmallIcon(iconId)
					.setWhen(System.currentTimeMillis())
					.build();
		}
		
		// Posting again with the same id replaces the shown notification instead of adding a
		// second one; setAutoCancel above dismisses it when tapped.
		notificationManager.notify(noficitaionId, notification);
	}
	
	
}
