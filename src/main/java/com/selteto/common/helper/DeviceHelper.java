/*
 * Gathers device facts for the running app, such as network type, locale, OS version, CPU,
 * display, memory, storage, battery, SoC and channel properties, mostly from Android system
 * services, Build fields and files under /proc and /sys. The methods that take no Context reach
 * one through Common.get().getContext(), so that must be ready before they run. Raw readings are
 * turned into compact strings or whole megabytes. The CPU frequency and core count helpers share
 * the DEVICEINFO_UNKNOWN sentinel. judgeDeviceLevel combines total memory and maximum CPU
 * frequency into one of the four DEVICE_LEVEL constants.
 */
package com.selteto.common.helper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.selteto.common.Common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class DeviceHelper {

    /**
     * Sentinel -1 returned by the core-count, frequency and parsing helpers when a value cannot be
     * read; callers compare against it rather than against zero.
     */
    public static final int DEVICEINFO_UNKNOWN = -1;

    private static String TAG = "deviceHelper";
    // 鸿蒙系统
    private static final String HARMONY_OS = "harmony";


   /**
    * Returns "none", "wifi", "2G", "3G", "4G" or "5G". Wi-Fi wins over cellular whenever the Wi-Fi
    * network is connected or connecting. Any cellular type not mapped below gives "none".
    */
   public static String getNetworkState() {
        Context context = Common.get().getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "none";
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not available, stops the check here, so an idle Wi-Fi
        // radio never yields "wifi".
        if (info == null || !info.isAvailable()) {
            return "none";
        } else {
            NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null) {
                NetworkInfo.State state = wifiNetworkInfo.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return "wifi";
                }
            }
        }
        int networkType = 0;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Without READ_PHONE_STATE the cellular generation cannot be read, so a device on
            // mobile data reports "none" instead of throwing.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "none";
            }
            networkType = tm.getNetworkType();
        } catch (Exception e) {
            e.fillInStackTrace();
            return "none";
        }

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G"; // LTE
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "3G";
            default:
                return "none";
        }
    }



    //获取国家信息
    public static String getCountry() {
       return Locale.getDefault().getCountry();
    }

    //获取语言
    public static String getLanguage() {
        // The language comes from the first entry of the default LocaleList, while getCountry uses
        // Locale.getDefault, so the two parts can come from different locales.
        return  LocaleList.getDefault().get(0).getLanguage();
    }

    /**
     * Joins language and country and maps a few pairs to short codes, e.g. "zh" and "TW" give
     * "zh-TW", which gives "tw". Any other pair, such as "en-US" or "zh-SG", falls through to
     * "en".
     */
    public static String getRegionLanguage(){
        String regionLanguage = getLanguage() + "-" + getCountry();
        switch (regionLanguage){
            case "zh-CN":
                return "cn";
            case "zh-TW":
            case "zh-HK":
                return "tw";
            case "id-ID":
                return "indo";
            case "th-TH":
                return "thai";
        }
        return "en";
    }


    // android os
    public static String getAndroidVersion() {
        // Only API levels from P to TIRAMISU are mapped. Any other level, lower or higher, reaches
        // the default and yields "13". Use getOsVersion for the real release string.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.P:
                return "9"; // Android 9 Pie

            case Build.VERSION_CODES.Q:
                return "10.0";  // Android 10

            case Build.VERSION_CODES.R:
                return "11"; // Android 11

            case Build.VERSION_CODES.S:
            case Build.VERSION_CODES.S_V2:
                return "12"; //Android 12
            case Build.VERSION_CODES.TIRAMISU:
            default:
                return "13"; // Android 13
        }
    }

    // cpu
    public static String getCpuName() {
        // Returns the text after the first colon of the first line naming "Hardware" (ARM) or
        // "model name" (x86), leading space included because it is not trimmed. Returns "" if
        // neither line appears or the read fails.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String text;
            while ((text = br.readLine()) != null) {
                if (text.contains("Hardware")) {
                    return text.split(":")[1];
                } else if (text.contains("model name")) { //兼容x86
                    return text.split(":")[1];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Treats a CPU name containing "intel" or "amd" (x86 hardware) as an emulator. Checks the
     * manufacturer string for "netease" as a second sign. The check is case-insensitive because
     * both strings are lowercased.
     */
    public static Boolean isSimulator(String cpuInfo) {
        String cpuName = cpuInfo.toLowerCase();
        //通过cpu名称判断是否为x86架构
        if (cpuName.contains("intel") || cpuName.contains("amd")) {
            return true;
        }
        //通过设备信息判断是否为模拟
        if (getManufacturer().toLowerCase().contains("netease")) {
            return  true;
        }
        return false;
    }

    // display
    public static int getRefreshRate() {
        // Keeps the highest rate among all supported display modes, not the current one, e.g.
        // modes at 60, 90 and 120 Hz give 120, and 59.94 rounds to 60. It stays 0 if no mode is
        // reported.
        float maxRate = 0.0f;
        Display display = ((WindowManager)Common.get().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();
        for (Display.Mode mode : modes) {
            float rate = mode.getRefreshRate();
            if (rate >= maxRate) {
                maxRate = rate;
            }
        }
        return Math.round(maxRate);
    }

    public static Point getDisplaySize() {
        WindowManager wm = (WindowManager) Common.get().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize fills the full physical size of the display, with areas used by system bars
        // included.
        display.getRealSize(size);
        return size;
    }

    /**
     * Same measurement as getDisplaySize, formatted as width "x" height, e.g. "1080x2400".
     */
    public static String getDisplaySizeStr() {
        WindowManager wm = (WindowManager) Common.get().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size.x + "x" + size.y;
    }

    // 设备生产商：Huawei
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    // brand
    public static String getBrand() {
        return Build.BRAND;
    }

    // 手机运营者(手机卡运营）
    public static String getNetworkOperatorName() {
        Context context = Common.get().getContext();
        if (!hasSim(context)) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);


        String networkOp = tm.getSimOperator();
        if (networkOp == null) {
            return "";
        } else {
            return networkOp;
        }
    }
    /**
     * A null or empty SIM operator counts as no SIM, so the caller gets "" without reading the
     * value twice for nothing.
     */
    private static boolean hasSim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return !TextUtils.isEmpty(tm.getSimOperator());
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    /**
     * @name: 判断是否鸿蒙系统
     */
    public static boolean isHarmonyOS() {
        // Looks the class up by reflection so the code also runs where it is absent. The missing
        // class or any failed call is caught, logged, and answered with false.
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is static, so the class object passed as receiver is ignored by invoke.
            Object osBrand = buildExClass.getMethod("getOsBrand")
                    .invoke(buildExClass);
            return HARMONY_OS.equals(osBrand);
        } catch (Exception e) {
            Log.d("a", e.getMessage());
        }
        return false;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static StorageInfo queryStorage() {
        // Measures the primary shared storage volume and converts bytes to whole megabytes,
        // truncating, e.g. 137438953472 bytes total becomes 131072.
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long totalSize = fs.getTotalBytes();
        long freeSize = fs.getAvailableBytes();
        StorageInfo storage = new StorageInfo();
        storage.totalSpace = (int) (totalSize / 1024 / 1024);
        storage.availableSpace = (int) (freeSize / 1024 / 1024);
        return storage;
    }

    /**
     * Parses only the first line of /proc/meminfo, normally "MemTotal:  7812345 kB". Splitting on
     * whitespace gives ["MemTotal:", "7812345", "kB"], and 7812345 / 1024 = 7629 MB. Returns 0 if
     * the file cannot be read.
     */
    public static int getTotalMemory() {
        Context context = Common.get().getContext();
        long memSize = 0;
        try {
            FileReader reader = new FileReader("/proc/meminfo");
            BufferedReader bufReader = new BufferedReader(reader, 8192);
            String memInfo = bufReader.readLine();
            String[] splitStr = memInfo.split("\\s+");
            if (splitStr.length >= 2) {
                int memKSize = Integer.valueOf(splitStr[1]);
                Log.d("mem_info", memKSize + "");
                memSize = memKSize / 1024;
            }
            bufReader.close();
        } catch (IOException e) {
        }
        return (int) memSize;
    }

    public static int getAvailMemory() {
        ActivityManager manager = (ActivityManager) Common.get().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memInfo);
        // availMem is in bytes, so the two divisions give whole megabytes of memory still
        // available to the system.
        return (int) (memInfo.availMem / 1024 / 1024);
    }

    public static int getProcessMemory() {
        ActivityManager manager = (ActivityManager) Common.get().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        Debug.MemoryInfo[] memInfoArray = manager.getProcessMemoryInfo(new int[]{pid});
        if (memInfoArray.length > 0) {
            // getTotalPss reports kilobytes, so dividing by 1024 gives this process's proportional
            // set size in megabytes. An empty result array yields 0.
            return memInfoArray[0].getTotalPss() / 1024;
        } else {
            return 0;
        }
    }

    public static String getGLESVersion() {
        ActivityManager am = (ActivityManager) Common.get().getContext().
                getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower
        // 16. Printing it in hex exposes both, e.g. 0x30002 becomes "30002" for ES 3.2.
        return Integer.toString(info.reqGlEsVersion, 16);
    }


    /**
     * Returns the highest maximum frequency over all cores in MHz, or -1. Each core's
     * cpuinfo_max_freq file is read in kHz and the largest is kept. If none is readable, the value
     * falls back to "cpu MHz" from /proc/cpuinfo.
     */
    public static int getCPUMaxFreq() {
        int result = DEVICEINFO_UNKNOWN;
        FileInputStream is = null;
        try {
            int freqBound = DEVICEINFO_UNKNOWN;
            int core = 0;
            // getNumberOfCPUCores is called again on each loop pass. A -1 result means no core
            // files are tried and the /proc fallback is used directly.
            for (core = 0; core < getNumberOfCPUCores(); core++) {
                final String fileName =
                        "/sys/devices/system/cpu/cpu" + core +
                                "/cpufreq/cpuinfo_max_freq";

                File cpuInfoMaxFreqFile = new File(fileName);

                if (cpuInfoMaxFreqFile.exists() && cpuInfoMaxFreqFile.canRead()) {

                    byte[] buffer = new byte[128];

                    is = new FileInputStream(cpuInfoMaxFreqFile);

                    try {
                        is.read(buffer);

                        // Keeps only the leading digits of the file, so a trailing newline is
                        // dropped, e.g. "2841600\n" parses as 2841600 kHz.
                        int endIndex = 0;
                        //Trim the first number out of the byte buffer.
                        while (Character.isDigit(buffer[endIndex])
                                && endIndex < buffer.length) {
                            endIndex++;
                        }
                        String str = new String(buffer, 0, endIndex);
                        Integer freqBoundary = Integer.parseInt(str);

                        if (freqBoundary > freqBound) {
                            freqBound = freqBoundary;
                        }

                    } catch (NumberFormatException e) {
                        //Fall through and use /proc/cpuinfo.
                    } finally {
                        is.close();
                    }
                }
            }
            if (freqBound == DEVICEINFO_UNKNOWN) {
                is = new FileInputStream("/proc/cpuinfo");
                int freqBoundary;
                try {
                    freqBoundary = parseFileForValue("cpu MHz", is);
                } finally {
                    is.close();
                }
                // The fallback line is in MHz, so it is scaled to kHz to match the per-core files.
                // A failed parse gives -1 * 1000 = -1000, which is not above -1, so freqBound
                // stays unknown.
                freqBoundary = freqBoundary * 1000;//MHz -> kHz
                if (freqBoundary > freqBound) {
                    freqBound = freqBoundary;
                }
            }
            result = freqBound;//this is CPU max freq in kHz.
        } catch (IOException e) {
        }


        // Only positive kHz values are converted, so -1 passes through unchanged. 2841600 kHz
        // becomes 2841 MHz by integer division.
        if (result > 0) {
            result = result / 1000;
        }
        return result; // KHZ -> MHZ
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     *
     * @return The number of cores, or -1 if it fails to get the result
     */
    public static int getNumberOfCPUCores() {


        // Tries the "possible" range file first, then "present", and only then counts matching
        // cpuN entries in the directory. The first source that yields a value other than -1 wins.
        try {
            // Get directory containing CPU info
            int result = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
            if (result == DEVICEINFO_UNKNOWN) {
                result = getCoresFromFileInfo("/sys/devices/system/cpu/present");
            }
            if (result == DEVICEINFO_UNKNOWN) {
                //Check directory
                final File dir = new File("/sys/devices/system/cpu/");
                final File[] cpus = dir.listFiles(CPU_FILTER);
                // listFiles returns null when the directory cannot be listed. The resulting
                // NullPointerException is caught below and the method returns -1.
                result = cpus.length;
            }
            return result;

        } catch (SecurityException e) {

        } catch (NullPointerException e) {

        }
        return DEVICEINFO_UNKNOWN;
    }


    /**
     * Any axis at VERY_LOW makes the device VERY_LOW. LOW memory gives LOW with a CPU at LOW or
     * below, else MID. Both axes at MID or higher give HIGH. Other mixes, such as HIGH memory with
     * a LOW CPU, give MID. For example, 8000 MB with 2841 MHz gives HIGH.
     */
    public static int judgeDeviceLevel() {
        int memLevel = judgeMemory();
        int cpuLevel = judgeCPU();
        if (memLevel <= DEVICE_LEVEL_VERY_LOW || cpuLevel <= DEVICE_LEVEL_VERY_LOW) {
            return DEVICE_LEVEL_VERY_LOW;
        } else if (memLevel == DEVICE_LEVEL_LOW) {
            if (cpuLevel <= DEVICE_LEVEL_LOW) {
                return DEVICE_LEVEL_LOW;
            } else {
                return DEVICE_LEVEL_MID;
            }
        } else if (memLevel >= DEVICE_LEVEL_MID && cpuLevel >= DEVICE_LEVEL_MID) {
            return DEVICE_LEVEL_HIGH;
        } else {
            return DEVICE_LEVEL_MID;
        }
    }

    /**
     * Total memory in MB is bucketed: up to 3000 is VERY_LOW, up to 4000 LOW, up to 6000 MID,
     * above that HIGH. A failed read returns 0 and so lands in VERY_LOW.
     */
    private static int judgeMemory() {
        int memLevel = DEVICE_LEVEL_LOW;
        long memSize = getTotalMemory();
        if (memSize <= 3000) {
            memLevel = DEVICE_LEVEL_VERY_LOW;
        } else if (memSize <= 4000) {
            memLevel = DEVICE_LEVEL_LOW;
        } else if (memSize <= 6000) {
            memLevel = DEVICE_LEVEL_MID;
        } else {
            memLevel = DEVICE_LEVEL_HIGH;
        }
        return memLevel;
    }

    /**
     * Max frequency in MHz is bucketed: up to 1600 is VERY_LOW, up to 2000 LOW, up to 2500 MID,
     * above that HIGH. An unknown frequency (-1) lands in VERY_LOW.
     */
    private static int judgeCPU() {
        int cpuLevel = DEVICE_LEVEL_LOW;
        int cpuFreq = getCPUMaxFreq();
        if (cpuFreq <= 1600) {
            cpuLevel = DEVICE_LEVEL_VERY_LOW;
        } else if (cpuFreq <= 2000) {
            cpuLevel = DEVICE_LEVEL_LOW;
        } else if (cpuFreq <= 2500) {
            cpuLevel = DEVICE_LEVEL_MID;
        } else {
            cpuLevel = DEVICE_LEVEL_HIGH;
        }
        return cpuLevel;
    }


    /**
     * A helper class to hold the storage information
     */
    public static class StorageInfo {
        /**
         * Both sizes are whole megabytes, filled by queryStorage.
         */
        public int availableSpace;
        public int totalSpace;
    }

    // 设备等级
    public static final int DEVICE_LEVEL_VERY_LOW = 1;
    public static final int DEVICE_LEVEL_LOW = 2;
    public static final int DEVICE_LEVEL_MID = 3;
    public static final int DEVICE_LEVEL_HIGH = 4;

    // 过滤器
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by a single digit number
            final String path = pathname.getName();
            // Accepts names made of "cpu" followed only by digits, such as "cpu0" or "cpu12", and
            // rejects "cpufreq" or "cpuidle". The bare name "cpu" also passes because the digit
            // loop then runs zero times.
            if (!path.startsWith("cpu")) {
                return false;
            }
            for (int i = 3; i < path.length(); i++) {
                if (!Character.isDigit(path.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Given a path, read the core range from that file and turn it into a core count.
     * Path has to be a path, not a dir path
     *
     * @return the number of cores, or -1 if the file cannot be read or parsed
     */
    private static int getCoresFromFileInfo(String fileLocation) {
        InputStream is = null;
        int cores = DEVICEINFO_UNKNOWN;
        try {
            is = new FileInputStream(fileLocation);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read. Kernel range files such as "possible" hold a single
            // line like "0-7".
            String fileContents = buf.readLine();
            buf.close();
            cores = getCoresFromFileString(fileContents);
        } catch (IOException e) {
        } finally {
            //Close file contents
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return cores;
    }

    /**
     * Given a line of text, find the number + 1 that's in the string where the last bit of the inputted text is the core number
     * therefore: print 0-6 is inputted - - > 7
     * Line must be "0-" followed by the upper bound, i.e. 0-7
     *
     * @return the number of cores, or -1 if the line does not match
     */
    private static int getCoresFromFileString(String line) {
        // Only a single range starting at 0 is accepted. "0-7" gives 7 + 1 = 8 cores. "0", "1-3"
        // or "0-3,5" do not match and give -1.
        if (line == null || !line.matches("0-[\\d]+$")) {
            return DEVICEINFO_UNKNOWN;
        }
        return Integer.valueOf(line.substring(2)) + 1;
    }

    /**
     * Reads at most 1024 bytes in one read call and scans the start of each line, index 0 or just
     * after a newline, comparing bytes with textToMatch. On a full match it extracts the first
     * number after the key. Returns -1 if no line matches.
     */
    private static int parseFileForValue(String textToMatch, FileInputStream textToParse) {
        byte[] buffer = new byte[1024];
        try {
            int length = textToParse.read(buffer);
            for (int i = 0; i < length; i++) {
                if (buffer[i] == '\n' || i == 0) {
                    if (buffer[i] == '\n') i++;
                    for (int j = i; j < length; j++) {
                        int textIndex = j - i;
                        //text doesn't match query at some point.
                        if (buffer[j] != textToMatch.charAt(textIndex)) {
                            break;
                        }
                        //text matches query here.
                        if (textIndex == textToMatch.length() - 1) {
                            // j points at the last matched key byte, so extractValue skips
                            // separators such as tabs and ": " to the digits. "cpu MHz\t:
                            // 2000.000" gives 2000, because parsing stops at the dot.
                            return extractValue(buffer, j);
                        }
                    }
                }
            }
        } catch (IOException ex) {
        } catch (NumberFormatException e) {
        }
        return DEVICEINFO_UNKNOWN;
    }

    /**
     * Given an input line, find the first occuring int value within that string
     *
     * @return The int value found within textView after index indexOfText, or -1 if a newline comes before any digit.
     */
    private static int extractValue(byte[] textView, int indexOfText) {
        // Scans forward from indexOfText, stops at the end of the line, and parses the first run
        // of digits. A line with no digits gives -1.
        for (int i = indexOfText; i < textView.length; i++) {
            if (textView[i] == '\n') {
                break;
            }
            if (Character.isDigit(textView[i])) {
                int start = i;
                while (i < textView.length && Character.isDigit(textView[i])) {
                    i++;
                }
                // This String constructor takes 0 as the high byte and widens each byte to a char,
                // which is correct for the ASCII digits gathered here.
                String str = new String(textView, 0, start, i - start);
                return Integer.parseInt(str);
            }
        }
        return DEVICEINFO_UNKNOWN;
    }

    public static int getBatteryPower(Context context){
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky broadcast returns the last battery Intent
        // without subscribing to updates.
        Intent batteryStatus = context.registerReceiver(null, batteryFilter);
        // Returns the raw level extra, or -1 if absent. It is not divided by EXTRA_SCALE, so it is
        // a percentage only where the scale is 100.
        return   batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }


    //获取SoC信息
    public static String getCpuInfo() {
        // From Android S the SoC maker and model come straight from Build. Older releases parse
        // the "Hardware" line of /proc/cpuinfo instead. Both paths return a JSON string with
        // soc_manufacturer and soc_model keys, or "" on failure.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            try {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("soc_manufacturer", Build.SOC_MANUFACTURER);
                deviceInfo.put("soc_model", Build.SOC_MODEL);
                return deviceInfo.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        } else {
            try (FileReader fr = new FileReader("/proc/cpuinfo");
                 BufferedReader br = new BufferedReader(fr)) {
                String text;
                String hardwareInfo = "unknown";
                while ((text = br.readLine()) != null) {
                    if (text.contains("Hardware")) {
                        // Takes the text after the last colon, trimmed. "unknown" is kept when no
                        // Hardware line exists.
                        hardwareInfo = text.substring(text.lastIndexOf(":") + 1).trim();
                        break;
                    }
                }

                // 通过空格将 hardwareInfo 分为两部分
                String[] parts = hardwareInfo.split(" ");

                JSONHelper deviceInfo = new JSONHelper();

                // 根据需要存入 deviceInfo 对象
                if (parts.length > 0) {
                    deviceInfo.put("soc_manufacturer", parts[0]);
                    // The first word becomes the manufacturer and the last word the model, e.g.
                    // "Qualcomm Technologies, Inc SM8150" gives "Qualcomm" and "SM8150". A single
                    // word, such as "unknown", fills both keys.
                    deviceInfo.put("soc_model", parts[parts.length - 1]);
                } else {
                    return "";
                }

                // 将 deviceInfo 对象转换为 JSON 字符串并返回
                return deviceInfo.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
    }


    // 渠道包信息
    public static String getCpsInfoByKey(Context context, String target) {
        // Null arguments give null, while every other failure gives "". Callers must handle both.
        if (context == null || target == null) {
            return null;
        }

        // Opens the app's own installed APK as a zip to read a properties file packed under
        // META-INF.
        String apkFilePath = context.getPackageCodePath();
        String cpsInfo = "";
        try (ZipFile zipFile = new ZipFile(apkFilePath)) {

            ZipEntry zipEntry  = zipFile.getEntry("META-INF/channel_zhuzi_info.properties");

            if (zipEntry == null || zipEntry.isDirectory()) {
                return cpsInfo;
            }

            try (InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry))) {

                Properties p = new Properties();
                p.load(inputStream);
                // A key absent from the properties file is turned into "", as are a missing entry
                // and any exception during the read.
                cpsInfo = p.getProperty(target);
                if (cpsInfo == null) {
                    cpsInfo = "";
                }
            }
        } catch (Exception e) {

            cpsInfo = "";
        }
        return cpsInfo;
    }

}
