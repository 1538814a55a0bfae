package com.talnolia.client.android.seller.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {
	public static final String DELIM                          = "\\.";
	/**
	 * IP校验
	 */
	public static boolean isValidIPV4(String ip) {
		if (ip == null || "".equals(ip.trim()) || ip.startsWith("0")) {
			return false;
		}
		
		// DELIM is a regex, so the dot is escaped; the limit -1 keeps trailing empty strings, so
		// "1.2.3.4." gives five segments.
		String ips[] = ip.split(DELIM, -1);
		if (ips.length != 4) {
			return false;
		}
		
		try {
			for (String ipSegment : ips) {
				// parseInt accepts a leading sign, so a segment must start with a digit.
				int i = Integer.parseInt(ipSegment);
				if (i < 0 || i > 255 || !Character.isDigit(ipSegment.charAt(0))) {
					return false;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		
		return true;
	}
	
	/**
     * 将Json对象中的键值逐个展开为单键Map并加入列表
     * @param jo json对象
     * @param rstList 结果列表
     * @throws Exception
     */
    public static void JsonObject2HashMap(JSONObject jo, List<Map<?,?>> rstList)
    		throws Exception {
        Iterator<String> keys = jo.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            if (jo.get(key) instanceof JSONObject) {
                JsonObject2HashMap((JSONObject) jo.get(key), rstList);
            } else if (jo.get(key) instanceof JSONArray) {
                JsonArray2HashMap((JSONArray) jo.get(key), rstList);
            } else {
                // JSONObject.NULL also lands here as a value.
                json2HashMap(key, jo.get(key), rstList);
            }
        }
    }
 
    /**
     * 将JSONArray中的对象和数组逐个展开到结果列表
     * @param joArr JSONArray对象
     * @param rstList 结果列表
     * @throws Exception
     */
    public static void JsonArray2HashMap(JSONArray joArr, List<Map<?,?>> rstList)
    		throws Exception {
        // Scalars directly inside an array have no key and are skipped.
        for (int i = 0; i < joArr.length(); i++) {
            if (joArr.get(i) instanceof JSONObject) {
            	JsonObject2HashMap((JSONObject) joArr.get(i), rstList);
            } else if (joArr.get(i) instanceof JSONArray) {
            	JsonArray2HashMap((JSONArray) joArr.get(i), rstList);
            }
        }
    }
	
	public static void json2HashMap(String key, Object value, List<Map<?,?>> rstList) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		rstList.add(map);
	}
}
