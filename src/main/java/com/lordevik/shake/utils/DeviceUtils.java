/*
 * Gathers device facts for the app: hashed device identifiers, the current language code, Wi-Fi
 * and mobile connection state, storage sizes in megabytes, total RAM from /proc/meminfo, and
 * multi-touch support. Methods that query system services or app directories use the context
 * copied from Application.context in init, so that static context must be set before an instance
 * is built. Storage sizes come from StatFs block counts, either through getMemorySize with a
 * Directory selector or through fixed-path shortcut methods. The RAM query runs cat as a child
 * process and scans its output with a regular expression.
 */
package com.lordevik.shake.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.value.StaticInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;
import java.util.regex.MatchResult;

public class DeviceUtils {
    /**
     * Set once by init from Application.context; later calls that use it read this copy, not the
     * static field.
     */
    private Context ctx;

    /**
     * Selects both the directory that getMemorySize measures and whether it reports total or
     * available space.
     */
    public enum Directory {
        InternalTotal, InternalFree,
        ExternalTotal, ExternalFree,
        InternalCacheTotal, InternalCacheFree,
        ExternalCacheTotal, ExternalCacheFree
    }

    /**
     * Codes accepted by getAvailableMemorySize; any other value makes it return -1.
     */
    public static final int ExternalCacheBusy = 1;
    public static final int InternalCacheBusy = 2;

    /**
     * Builds a new instance and stores it in the shared static field, replacing any earlier one.
     */
    public static DeviceUtils alloc() {
        deviceUtils = new DeviceUtils();
        return deviceUtils;
    }

    public static DeviceUtils deviceUtils;
    public  DeviceUtils() {
        init();
    }

    /**
     * Returns the static shared instance rather than this object, so during the constructor call
     * made inside alloc it returns the previous instance, or null on the first call.
     */
    public DeviceUtils init() {
        ctx = Application.context;
        return deviceUtils;
    }


    public static void dealloc() {
        deviceUtils = null;
    }

    /**
     * Keeps only the part of the default locale's text before the first underscore, so a locale
     * printed as en_US yields en.
     */
    public String  getLocale(){
        return  java.util.Locale.getDefault().toString().split("\\_")[0];
    }

