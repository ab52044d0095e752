/*
 * Gathers device, app, network and locale attributes for the SDK and builds them into one JSON
 * report. Identifier lookups (IMEI, MAC, Android ID and the derived device ID) first read a value
 * stored through PrefHelper and store any newly read non-empty value, so later calls keep
 * returning the first value found. App ID and channel values come from GalaxyImpl first, then from
 * manifest meta-data, then fall back to an empty string. getInfo calls nearly every getter and
 * writes the results under short JSON keys, with some values passed through Encrypt first. Many
 * getters catch exceptions, print the stack trace and return an empty string, null or 0.
 */
package com.netease.galaxy;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Tools {
    /**
     * Wall-clock milliseconds since the Unix epoch, so the value can jump if the device clock is
     * changed.
     */
    static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Lookup order is the value held by GalaxyImpl, then the manifest meta-data entry, then "", so
     * callers never receive null.
     */
    static String getAppId(Context context) {
        String appId = GalaxyImpl.getAppId();
        if(TextUtils.isEmpty(appId)){
            appId = Tools.getApplicationMetaData(context, Galaxy.META_DATA_NAME_APPID);
            if(TextUtils.isEmpty(appId)){
                appId = "";
            }
        }
        return appId;
    }

    static String getChannel(Context context) {
        String channel = GalaxyImpl.getChannel();
        if(TextUtils.isEmpty(channel)){
            channel = Tools.getApplicationMetaData(context, Galaxy.META_DATA_NAME_CHANNEL);
            if(TextUtils.isEmpty(channel)){
                channel = "";
            }
        }
        return channel;
    }

    /**
     * Falls back to getChannel when neither GalaxyImpl nor the manifest gives a preinstalled
     * channel, so with no preinstalled value set, "mid" in getInfo equals "chl".
     */
    static String getChannelPreinstalled(Context context) {
        String channel = GalaxyImpl.getChannelPreinstalled();
        if(TextUtils.isEmpty(channel)){
            channel = Tools.getApplicationMetaData(context, Galaxy.META_DATA_NAME_CHANNEL_PREINSTALLED);
            if(TextUtils.isEmpty(channel)){
                channel = getChannel(context);
            }
        }
        return channel;
    }

    /**
     * Returns "" for an empty key or a failed lookup, but a present Bundle without the key returns
     * null from getString. If the application has no meta-data Bundle, the resulting
     * NullPointerException is caught and "" is returned.
     */
    private static String getApplicationMetaData(Context context, final String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo
                    (context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null) {
                return "";
            }else{
                return applicationInfo.metaData.getString(key);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The stored value wins on every call, so the first ID computed is kept even across an OS
     * upgrade that would pick the other branch. Below M the chain ends in a default, and the M
     * branch always builds a non-empty string, so storing happens whenever the call gets that far.
     */
    static String getDevicesId(Context context){
        String deviceId = PrefHelper.getString(context, Constants.GALAXY_PRE_KEY_DEVICE_ID, "");
        if(!TextUtils.isEmpty(deviceId)){
            return deviceId;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deviceId = getDeviceIdBelowM(context);
        }else {
            deviceId = getDeviceIdUpM(context);
        }

        if(!TextUtils.isEmpty(deviceId)) {
            PrefHelper.putString(context, Constants.GALAXY_PRE_KEY_DEVICE_ID, deviceId);
        }

        return deviceId;
    }

    /**
     * Tries IMEI, then MAC, then Android ID; the Android ID step is skipped on devices isEmulator
     * flags. If all are empty the default IMEI constant is returned, so the result is never empty.
     */
    private static synchronized String getDeviceIdBelowM(Context context){
        String deviceId = getIMEI(context);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = getMac(context);
        if(!TextUtils.isEmpty(deviceId)){
            return deviceId;
        }

        // On a flagged emulator deviceId still holds the empty MAC result here, which drives the
        // default below.
        if(!isEmulator(context)) {
            deviceId = getAndroidId(context);
        }

        if(TextUtils.isEmpty(deviceId)){
            deviceId = Constants.GALAXY_DEFAULT_IMEI;
        }

        return deviceId;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static synchronized String getDeviceIdUpM(Context context){
        String uuid = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            uuid = Build.SERIAL;
            if (uuid==null){
                uuid = "";
            }
        } else {
            uuid = "";
        }

        uuid = uuid.trim();
        // Trims the serial to at most 20 characters, so a 25-character serial keeps only its first
        // 20.
        if (uuid.length()>20) {
            uuid = uuid.substring(0, 20);
        }
        String tabs = "\t\t";

        uuid = tabs + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+ "\t" + uuid;
        // NO_WRAP keeps the Base64 on one line; getBytes uses the platform default charset.
        String s = Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP);
        // URL-encoding turns Base64 characters such as '+', '/' and '=' into %2B, %2F and %3D.
        uuid = URLEncoder.encode(s);
        return uuid;
    }

    /**
     * A device counts as an emulator if its IMEI equals the default IMEI constant or its model or
     * brand matches one of three generic SDK names, compared without case.
     */
    static boolean isEmulator(Context context) {
        String imei = getIMEI(context);
        if(Constants.GALAXY_DEFAULT_IMEI.equals(imei))
            return true;

        return (Build.MODEL.equalsIgnoreCase("sdk") || Build.MODEL.equalsIgnoreCase("google_sdk")
                || Build.BRAND.equalsIgnoreCase("generic"));
    }

    /**
     * Returns null, not "", when the telephony call throws, for example without phone-state
     * permission. Callers must check with TextUtils.isEmpty, since isEmulator and getGalaxyTag
     * receive this value.
     */
    static String getIMEI(Context context) {
        try {
            String imei = PrefHelper.getString(context, Constants.GALAXY_PRE_KEY_IMEI, "");
            if(!TextUtils.isEmpty(imei)){
                return imei;
            }

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = manager.getDeviceId();

            // Only non-empty values are stored, so an empty result is looked up again on the next
            // call.
            if(!TextUtils.isEmpty(imei)){
                PrefHelper.putString(context, Constants.GALAXY_PRE_KEY_IMEI, imei);
            }

            return imei;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    static String getMac(Context context) {
        try {
            String mac = PrefHelper.getString(context, Constants.GALAXY_PRE_KEY_MAC, "");
            if(!TextUtils.isEmpty(mac)){
                return mac;
            }

            // A null WifiManager or WifiInfo throws inside the try and ends as "".
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wm.getConnectionInfo();
            mac =  wifiinfo.getMacAddress();

            if(!TextUtils.isEmpty(mac)){
                PrefHelper.putString(context, Constants.GALAXY_PRE_KEY_MAC, mac);
            }
            return mac;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    static String getAndroidId(Context context) {
        try {
            String androidId = PrefHelper.getString(context, Constants.GALAXY_PRE_KEY_ANDROIDID, "");
            if(!TextUtils.isEmpty(androidId)){
                return androidId;
            }

            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(!TextUtils.isEmpty(androidId)){
                PrefHelper.putString(context, Constants.GALAXY_PRE_KEY_ANDROIDID, androidId);
            }
            return androidId;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    static String getAppVersion(Context context) {
        return getAppVersion(context, getPackageName(context));
    }

    static String getAppVersion(Context context, final String packageName) {
        PackageInfo info = getAppInfo(context, packageName);
        if(info != null){
            return info.versionName;
        }
        return null;
    }

    static int getAppVersionCode(Context context) {
        return getAppVersionCode(context, getPackageName(context));
    }

    static int getAppVersionCode(Context context, final String packageName) {
        PackageInfo info = getAppInfo(context, packageName);
        if(info != null){
            return info.versionCode;
        }
        return 0;
    }

    static PackageInfo getAppInfo(Context context, final String packageName){
        if(TextUtils.isEmpty(packageName)){
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    static String getResolution(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels + "*" + metrics.heightPixels;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "WIFI", the mobile subtype name, or "unknown". A null NetworkInfo throws inside the
     * try, so it ends as "unknown".
     */
    static String getNetType(Context context){
        String netType = "unknown";
        try {
            PackageManager pm = context.getPackageManager();

            // Without ACCESS_NETWORK_STATE the method returns "unknown" at once instead of letting
            // the ConnectivityManager calls fail.
            if (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return netType;
            }else{
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectivityManager == null){
                    return netType;
                }else{
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile data
                    // reports "WIFI".
                    if(wifiInfo.getState() == NetworkInfo.State.CONNECTED){
                        return "WIFI";
                    }else{
                        NetworkInfo gprsInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if(gprsInfo.getState() != NetworkInfo.State.CONNECTED){
                            return netType;
                        }else{
                            // The subtype name comes from the system, for example "LTE", and is
                            // the only path that returns something other than "WIFI" or "unknown".
                            netType = gprsInfo.getSubtypeName();
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return netType;
    }

    static String getOperatorName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return "";
            } else {
                return manager.getSimOperatorName();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike the other getters, a failure here is swallowed without a stack trace, and null or
     * empty results become "".
     */
    static String getIMSI(Context context) {
        try{
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneIMSI = manager.getSubscriberId();
            if(TextUtils.isEmpty(phoneIMSI)){
                return "";
            }
            return phoneIMSI;
        }catch(Exception e){
        }
        return "";
    }

    static String getDefaultLanguage() {
        try{
            return Locale.getDefault().getLanguage();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    static String getDefaultCountry() {
        try{
            return Locale.getDefault().getCountry();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    static String getDefaultTimeZone() {
        try{
            // Uses the long display name of the default zone in the default locale, not its ID.
            return TimeZone.getDefault().getDisplayName();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    static String getProg(Context context){
        return PrefHelper.getString(context, Constants.GALAXY_PRE_KEY_PROG,"");
    }

    /**
     * Does nothing when Galaxy has no context, so a value set before one is available is not
     * stored.
     */
    static void setProg(String prog){
        if(Galaxy.getContext() != null) {
            PrefHelper.putString(Galaxy.getContext(), Constants.GALAXY_PRE_KEY_PROG, prog);
        }
    }

    /**
     * Every identifier getter runs here, so a first call also stores IMEI, MAC, Android ID and
     * device ID through PrefHelper. sessionId and the device ID go through encryptData, whose
     * empty input passes through unchanged.
     */
    static JSONObject getInfo(Context context, String sessionId) {
        String devicesId = Tools.getDevicesId(context);
        String imei = Tools.getIMEI(context);
        String mac = Tools.getMac(context);
        String androidId = Tools.getAndroidId(context);
        // String concatenation turns a null IMEI into the text "null" before encryption, so an
        // IMEI read failure still changes this value.
        String ima = encryptData(imei + mac + androidId);
        String os = "a";    //系统，固定值“a”代表Andriod
        String o = Build.VERSION.RELEASE;
        int osvi = Build.VERSION.SDK_INT;
        String serial = Build.SERIAL;
        String m = Build.MODEL;      //机器型号
        String br = Build.BRAND;     //品牌
        String mf = Build.MANUFACTURER;
        String dis = Build.DISPLAY;
        String c = Build.CPU_ABI;
        String r = Tools.getResolution(context);    //分辨率

        String nt = Tools.getNetType(context);    //网络方式
        String op = Tools.getOperatorName(context);   //运营商名字
        Tools.getIMSI(context);   //运营商标识

        String cn = Tools.getDefaultCountry();
        String l = Tools.getDefaultLanguage();
        String tz = Tools.getDefaultTimeZone();

        String id = Tools.getAppId(context);   //服务分配的appId
        String pk = Tools.getPackageName(context);    //包名
        String v = Tools.getAppVersion(context);     //应用版本
        int bd = Tools.getAppVersionCode(context);   //应用build
        String chl = Tools.getChannel(context);   //渠道号
        String preinstalled = Tools.getChannelPreinstalled(context);
        String sv = Galaxy.SDK_VERSION;   //SDK版本
        String prog = getProg(context);
        String act = Tools.encryptData(devicesId);    // 加密后的devicesid
        String sk = Tools.encryptData(sessionId);

        JSONObject jo = new JSONObject();
        JsonUtil.putJsonValue(jo, devicesId, "u");
        JsonUtil.putJsonValue(jo, imei, "imei");
        JsonUtil.putJsonValue(jo, mac, "mac");
        JsonUtil.putJsonValue(jo, androidId, "aid");
        JsonUtil.putJsonValue(jo, ima, "dec");
        // The fixed "a" goes under key "os" and the release string under key "o".
        JsonUtil.putJsonValue(jo, os, "os");
        JsonUtil.putJsonValue(jo, o, "o");
        JsonUtil.putJsonValue(jo, osvi, "osvi");
        JsonUtil.putJsonValue(jo, serial, "serial");
        JsonUtil.putJsonValue(jo, m, "m");
        JsonUtil.putJsonValue(jo, br, "br");
        JsonUtil.putJsonValue(jo, mf, "manu");
        JsonUtil.putJsonValue(jo, dis, "dis");
        JsonUtil.putJsonValue(jo, c, "c");
        JsonUtil.putJsonValue(jo, r, "r");

        JsonUtil.putJsonValue(jo, nt, "nt");
        JsonUtil.putJsonValue(jo, op, "op");
        JsonUtil.putJsonValue(jo, cn, "cn");
        JsonUtil.putJsonValue(jo, l, "l");
        JsonUtil.putJsonValue(jo, tz, "tz");

        JsonUtil.putJsonValue(jo, id, "id");
        JsonUtil.putJsonValue(jo, pk, "pk");
        JsonUtil.putJsonValue(jo, v, "v");
        JsonUtil.putJsonValue(jo, bd, "bd");
        JsonUtil.putJsonValue(jo, chl, "chl");
        JsonUtil.putJsonValue(jo, preinstalled, "mid");

        JsonUtil.putJsonValue(jo, sv, "sv");
        JsonUtil.putJsonValue(jo, act, "act");
        JsonUtil.putJsonValue(jo, sk, "sk");

        // "ux" holds the MAC below M and Build.SERIAL from M on, and "usa" records which one was
        // used ("1" or "2"), so a reader can tell the two apart.
        JsonUtil.putJsonValue(jo, osvi < Build.VERSION_CODES.M ? mac : serial, "ux"); //设备号
        JsonUtil.putJsonValue(jo, osvi < Build.VERSION_CODES.M ? "1" : "2", "usa"); //设备号采集方式
        // prog must be stored as JSON array text; malformed text is logged and the "prog" key is
        // left out rather than failing the report.
        if(!TextUtils.isEmpty(prog)){
            try {
                JsonUtil.putJsonValue(jo, new JSONArray(prog), "prog");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    /**
     * From M on this is just the device ID. Below M it is "" only when both IMEI and MAC are
     * blank; otherwise it is imei + "#" + mac with all whitespace removed. Example: IMEI "" and
     * MAC "aa:bb" give "#aa:bb".
     */
    static String getGalaxyTag(Context context) {
        String tag = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tag = getDevicesId(context);
        }else{
            String imei = getIMEI(context);
            String mac = getMac(context);
            if(TextUtils.isEmpty(imei) || TextUtils.isEmpty(imei.trim())) {
                if(TextUtils.isEmpty(mac) || TextUtils.isEmpty(mac.trim()))
                    return tag;
            }
            tag = imei + "#" + mac;
            tag = tag.replaceAll("\\s", "");
        }
        return tag;
    }

    /**
     * GalaxyImpl fills the map; an empty map yields null instead of an empty JSONObject, so
     * callers must handle null.
     */
    static JSONObject getUserInfo() {
        Map<String, Object> dataMap = new HashMap<>();
        GalaxyImpl.getUserInfo(dataMap);
        if(!dataMap.isEmpty()){
            return new JSONObject(dataMap);
        }

        return null;
    }

    /**
     * Null or empty input comes back as it is, so callers may still get null; an exception from
     * Encrypt yields "".
     */
    static String encryptData(String data){
        if(TextUtils.isEmpty(data)){
            return data;
        }
        try {
            return Encrypt.encrypt(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
