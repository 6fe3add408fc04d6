/*
 * Shared helpers: UTC date formats, a hex dump of bytes and a check for an installed package.
 */
package com.beltaria.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * Charset.forName would throw here if UTF-8 were unknown, but every Java platform must support
     * it.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /** The server's time stamps: ISO 8601 in UTC, e.g. 2017-07-14T02:40:00Z. */
    public static final DateFormat ISO8601Format = utc(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
    /** Compact UTC time stamp for file names, e.g. 20170714024000. */
    public static final DateFormat datetimeFormat_UTC = utc(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US));

    private static DateFormat utc(DateFormat format) {
        // Without this the formats would use the device's time zone, and the literal 'Z' would
        // then be wrong.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Bytes as upper-case hex pairs separated by spaces, e.g. "10 4B 00". */
    public static String byte2String(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF makes negative bytes print as two digits, for example -1 as FF
            // rather than FFFFFFFF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            // Returns normally only when the package exists; the flags just add its activities to
            // the result.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