    public String getDeviceUID() {
        try {
            // Hashes the ANDROID_ID setting; string concatenation turns a null value into the text
            // null, which is still hashed.
            String deviceID = Settings.Secure.getString(this.ctx.getContentResolver(),  Settings.Secure.ANDROID_ID);
            String strDeviceID = "" + deviceID;
            byte[] idBytes = strDeviceID.getBytes("UTF-16LE");
            MessageDigest mMd5 = MessageDigest.getInstance("MD5");
            byte[] digest = mMd5.digest(idBytes);
            // Signum 1 makes the digest a non-negative 128-bit number, so both radix strings have
            // no minus sign.
            BigInteger bi = new BigInteger(1, digest);
            String strDeviceID_16 = bi.toString(16);
            strDeviceID_16 = strDeviceID_16.toLowerCase();
            String strDeviceID_8 = bi.toString(8);
            strDeviceID_8 = strDeviceID_8.toLowerCase();
            // Prepends two characters per pass until the hex text reaches 32, so a 30-digit hex
            // value becomes 32 characters and a 31-digit one becomes 33.
            while(strDeviceID_16.length() < 32) {
                strDeviceID_16 = "16" + strDeviceID_16;
            }
            // A 128-bit number can need up to 43 octal digits, so this loop only runs for small
            // digests.
            while(strDeviceID_8.length() < 32) {
                strDeviceID_8 = "8" + strDeviceID_8;
            }
            // The identifier is A followed by the padded hex text and then the padded octal text.
            return "A" + strDeviceID_16 + strDeviceID_8;
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String getNewDeviceUID() {
        try{
            TelephonyManager TelephonyMgr = (TelephonyManager)this.ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String strIMEI = TelephonyMgr.getDeviceId();
            // Builds a 15-character digit string: 35 followed by the last decimal digit of the
            // length of each of 13 Build fields; for example a MODEL of 12 characters contributes
            // 2.
            String strDeviceID = "35" +
                    Build.BOARD.length()%10+
                    Build.BRAND.length()%10+
                    Build.CPU_ABI.length()%10+
                    Build.DEVICE.length()%10+
                    Build.DISPLAY.length()%10+
                    Build.HOST.length()%10+
                    Build.ID.length()%10+
                    Build.MANUFACTURER.length()%10+
                    Build.MODEL.length()%10+
                    Build.PRODUCT.length()%10+
                    Build.TAGS.length()%10+
                    Build.TYPE.length()%10+
                    Build.USER.length()%10;
            String strAndroidID = Settings.Secure.getString(this.ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
            String strPlatform;
            // With an IMEI the SIM serial is appended too; a null serial becomes the text null
            // through concatenation.
            if (null != strIMEI)
            {
                String strUsimID = TelephonyMgr.getSimSerialNumber();
                strPlatform = strIMEI + strDeviceID + strAndroidID + strUsimID;
            }
            else
            {
                strPlatform = strDeviceID + strAndroidID;
                // Without an IMEI, a null ANDROID_ID makes the method return null instead of
                // hashing; strDeviceID is always non-null here.
                if ((null == strAndroidID) || (null == strDeviceID)) {
                    return null;
                }
            }
            // From here the hashing and padding match getDeviceUID, only the input text differs.
            byte[] idBytes = strPlatform.getBytes("UTF-16LE");

            MessageDigest mMd5 = MessageDigest.getInstance("MD5");
            byte[] digest = mMd5.digest(idBytes);
            BigInteger bi = new BigInteger(1, digest);

            String strDeviceID_16 = bi.toString(16);
            strDeviceID_16 = strDeviceID_16.toLowerCase();
            String strDeviceID_8 = bi.toString(8);
            strDeviceID_8 = strDeviceID_8.toLowerCase();

            while (strDeviceID_16.length() < 32) {
                strDeviceID_16 = "16" + strDeviceID_16;
            }

            while (strDeviceID_8.length() < 32) {
                strDeviceID_8 = "8" + strDeviceID_8;
            }

            return "A" + strDeviceID_16 + strDeviceID_8;
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * True while Wi-Fi is connected or still connecting.
     */
    public boolean isWifiConnection(){
        boolean wifiConnect =
                ((ConnectivityManager) this.ctx.getSystemService(
                        Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        return wifiConnect;
    }

    /**
     * Reports any mobile data network, whatever its generation.
     */
    public boolean is3GConnection(){
        // A device without a mobile radio has no such network info.
        NetworkInfo mobile =
                ((ConnectivityManager) this.ctx.getSystemService(
                        Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
                        ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnectedOrConnecting();
    }



    /**
     * Returns used space, total minus available, in MB for the external or internal cache
     * directory selected by how.
     */
    public int getAvailableMemorySize(int how) {
        if (ExternalCacheBusy == how) {
            // If the external cache directory is absent both calls return -1, so the difference is
            // 0.
            return getMemorySize(Directory.ExternalCacheTotal) - getMemorySize(Directory.ExternalCacheFree);
        } else if (InternalCacheBusy == how) {
            return getMemorySize(Directory.InternalCacheTotal) - getMemorySize(Directory.InternalCacheFree);
        }
        return -1;
    }

    /**  get total or free size in MB of the selected directory   **/
    public int getMemorySize(Directory sel) {
        int Size = -1;
        boolean Total = false;
        StatFs statFs = null;
        String path = null;

        // Internal cases measure Environment.getRootDirectory(), the system partition, not the
        // app's data directory.
        switch (sel) {
            case InternalTotal:
                path = Environment.getRootDirectory().getAbsolutePath();
                Total = true;
                break;
            case InternalFree:
                path = Environment.getRootDirectory().getAbsolutePath();
                Total = false;
                break;
            case ExternalTotal:
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                Total = true;
                break;
            case ExternalFree:
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                Total = false;
                break;
            case InternalCacheTotal:
                path = ctx.getCacheDir().getPath();
                Total = true;
                break;
            case InternalCacheFree:
                path = ctx.getCacheDir().getPath();
                Total = false;
                break;
            case ExternalCacheTotal:
                // Without mounted external storage there is no external cache to measure.
                if (ctx.getExternalCacheDir() == null) return Size;
                path = ctx.getExternalCacheDir().getPath();
                Total = true;
                break;
            case ExternalCacheFree:
                // getExternalCacheDir returns null when external storage is not mounted, so -1 is
                // returned.
                if (ctx.getExternalCacheDir() == null) return Size;
                path = ctx.getExternalCacheDir().getPath();
                Total = false;
                break;
            default:
                return Size;
        }

        // StatFs reports the filesystem holding the path, so the cache and its parent storage give
        // the same figures.
        statFs = new StatFs(path);
        // The long cast keeps the byte product from overflowing int before the division by 1048576
        // bytes per MB; for example 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes, which
        // truncates to 7812 MB.
        Size = Total ? (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576) : (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576);
        return Size;
    }

    /**
     * Same figure as getMemorySize(Directory.InternalTotal), computed directly.
     */
    public int InternalTotalMemory() {

        StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());

        int Total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
        return Total;

    }

    public int InternalFreeMemory() {

        StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());

        int Free = (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576);
        return Free;
    }

    public int InternalBusyMemory() {

        StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());

        int Total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
        int Free = (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576);

        // Total and free are each truncated to whole MB before subtracting, so the busy value can
        // differ from the exact used space by up to 1 MB.
        int Busy = Total - Free;
        return Busy;
    }

    /**
     * Fixed-path variants of the ExternalTotal, ExternalFree and external busy selections; unlike
     * the cache cases there is no null check on the path.
     */
    public int ExternalTotalMemory() {

        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        int Total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
        return Total;
    }

    public int ExternalFreeMemory() {

        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        int Free = (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576);
        return Free;
    }

    public int ExternalBusyMemory() {

        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        int Total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
        int Free = (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576);

        int Busy = Total - Free;
        return Busy;
    }

    /**
     * Used MB of the internal cache filesystem, with the same per-value truncation as the other
     * busy methods.
     */
    public int InternalCacheBusyMemory() {

        StatFs statFs = new StatFs(ctx.getCacheDir().getPath());

        int Total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
        int Free = (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576);

        int Busy = Total - Free;
        return Busy;
    }

    public int ExternalCacheTotalMemory() {

        // Returns -1 when the external cache directory is unavailable, matching getMemorySize.
        if (ctx.getExternalCacheDir() == null) return -1;
        StatFs statFs = new StatFs(ctx.getExternalCacheDir().getPath());

        int Total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
        return Total;
    }


    /**
     * Captures the number on the MemTotal line of /proc/meminfo; the trailing newline must be
     * present in the scanned text for a match.
     */
    private static final String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";

    /**
     * Get information about the total RAM memory of the device, which is the
     * kernel side available RAM memory
     *
     * @return The total kernel side available memory in KB
     * @exception Exception
     *                If the reading of the /proc/meminfo file is not possible
     */
    public int getMemoryTotal() throws Exception {

        // Only the first 1000 characters of cat output are searched for the pattern.
        MatchResult lMemTotalMatchResult = matchSystemFile("/proc/meminfo",
                MEMTOTAL_PATTERN, 1000);
        try {
            // The pattern has one capture group, so a returned match always has a group count
            // above zero.
            if (lMemTotalMatchResult.groupCount() > 0) {
                return Integer.parseInt(lMemTotalMatchResult.group(1));
            }
        } catch (NumberFormatException lNumberFormatException) {
            throw new Exception(lNumberFormatException);
        }

        // Reached only when the match has no groups; a missing match already throws inside
        // matchSystemFile.
        throw new Exception();
    }

    /**
     * Launch the CAT system call on a given file
     *
     * @param pSystemFile
     *                The system file to parse
     * @param pPattern
     *                The pattern to search for
     * @param pHorizon
     *                The number of characters to look for the pattern
     * @return The match result if a pattern has been found
     * @exception Exception
     *                If the file can't be read or the pattern isn't found
     */
    private static MatchResult matchSystemFile(final String pSystemFile,
                                               final String pPattern, final int pHorizon) throws Exception {

        try {
            boolean lMatchFound = true;
            // Runs cat as a separate process and reads its standard output instead of opening the
            // file directly.
            String[] lBinAndArguments = new String[] { "/system/bin/cat",
                    pSystemFile };
            ProcessBuilder lProcBuilder = new ProcessBuilder(lBinAndArguments);

            Process lProcess = lProcBuilder.start();
            InputStream lProcStandardOutput = lProcess.getInputStream();
            Scanner lResultScanner = new Scanner(lProcStandardOutput);
            // Perform the search here.
            if (lResultScanner.findWithinHorizon(pPattern, pHorizon) == null) {
                lMatchFound = false;
            }

            if (lMatchFound) {
                return lResultScanner.match();
            }

        } catch (IOException lIOException) {
            throw new Exception(lIOException);
        }
        // An exception without a message signals that the pattern was not found within the
        // horizon.
        throw new Exception();
    }


    /**
     * Stores the multi-touch result into StaticInfo.staticInfo.isMultiTouch rather than returning
     * it, so callers read that field after calling this.
     */
    public void isDeviceMultiTouch() {
            StaticInfo.staticInfo.isMultiTouch =
                    this.ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

}
