/*
 * Registers modules listed in a JSON file: each entry of its "easycom" array names a class and a
 * method, the class is created through its no-argument constructor, and that method is invoked
 * with no arguments. A null read or a missing array registers nothing.
 */
package io.dcloud.debug;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniapp.util.DHFile;
import io.dcloud.uniapp.util.ReflectionUtils;

public class ModuleRegister {
    public static void register(String easycomPath) {
        try {
            byte[] bytes = DHFile.Companion.readAll(easycomPath);
            if (bytes != null) {
                JSONObject easycom = JSON.parseObject(new String(bytes));
                JSONArray data = easycom.getJSONArray("easycom");
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject moduleInfo = data.getJSONObject(i);
                        String className = moduleInfo.getString("class");
                        String method = moduleInfo.getString("method");
                        // Any failure here, such as an unknown class or one without a usable
                        // no-argument constructor, ends the loop and is printed; entries before it
                        // stay registered.
                        Object module = Class.forName(className).newInstance();
                        ReflectionUtils.INSTANCE.invokeMethod(module, method, new Class[0], new Object[0], null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
