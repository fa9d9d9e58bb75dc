/*
 * Holds the app's shared state and codes: fixed numeric codes and intervals, mutable static fields
 * that other classes read and write (profile ids, policy versions, geofence lists and status,
 * accessibility settings), and plain objects and a lock for cross-thread signalling. It also has
 * two formatters that turn a Location into a "lat, lon" string and a pair of helpers that write
 * and read a text file in the app's private storage. The enums map integers from the server or
 * storage to typed values, and most of their fromInteger methods return a default constant for
 * unknown input instead of throwing. This class guards none of the mutable fields, so callers that
 * share them across threads must coordinate access themselves.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Constants {


    public static final int PS_SEC_IN_MIN = 60;


    public static String TAG = "PS_Constants";


    public static final int IG_INSTALLATION_MODE_PROTECTED = 1;
    public static final long CONNECTION_TIME_OUT_MS = 100;
    public static final String GEOFENCE_DATA_ITEM_PATH = "/geofenceid";

    /**
     * 1000 ms times FAST_CEILING_IN_SECONDS (60) gives FAST_INTERVAL_CEILING_IN_MILLISECONDS of
     * 60000.
     */
    public static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int FAST_CEILING_IN_SECONDS = 60;
    // Update interval in milliseconds
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    public static final String BUNDLE_PARAMETER_START_BROWSER = "BundleParameterStartBrowser";

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * A plain Object is only useful as a synchronized or wait/notify monitor; being final keeps
     * every thread using the same instance.
     */
    public static final Object mWaitLocationReqCompleteSyncObj = new Object();


    public static final String PURESIGHT_PROFILE_USER_PASSWORD = "<PROFILE_PASSWORD>";
    public static final String NO_NEED_PASSWORD_STRING = "__NoNeedPassword__";

    /**
     * new String() makes a distinct empty instance rather than the interned "" literal, so compare
     * against it with equals or isEmpty, never ==.
     */
    public static final String EMPTY_STRING = new String();

    /**
     * elapsedRealtime counts milliseconds since device boot, including deep sleep, and dividing by
     * 1000 gives whole seconds; for example 3725400 ms becomes 3725. The value is fixed once, when
     * this class is first initialized.
     */
    public static final long mProcessStartDate = (SystemClock.elapsedRealtime() / 1000);

    public static final int BAD_PROCESS_ALERT_TIME = 1;
    public static final String UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION";


    public static final int PS_DEFAULT_ACCOUNT_ID = 1;
    public static int PS_SPECIAL_ALLOW_MODE_CAT_ID = 900;
    public static int PS_SPECIAL_BLOCK_MODE_CAT_ID = 901;

    public static final int IG_ACCESSIBILITY_INTERVAL = 300;
    public static final int IG_GET_APP_DAILY_USAGE_INTERVAL = 300;

    /**
     * -999 marks an unset value in each numeric type; it is exactly representable as a float, so
     * the float sentinel can be matched with ==.
     */
    public static final float INVALID_FLOAT_VALUE = -999;
    public static final long INVALID_LONG_VALUE = -999l;
    public static final int INVALID_INT_VALUE = -999;

    public static final int eXmlRequest = 0;
    public static final int eJsonRequest = 1;


    /**
     * These result codes are not contiguous: 9 is followed by 20, and 10 to 19 are unused.
     */
    public static final int eSuccess = 0;
    public static final int ePending = 1;
    public static final int eLogin = 2;
    public static final int eExpired = 3;
    public static final int eExhausted = 4;
    public static final int eTimeout = 5;
    public static final int eService = 6;
    public static final int eInternal = 7;
    public static final int eDeactivated = 8;
    public static final int eNotSupportedDevice = 9;
    public static final int eLoginEmail = 20;
    public static final int eLoginPassword = 21;
    public static final int eAlreadyExists = 22;

    /**
     * eActive has the same value as eSuccess and eActionNone, so a bare int does not tell which
     * group it belongs to.
     */
    public static final int eActive = 0;

    public static final int eActionNone = 0;
    public static final int eActionAlert = 1;
    public static final int eActionLaunchPureBrowser = 2;
    public static final int eActionAllow = 3;
    public static final int eActionBlock = 4;
    public static final int eActionUsageRestriction = 5;

    /**
     * Profile ids start at 0 and stay there until other code assigns them; they are not final and
     * are not synchronized here.
     */
    public static int s_adminProfileId = 0;
    public static int s_selectedChildProfileId = 0;
    public static int s_defaultProtectedProfileId = 0;
    public static int s_numOfProtectedProfiles = 0;
    public static String s_defaultProfileAge = "4500";

    /**
     * These service settings are non-final defaults, so any code can overwrite them before use.
     */
    public static int INIT_SERVICE_POLLING = 10;
    public static String INIT_SERVICE_API_DATADIR_NAME = "ps_datadir";
    public static String INIT_SERVICE_API_CONFDIR_NAME = "ps_confdir";
    public static String INIT_SERVICE_HOST = "dummy";
    public static int INIT_SERVICE_PORT = 1234;
    public static int INIT_SERVICE_RECONNECT = 10;
    public static int INIT_SERVICE_REQ_EXPIRE = 10;
    public static int INIT_SERVICE_NETACTIVITY = 10;
    public static int INIT_SERVICE_NETIDLENESS = 10;

    /**
     * HashSet and ArrayList are not thread-safe, so threads that share these collections must
     * synchronize access to them.
     */
    public static Set<String> mVpnAppList=new HashSet<String>();
    public static Set<String> mBrandVpnAppList=new HashSet<String>();
    public static boolean mInstallAccessability=true;
    public static List<String> mAccessibiltyDataList = new ArrayList<String>();
    public static int IG_ACCURACY_DIFF_ALLOWED = 200;


    /**
     * Both intervals start at one minute (60 seconds) and can be changed at runtime because they
     * are not final.
     */
    public static int s_dUpdateLocationIntervalSec = PS_SEC_IN_MIN;
    public static int s_dUpdateAppIntervalSec = PS_SEC_IN_MIN;

    public static boolean bIsAllowedApp=false;
    /**
     * 1 times PS_SEC_IN_MIN gives 60 seconds.
     */
    public static final int IG_BRAND_POLICY_UPDATE_INTERVAL = 1 * PS_SEC_IN_MIN;

    //  Facebook
    public static  boolean mProtectFacebook=false;

    public static final int MIN_PROFILES_TO_MANUALY_SELECT = 2;

    /**
     * Each geofence key below is KEY_PREFIX plus a suffix; for example KEY_RADIUS is KEY_PREFIX
     * followed by "_RADIUS". KEY_GEOFENCE_ID does not use the prefix.
     */
    public static final String KEY_PREFIX = "com.example.wearable.geofencing.KEY";
    public static final String KEY_LATITUDE = KEY_PREFIX + "_LATITUDE";
    public static final String KEY_LONGITUDE = KEY_PREFIX + "_LONGITUDE";
    public static final String KEY_RADIUS = KEY_PREFIX + "_RADIUS";
    public static final String KEY_EXPIRATION_DURATION = KEY_PREFIX + "_EXPIRATION_DURATION";
    public static final String KEY_TRANSITION_TYPE = KEY_PREFIX + "_TRANSITION_TYPE";
    public static final String KEY_GEOFENCE_ID = "geofence_id";

    public static final String ALMOST_DONE_URL = "http://m.search.vendor.example/?i=75&l=22";
    public static final String BUY_URL = "http://shop.vendor.example/src/Gui/Support/OnlineBuy/purchase.html";

    /**
     * The loopback address keeps connections to this host on the device itself.
     */
    public static String PURESIGHT_HOST = "127.0.0.1";
    public static String PURESIGHT_NATIVE_LIBRARY = "puresight";

    public static final String FACEBOOK_APP_ID = "com.facebook.katana";
    public static final String PS_PREF_FB_ACCOUNT_INSTALLED = "FBApplicationInstalled";
    public static final int IG_BRAND_POLICY_TYPE = 3;
    public static final int IG_PROFILE_POLICY_TYPE = 2;
    public static int IG_NUM_OF_LOCATIONS_TO_SAVE = 40;

    /**
     * 1000*60*60*24 is 86400000 milliseconds, which still fits in an int. Units vary among these
     * intervals (milliseconds here, seconds in several others), so check each one before reusing
     * it.
     */
    public static final int IG_FACEBOOK_CHECK_INTERVAL = 1000 * 60 * 60 * 24;  // 24 hours

    /**
     * 60*60*2 is 7200 seconds.
     */
    public static final int IG_GEO_FENCE_DELTA_TO_REPORT_IN_SEC = 60 * 60 * 2;  // 2 hours
    // Heart beat Interval 7 min
    public static final int IG_HEARTBEAT_INTERVAL = 7*PS_SEC_IN_MIN;
    public static final int IG_INSTALL_INTERFACE_TYPE_SUPPORT_FIRST_INSTALL = 0;
    public static final int IG_INSTALL_INTERFACE_TYPE_SECOND_INSTALL = 1;
    /**
     * 60*60*24 is 86400, which is seconds going by the 24-hour note, unlike the millisecond
     * interval above.
     */
    public static final int IG_UPDATE_INSTALLED_APPS_INTERVAL = 60 * 60 * 24;  // 24 hours
    public static final int IG_POLICY_UPDATE_INTERVAL = 240;
    /**
     * 20*1000 is 20000 milliseconds.
     */
    public static final int IG_POLICY_CHECK_INTERVAL =  20 * 1000; // 20 seconds

    //  Get Protection Mode data
    public static int s_installationType = 0;
    public static int s_installationMode = 1;
    public static int s_dReqDomainId = 1;
    public static String mGCMProjectNumber = "";
    public static String mFbAccount = "";

    //  registration
    public static String mInstallAccount;
    /**
     * Unlike the empty-string fields above, these registration strings start as null, so readers
     * must check for null.
     */
    public static String mInstallPassword;
    public static String mInstallProfileId;
    public static String mInstallDeviceName;

    public static int mBatteryLevelByReciever = 0;


    //  Notification data
    public enum IG_NotificationModeEnum {
        IG_NOTIFICATION_MODE_OFF(0),
        IG_NOTIFICATION_MODE_ON(1),
        IG_NOTIFICATION_FB_PROTECTION_OFF(2);

        private final int mValue;

        private IG_NotificationModeEnum(int value) {
            this.mValue = value;
        }

        /**
         * Any value other than 1 or 2 maps to OFF; for example 7 gives IG_NOTIFICATION_MODE_OFF,
         * the same result as 0, so after mapping an unknown value cannot be told apart from an
         * explicit off.
         */
        public static IG_NotificationModeEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return IG_NOTIFICATION_MODE_OFF;
                case 1:
                    return IG_NOTIFICATION_MODE_ON;
                case 2:
                    return IG_NOTIFICATION_FB_PROTECTION_OFF;
                default:
                    return IG_NOTIFICATION_MODE_OFF;
            }
        }

        public int getmValue() {
            return mValue;
        }
    }

    public static IG_NotificationModeEnum mNotificationMode = IG_NotificationModeEnum.IG_NOTIFICATION_MODE_OFF;


    public static boolean SCREEN_IS_ON = true;

    //  Policy version
    public static int s_policyVersion = -1;
    /**
     * Both policy versions start at -1, below any non-negative version number.
     */
    public static int s_brandPolicyVersion = -1;

    /**
     * 1000*60*60*2 is 7200000 milliseconds, which is shorter than the 24-hour check interval
     * declared above.
     */
    public static int FB_CHECK_INTERVAL = 1000 * 60 * 60 * 2;  // 2 hours

    public static List<String> mInstalledAppsList = new ArrayList<String>();

    public static boolean s_appRestrictedMode = false;

    //geo fence
    public static List<Geofence> mGeofenceList = new ArrayList<Geofence>();
    /**
     * The geofences and their alerts are kept in two separate ArrayLists, and this class does
     * nothing to keep them in step.
     */
    public static List<IG_GeoFenceAlertData> mGeofenceAlertList = new ArrayList<IG_GeoFenceAlertData>();

    public static final int PS_ACCESSIBILITY_RES_ACTION_REPEATE      =	0;
    public static final int PS_ACCESSIBILITY_RES_ACTION_IGNORE		=	1;

    public static final Object mWaitForUpdateSyncObj = new Object();

    public static boolean mUploadEnforcerLog=false;
    /**
     * 3*60 gives 180 seconds.
     */
    public static int mUploadEnforcerLogInterval=3*PS_SEC_IN_MIN;//3 minutes
    public static boolean mUploadDeviceInfo=false;
    /**
     * 25*60*60 gives 90000 seconds, which is 25 hours.
     */
    public static int mUploadDeviceInfoInterval=25*60*PS_SEC_IN_MIN;//25 hours

    public static Object mNotifyGeoFenceSyncObj = new Object();
    public static Object mNotifyPolicyChangedSyncObj = new Object();

    /**
     * Passing true makes the lock fair, so it is granted to the thread that has waited longest.
     * Holders must call unlock, usually in a finally block, or every later caller blocks.
     */
    public static Lock mSendGeoFenceLock = new ReentrantLock(true);
    /**
     * The status objects in this map have boxed Long fields that stay null until they are
     * assigned, so unboxing them early throws a NullPointerException.
     */
    public static HashMap<String, IG_GeoFenceStatus> mGeoFenceStatus = new HashMap<String, IG_GeoFenceStatus>();
    /**
     * A TreeMap keeps its Long keys in ascending order, so iteration goes from the smallest key to
     * the largest.
     */
    public static Map<Long, String> map = new TreeMap<Long, String>();

    public static Set<String> mAccessibiltyHashSet = new HashSet<String>();
    public static Map<String,HashSet<String>> mAccessibiltySettingsMap = new HashMap<String,HashSet<String>>();
    public static Map<String,Integer> mAccessibiltyResActionSettingsMap = new HashMap<String,Integer>();

    public static int mAccessibilityPackageId=1;
    public static ArrayList<String> mAccessabilityExcludeResList = new ArrayList<String>();

    /**
     * The last response code starts at 200 before any response has been recorded.
     */
    public static int mLastSendGeoResponseCode=200;

    public static final String WITHERED_PROFILE_NAME = "__witheredProfile__";

    public static final String PS_PREF_FB_LAST_REQ_DATE = "FBLastReqDate";

    public static String DEVICE_SPECIAL_SETTINGS = "DEVICE_SPECIAL_SETTINGS";

    public static Map<Integer, Boolean> mIsWeekDayDef = new HashMap<Integer, Boolean>();

    /**
     * These thread references are null until assigned, so check them before calling join or
     * interrupt.
     */
    public static Thread mWaitAccountLoginThread = null;
    public static Object mWaitAccountLoginSyncObj = new Object();

    public static Thread mNotifyAccountLoginThread = null;
    public static Object mNotifyAccountLoginSyncObj = new Object();

    /*    **********************************/
    /*    *   Helper Methods                    */
    /*    **********************************/

    public static String getLatLng(Location l) {

        // A null location yields the shared empty string. Locale.US forces '.' as the decimal
        // separator, and %.8f prints eight decimals, so 32.0853 and 34.7818 become "32.08530000,
        // 34.78180000".
        String latLng = EMPTY_STRING;
        if (l != null)
            latLng = String.format(Locale.US, "%1$.8f, %2$.8f", l.getLatitude(), l.getLongitude());
        return latLng;
    }

    public static String getLatLng1(Location l) {

        // Plain %f prints six decimals, so the same point becomes "32.085300, 34.781800"; for a
        // null location both formatters return the empty string.
        String latLng = EMPTY_STRING;
        if (l != null)
            latLng = String.format(Locale.US, "%f, %f", l.getLatitude(), l.getLongitude());
        return latLng;
    }

    /*    **********************************/
    /*    *   local file helper            */
    /*    **********************************/

    public static void writeToFile(Context context, String fileName, String data) {
        // MODE_PRIVATE replaces any existing file of that name in the app's private storage.
        // Try-with-resources closes the writer, which flushes the data. An IOException is only
        // logged, so the caller gets no sign that the write failed.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        }
        catch (IOException e) {
            PSUtils.logException(TAG, "FILE WRITE FAILED: " + fileName, e);
        }
    }

    public static String readFromFile(Context context, String fileName) {

        // Any failure, including a missing file, is logged and yields "", so a missing file and an
        // empty file look the same to the caller.
        String ret = "";
        try (InputStream inputStream = context.openFileInput(fileName)) {

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";
                // readLine drops line terminators and the lines are joined with no separator, so a
                // file holding "a\nb" reads back as "ab".
                while ((receiveString = bufferedReader.readLine()) != null)
                    stringBuilder.append(receiveString);
                ret = stringBuilder.toString();
            }
        }
        catch (Exception e) {
            PSUtils.logException(TAG, "CAN NOT READ FILE: " + fileName, e);
            ret = "";
        }
        return ret;
    }

    public enum IG_LoginFormatEnum {
        IG_LOGIN_FORMAT_PHONE_NUMBER(0),
        IG_LOGIN_FORMAT_EMAIL(1),
        IG_LOGIN_FORMAT_NA(2);

        private final int value;

        private IG_LoginFormatEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    //  ServerNotifications
    public enum IG_ServerNotificationsEnum {
        IG_SERVER_NOTIFICATION_NA(0),
        IG_SERVER_NOTIFICATION_SET_PUSH_MODE_ON(2),
        IG_SERVER_NOTIFICATION_SET_PUSH_MODE_OFF(3),
        IG_SERVER_NOTIFICATION_FB_PROTECTION_REMOVED(121),
        MOMMY_TIME_TURN_ON(123),
        /**
         * The declaration order differs from the numeric order (123 comes before 122), so
         * ordinal() does not follow the values; use getValue or fromInteger.
         */
        MOMMY_TIME_TURN_OFF(122);

        private final int value;

        private IG_ServerNotificationsEnum(int value) {
            this.value = value;
        }

        /**
         * 0, 1 and every other unlisted value fall to the default and give
         * IG_SERVER_NOTIFICATION_NA.
         */
        public static IG_ServerNotificationsEnum fromInteger(int value) {
            switch(value) {
                case 2:
                    return IG_SERVER_NOTIFICATION_SET_PUSH_MODE_ON;
                case 3:
                    return IG_SERVER_NOTIFICATION_SET_PUSH_MODE_OFF;
                case 121:
                    return IG_SERVER_NOTIFICATION_FB_PROTECTION_REMOVED;
                case 122:
                    return MOMMY_TIME_TURN_OFF;
                case 123:
                    return MOMMY_TIME_TURN_ON;
                default:
                    return IG_SERVER_NOTIFICATION_NA;
            }
        }
        public int getValue() {
            return value;
        }
    }

    //  ServerActionsRequests
    public enum IG_ServerActionsRequestsEnum {
        IG_SERVER_ACTION_REQUEST_NA(0),
        IG_SERVER_ACTION_REQUEST_SEND_REG_KEY(1),
        IG_SERVER_ACTION_REQUEST_SET_PUSH_MODE(2),
        IG_SERVER_ACTION_REQUEST_UPDATE_LOCATION(3),
        IG_SERVER_ACTION_REQUEST_UPDATE_APPS(4),
        IG_SERVER_ACTION_REQUEST_UPDATE_SOCIAL_DATA(5),
        IG_SERVER_ACTION_REQUEST_SEND_CRASH_DATA(6);

        private final int value;

        private IG_ServerActionsRequestsEnum(int value) {
            this.value = value;
        }

        /**
         * Only 1 to 6 are matched; 0 and any other value give IG_SERVER_ACTION_REQUEST_NA.
         */
        public static IG_ServerActionsRequestsEnum fromInteger(int value) {
            switch(value) {
                case 1:
                    return IG_SERVER_ACTION_REQUEST_SEND_REG_KEY;
                case 2:
                    return IG_SERVER_ACTION_REQUEST_SET_PUSH_MODE;
                case 3:
                    return IG_SERVER_ACTION_REQUEST_UPDATE_LOCATION;
                case 4:
                    return IG_SERVER_ACTION_REQUEST_UPDATE_APPS;
                case 5:
                    return IG_SERVER_ACTION_REQUEST_UPDATE_SOCIAL_DATA;
                case 6:
                    return IG_SERVER_ACTION_REQUEST_SEND_CRASH_DATA;
                default:
                    return IG_SERVER_ACTION_REQUEST_NA;
            }
        }


        public int getValue() {
            return value;
        }
    }

    // GEO FENCE
    public static class IG_GeoFenceSettingsData {
        /**
         * Fields are package-private and have no setters, so only code in this package can fill
         * them before toGeofence is called.
         */
        String mID;
        double mLat;
        double mLon;
        int mRadius;
        int mType;
        List<String> mDays = new ArrayList<String>();
        String mName;
        String mDaysStr;

        /**
         * Only the id, type, coordinates and radius are used; mDays, mName and mDaysStr play no
         * part in the conversion.
         */
        public Geofence toGeofence() {

            // A nonzero mType is passed through unchanged, so it must already hold valid
            // transition flags; 0 becomes ENTER|EXIT, which is 3.
            int transitionType = this.mType;
            // a type of 0 means both enter and exit transitions
            if (this.mType == 0) transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;

            // mRadius is used as the radius in meters. NEVER_EXPIRE means the fence stays
            // registered until it is removed explicitly.
            return new Geofence.Builder()
                    .setRequestId(this.mID)
                    .setTransitionTypes(transitionType)
                    .setCircularRegion(this.mLat, this.mLon, this.mRadius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
        }
    }

    public static class IG_GeoFenceStatus {
        IG_GeoFenceStatusEnum mFenceStatus;
        Long mLastLocationTimeSeenByServer;
        Long mLastSeenTime;
        Long mFenceReportTime;
        IG_GeoFenceModeEnum mFenceMode;
    }

    public static class IG_GeoFenceAlertData {
        float mAccuracy;
        String mExcludeID;
        String mID;
        IG_GeoFenceAlertTypeEnum mAlertType;
        IG_GeoFenceReqSourceEnum mReqSource;
        long mTime;
        double mLat;
        double mLon;
        String mProvider;
    }

    public enum IG_GeoFenceModeEnum {
        IG_GEO_FENCE_MODE_AUTO(0),
        IG_GEO_FENCE_MODE_MANUAL(1);

        private final int mValue;

        private IG_GeoFenceModeEnum(int value) {
            this.mValue = value;
        }

        /**
         * Any value other than 1, including an unknown one, gives IG_GEO_FENCE_MODE_AUTO.
         */
        public static IG_GeoFenceModeEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return IG_GEO_FENCE_MODE_AUTO;
                case 1:
                    return IG_GEO_FENCE_MODE_MANUAL;
                default:
                    return IG_GEO_FENCE_MODE_AUTO;
            }
        }

        public int getmValue() {
            return mValue;
        }
    }

    public enum IG_GeoFenceAlertTypeEnum {
        IG_GEO_FENCE_ALERT_TYPE_BOTH(0),
        IG_GEO_FENCE_ALERT_TYPE_IN(1),
        IG_GEO_FENCE_ALERT_TYPE_OUT(2),
        IG_GEO_FENCE_ALERT_TYPE_NA(3);

        private final int mValue;

        private IG_GeoFenceAlertTypeEnum(int value) {
            this.mValue = value;
        }

        /**
         * 3 and every unknown value both give IG_GEO_FENCE_ALERT_TYPE_NA.
         */
        public static IG_GeoFenceAlertTypeEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return IG_GEO_FENCE_ALERT_TYPE_BOTH;
                case 1:
                    return IG_GEO_FENCE_ALERT_TYPE_IN;
                case 2:
                    return IG_GEO_FENCE_ALERT_TYPE_OUT;
                case 3:
                    return IG_GEO_FENCE_ALERT_TYPE_NA;
                default:
                    return IG_GEO_FENCE_ALERT_TYPE_NA;
            }
        }

        public int getmValue() {
            return mValue;
        }
    }

    public enum IG_GeoFenceReqSourceEnum {
        IG_GEO_FENCE_REQ_SOURCE_SP(0),
        IG_GEO_FENCE_REQ_SOURCE_LOCATION(1),
        /**
         * The NA value is 300, not the next number in sequence, so it stays clear of the small
         * real codes.
         */
        IG_GEO_FENCE_REQ_SOURCE_NA(300);

        private final int mValue;

        private IG_GeoFenceReqSourceEnum(int value) {
            this.mValue = value;
        }

        /**
         * Any value other than 0 or 1 gives IG_GEO_FENCE_REQ_SOURCE_NA; for example 2 does.
         */
        public static IG_GeoFenceReqSourceEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return IG_GEO_FENCE_REQ_SOURCE_SP;
                case 1:
                    return IG_GEO_FENCE_REQ_SOURCE_LOCATION;
                default:
                    return IG_GEO_FENCE_REQ_SOURCE_NA;
            }
        }

        public int getmValue() {
            return mValue;
        }
    }

    public enum IG_GeoFenceStatusEnum {
        IG_GEO_FENCE_STATUS_INIT(0),
        IG_GEO_FENCE_STATUS_IN(1),
        IG_GEO_FENCE_STATUS_OUT(2),
        IG_GEO_FENCE_STATUS_MANUAL(3),
        IG_GEO_FENCE_STATUS_INVALID(4),
        IG_GEO_FENCE_STATUS_NA(300);

        private final int mValue;

        private IG_GeoFenceStatusEnum(int value) {
            this.mValue = value;
        }

        /**
         * Values above 4 and all negative values give IG_GEO_FENCE_STATUS_NA, whose own value is
         * 300.
         */
        public static IG_GeoFenceStatusEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return IG_GEO_FENCE_STATUS_INIT;
                case 1:
                    return IG_GEO_FENCE_STATUS_IN;
                case 2:
                    return IG_GEO_FENCE_STATUS_OUT;
                case 3:
                    return IG_GEO_FENCE_STATUS_MANUAL;
                case 4:
                    return IG_GEO_FENCE_STATUS_INVALID;
                default:
                    return IG_GEO_FENCE_STATUS_NA;
            }
        }

        public int getmValue() {
            return mValue;
        }
    }

    public enum IG_SignInStepEnum {
        IG_SIGNIN_STEP_CHECK_EMAIL(0),
        IG_SIGNIN_STEP_CHECK_PASSWORD(1),
        IG_SIGNIN_STEP_CHECK_DEVICE(2);


        private final int value;

        private IG_SignInStepEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Gender {

        /**
         * The first number is the key used by fromKey and the second is the list index. They
         * differ: for example GIRL has key 2 but index 1, and UNKNOWN shares index 0 with BOY.
         */
        NA_AKA_IT(0,2), BOY(1,0), GIRL(2,1), UNKNOWN(-1,0);

        private final int key;
        private final int stringArrayListIndex;
        Gender(int key, int stringArrayListIndex) {
            this.key = key;
            this.stringArrayListIndex = stringArrayListIndex;
        }

        /**
         * The method scans values() in declaration order and returns the first key match. -1
         * matches UNKNOWN itself, and any unmatched key, for example 5, also returns UNKNOWN.
         */
        public static Gender fromKey(int key) {
            for (Gender type:Gender.values()) {
                if (type.key() == key) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public int stringArrayListIndex() {
            return stringArrayListIndex;
        }

        public int key() {
            return key;
        }
    }
}
