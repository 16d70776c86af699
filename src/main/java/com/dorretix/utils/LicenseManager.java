/*
 * Builds a device identifier string with a prefix that names its source. On API 29 and above, an
 * account name stored in the app's private preferences is used first. Otherwise the
 * TelephonyManager supplies a SIM serial or a device id. On devices with no phone radio, or on a
 * fixed list of brands and models, the Wi-Fi MAC address is the last resort. Most platform calls
 * sit in their own try block, which logs a failure and goes on with a null result. Any identifier
 * shorter than six characters counts as unusable.
 */
package com.dorretix.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class LicenseManager {

    /**
     * True for the listed brands, matched ignoring case, and for two brand and model pairs where
     * both must match. These devices take the same path as devices with no radio.
     */
    private static boolean isCustomSupportedWiFiOnlyDevice() {

        if (Build.BRAND.equalsIgnoreCase("archos"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("marvell"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("Flextronics"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("freescale"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("bn"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("generis"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("Hannspree"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("telechips") && Build.MODEL.equalsIgnoreCase("Android for Telechips TCC8900 Evaluation Board"))
            return true;

        if (Build.BRAND.equalsIgnoreCase("sprint") && Build.MODEL.equalsIgnoreCase("PG41200"))
            return true;

        return false;
    }

    /**
     * Gets a unique phone identifier. On API 29+ a stored account name is used if present,
     * otherwise the SIM serial number, the device id or, on devices without radio,
     * the wifi mac (in that order).
     * Returns null if no suitable phone identifier could be found.
     *
     * Result string contains a prefix: "dev#", "dev#M", "sim#" or "goo#".
     *
     */
    public static String getLicenseString(Context context) {

        String result = null;
        String prefix = "dev#";

        if (Build.VERSION.SDK_INT >= 29) {

            // Only the first 128 characters of the stored name are kept; for example, a
            // 200-character name gives "goo#" followed by its first 128 characters.
            String googleAccount = context.getSharedPreferences("MGC", Context.MODE_PRIVATE).getString("LicenseAccount", null);
            if (googleAccount != null) {

                googleAccount = "goo#" + googleAccount.substring(0, Math.min(googleAccount.length(), 128));
                return googleAccount;

            }

        }


        TelephonyManager telephonyManager = null;
        try {

            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        } catch (Exception e) {

            Log.e("getLicenseString1", e.getMessage());

        }

        // Without a TelephonyManager no source is tried, not even Wi-Fi.
        if (telephonyManager == null) {

            return null;

        }

        // no GSM, CDMA and WIMAX modules in device
        boolean noRadio = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

        // devices without radio may fall back to the wifi mac
        if (noRadio || isCustomSupportedWiFiOnlyDevice()) {

            try {

                result = telephonyManager.getSimSerialNumber();

            } catch (Exception e) {

                Log.e("getLicenseString2", e.getMessage());

            }

            // A serial of six or more characters is kept with the sim# prefix; a shorter one is
            // discarded, so the device id is tried next.
            if (result != null && result.length() >= 6) {

                prefix = "sim#";

            } else
                result = null;

            // fallback to getDeviceId
            if (result == null) {

                try {

                    // From API 26 on, getMeid is used instead of getDeviceId; either result keeps
                    // the dev# prefix.
                    if (Build.VERSION.SDK_INT >= 26) {

                        result = telephonyManager.getMeid();

                    } else {

                        result = telephonyManager.getDeviceId();

                    }

                } catch (Exception e) {

                    Log.e("getLicenseString3", e.getMessage());

                }

            }


            // use WIFI mac otherwise
            if (result == null || result.length() < 6) {

                // Reached when neither source gave six or more characters, including a device id
                // that was present but too short.
                WifiManager wifiManager = null;
                try {

                    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                } catch (Exception e) {

                    Log.e("getLicenseString4", e.getMessage());

                }

                if (wifiManager == null) {

                    return null;

                }

                // A disabled Wi-Fi radio ends the search with null instead of waiting.
                if (!wifiManager.isWifiEnabled()) {

                    return null;

                }

                WifiInfo wifiInfo = null;

                // up to 4 attempts
                int trial = 0;
                // trial runs from 0 to 3 before the test fails, so the connection info is read up
                // to four times with a 2000 ms sleep after each failure. The calling thread can be
                // blocked for about eight seconds.
                while (trial++ <= 3) {

                    try {

                        wifiInfo = wifiManager.getConnectionInfo();

                    } catch (Exception e) {

                        Log.e("getLicenseString5", e.getMessage());

                    }

                    if (wifiInfo != null)
                        break;

                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {

                        Log.e("getLicenseString6", e.getMessage());

                    }

                }

                if (wifiInfo == null) {

                    return null;

                }

                try {

                    result = wifiInfo.getMacAddress();

                } catch (Exception e) {

                    Log.e("getLicenseString7", e.getMessage());

                }

                if (result == null) {

                    return null;

                }

                // Colons become zeros and AC is appended: "12:34:56:78:9A:BC" turns into
                // "1203405607809A0BCAC", which is returned as "dev#M1203405607809A0BCAC".
                result = result.replace(":", "0");

                result += "AC";

                prefix = "dev#M";

            }

        }
        else {

            // With a radio, the same SIM-then-device-id order applies, but there is no Wi-Fi
            // fallback.
            try {

                result = telephonyManager.getSimSerialNumber();

            } catch (Exception e) {

                Log.e("getLicenseString8", e.getMessage());

            }

            if (result != null && result.length() >= 6) {

                prefix = "sim#";

            } else
                result = null;

            // fallback to getDeviceId
            if (result == null) {

                try {

                    if (Build.VERSION.SDK_INT >= 26) {

                        result = telephonyManager.getMeid();

                    } else {

                        result = telephonyManager.getDeviceId();

                    }

                } catch (Exception e) {

                    Log.e("getLicenseString9", e.getMessage());

                }

            }

        }

        // A device id shorter than six characters from the radio path ends as null here.
        if (result != null && result.length() >= 6) {

            return prefix + result;

        }

        return null;

    }


}
