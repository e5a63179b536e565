/*
 * String constants for launching uni mini-programs and handling their events. The mini-program ids
 * and page paths are passed to UniAppSDKManager.startApp. The event type strings are matched in
 * the switch in UniAppSDKManager.receiveUniAppEvent. The download folder is read from the
 * application object once, when the class loads.
 */
package com.obnoza.client.work.uniApp;

import com.obnoza.client.MyApp;

public class UniAppConstant {

    /**
     * Same as NAME_C9020CC with UNI_APP_NAME_SUFFIX_NAME added, giving the package file name.
     */
    public static final String WHOLE_NAME_C9020CC = "__UNI__C9020CC.wgt";
    public static final String NAME_C9020CC = "__UNI__C9020CC";
    public static final String UNI_APP_NAME_SUFFIX_NAME = ".wgt";

    public static final String NAME_EB9EDBA = "__UNI__EB9EDBA";

    public static final String NAME__D880C3D = "__UNI__D880C3D";

    /**
     * Set once when the class is first loaded, so MyApp.getApp() must already return the
     * application by then; the path stays fixed for the rest of the process.
     */
    public static final String UNI_APP_DOWNLOAD_FOLDER = MyApp.getApp().getExternalCacheDir().getPath();

    public static final String PATH_FILECOLLECTRIDE = "pages/fileCollect/fileCollectRide";
    public static final String PATH_FILE_IN = "pages/fileIn/fileIn";

    /**
     * The event strings must match, character for character, the type strings the mini-program
     * sends, or the switch ignores those events.
     */
    public static final String EVENT_FROM_UNI_SCAN = "unimp-event-scan";
    public static final String EVENT_FROM_UNI_LOGIN_INFO = "unimp-event-loginInfo";
    public static final String EVENT_FROM_UNI_OCR_ID_CARD = "unimp-event-baidu-ocr-id-card-front";
    public static final String EVENT_FROM_UNI_OCR_ID_CARD_BACK = "unimp-event-baidu-ocr-id-card-back";
    public static final String EVENT_FROM_UNI_OCR_BANK = "unimp-event-baidu-ocr-bank-card";
    public static final String EVENT_FROM_UNI_OCR_BUD_LICENSE = "unimp-event-baidu-ocr-business-license";
    public static final String EVENT_FROM_UNI_OCR_VEHICLE_REG_CARD = "unimp-event-baidu-ocr-vehicle-registration-card";
    public static final String EVENT_FROM_UNI_OCR_VEHICLE_CERT = "unimp-event-baidu-ocr-vehicle-certificate";
    public static final String EVENT_FROM_UNI_OCR_CERTIFICATE = "unimp-event-baidu-ocr-certificate";
    public static final String EVENT_FROM_UNI_OCR_BUSINESS_CARD = "unimp-event-baidu-ocr-business-card";
}
