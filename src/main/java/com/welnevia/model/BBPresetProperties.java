/*
 * Holds a flat set of app, device, system and user properties as public mutable fields, and
 * jsonString serializes them into one JSON object string. Callers fill the fields directly. Every
 * field starts from a default: an empty string, zero, or a fixed value such as os "Android". A
 * field that is never set is still written out with its default rather than left out.
 */
package com.welnevia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BBPresetProperties {

    /**---------------------App环境Begin-------------------------**/
    public String app_id = "";
    public String bundle_id = "";
    public String source_channel = "";// 包来源渠道
    public String channel = "";       // 子渠道
    public String os = "Android";
    public String system_language = "";
    public int screen_width = 0;
    public int screen_height = 0;

    /**--------------------设备信息--------------------------**/
    public String device_model = "";
    public String device_id = "";
    public String carrier = "";
    public String manufacture = "";
    public String cpu_name = "";
    public String device_brand = "";
    /**
     * Sizes are stored as int, so a caller converting from a long must choose a unit that keeps
     * the value inside int range.
     */
    public int total_space = 0;
    public int total_memory = 0;  //内存总大小
    public String network_type = "";

    /**------------------手机系统信息----------------------**/
    public String os_version = "";
    /**----------------------版本信息-----------------------**/
    public String app_version = "";
    public String distinct_id = ""; //用户ID(登录前后)
    public String ba_distinct_id = "";     //用户ID(登录前后)
    public String country = "";
    public String timezone = "";

    /**
     * device_level defaults to 1 and refresh_rate to 60 rather than 0, so these two values are
     * sent even when nothing assigns them.
     */
    public int device_level = 1;
    public int refresh_rate = 60;
    public String channel_device_id = "";  //官方渠道设备id
    public int app_version_code = 0;

    public String op_id = "";
    public String op_game_id = "";
    public String sdk_ver = "1.1";     // 主版本号.次版本号. 修订版本号_官方sdk_ver
    public String channel_sdk_ver = "4.0"; //官方渠道sdk_ver
    public String lib_version = "2.7.3";	 // 神策sdk版本号
    /**
     * The double type keeps fractional offsets such as 9.5, which an int would truncate to 9.
     */
    public double zone_offset = 8;    //手机设置的时区，例如：8, 9.5, -3
    public String timezone_str = "";     //手机设置的时区，例如：Asia/Shanghai
    public int is_simulator = 0;
    public int available_mem = 0;     //可用内存-运行内存

    public BBPresetProperties() {

    }



    /**
     * Builds a new JSONObject on each call and puts every field under a string-literal key that
     * matches its field name. A field added to the class needs its own put here, or it never
     * appears in the output.
     */
    public String jsonString() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("app_id", app_id);
            ret.put("bundle_id", bundle_id);
            ret.put("source_channel", source_channel);
            ret.put("channel", channel);
            ret.put("os", os);
            ret.put("system_language", system_language);
            ret.put("screen_width", screen_width);
            ret.put("screen_height", screen_height);
            ret.put("device_brand", device_brand);
            ret.put("device_model", device_model);
            ret.put("device_id", device_id);
            ret.put("carrier", carrier);
            ret.put("manufacture", manufacture);
            ret.put("cpu_name", cpu_name);
            ret.put("total_space", total_space);
            ret.put("total_memory", total_memory);
            ret.put("network_type", network_type);
            ret.put("lib_version", lib_version);
            ret.put("os_version", os_version);
            ret.put("app_version", app_version);
            ret.put("app_version_code", app_version_code);
            ret.put("distinct_id", distinct_id);
            ret.put("ba_distinct_id", ba_distinct_id);
            ret.put("refresh_rate", refresh_rate);
            ret.put("country", country);
            ret.put("timezone", timezone);
            ret.put("zone_offset", zone_offset);
            ret.put("device_level", device_level);
            ret.put("channel_device_id", channel_device_id);
            ret.put("op_id", op_id);
            ret.put("op_game_id", op_game_id);
            ret.put("sdk_ver", sdk_ver);
            ret.put("channel_sdk_ver", channel_sdk_ver);
            ret.put("timezone_str", timezone_str);
            ret.put("is_simulator", is_simulator);
            ret.put("available_mem", available_mem);
            return ret.toString();
        }catch (JSONException ex) {
            ex.printStackTrace();
        }

        return "";
    }

}
