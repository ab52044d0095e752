/*
 * Checks the SDK's device-facing helpers under Robolectric: encrypted output is reversed with the
 * SDK's own key, read by reflection; log lines appear only while logging is enabled; and device
 * values come from shadowed system services, then stay cached in "galaxy_pref" so later system
 * changes don't show. Network type is reported only once the app declares ACCESS_NETWORK_STATE.
 */
package com.netease.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import java.lang.reflect.Method;
import java.net.URLDecoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceTest extends GalaxyTestBase {

    @Test
    public void encryptIsAesWithTheSdkKeyInBase64() throws Exception {
        init();
        String encrypted = Galaxy.encrypt("secret data");
        // getSecretKey is private, so it is reached by reflection and made accessible before
        // invoke.
        Method key = Encrypt.class.getDeclaredMethod("getSecretKey");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        // The key string's bytes form the AES key, so the decrypted text must match the plaintext
        // exactly.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((String) key.invoke(null)).getBytes(), "AES"));
        assertEquals("secret data", new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8"));
    }

    @Test
    public void logLinesFollowTheSetting() throws Exception {
        Galaxy.setLogEnabled(true);
        startSession();
        assertFalse(ShadowLog.getLogsForTag("Netease Galaxy").isEmpty());
        Galaxy.setLogEnabled(false);
        // Cleared so only lines written after logging is disabled are counted.
        ShadowLog.clear();
        Galaxy.doEventImmediately("quiet");
        // Waiting for the upload makes sure the SDK's work for this call has run before the log is
        // checked; otherwise late lines could be missed.
        upload();
        assertTrue(ShadowLog.getLogsForTag("Netease Galaxy").isEmpty());
    }

    @Test
    public void deviceValuesAreReadAndCached() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("a1b2c3", Galaxy.getAndroidId(app));
        assertEquals("aa:bb:cc:dd:ee:ff", Galaxy.getMac(app));
        String deviceId = Galaxy.getDeviceId(app);
        // The device id is URL-encoded Base64 of a tab-separated string whose first two fields are
        // empty and whose third is the Android id.
        String raw = new String(Base64.decode(URLDecoder.decode(deviceId, "UTF-8"), Base64.NO_WRAP));
        assertTrue(raw, raw.startsWith("\t\ta1b2c3\t"));
        assertEquals(deviceId, Galaxy.getGalaxyTag(app));

        // Changing the system value after the first read must not change the cached id or device
        // id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        assertEquals("a1b2c3", Galaxy.getAndroidId(app));
        assertEquals(deviceId, Galaxy.getDeviceId(app));
        SharedPreferences prefs = app.getSharedPreferences("galaxy_pref", 0);
        assertEquals(deviceId, prefs.getString("galaxy_pre_key_device_id", null));
        assertEquals("aa:bb:cc:dd:ee:ff", prefs.getString("galaxy_pre_key_mac", null));

        assertEquals("without the permission", "unknown", Galaxy.getNetType(app));
        // Adding the permission to requestedPermissions is what turns "unknown" into the connected
        // network's type.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.ACCESS_NETWORK_STATE};
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", Galaxy.getNetType(app));
    }
}
