package com.wellebex.jsnative;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.weex.WXSDKInstance;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.wellebex.jsnative.WeexCalls.call;
import static org.junit.Assert.assertEquals;

/** Weex module globalData: values one page sets are seen and removed by another. */
@RunWith(RobolectricTestRunner.class)
public class GlobalDataModuleTest {

    @Test
    public void pagesShareValues() throws Exception {
        WeexCalls.registerAtStart();
        WXSDKInstance first = WeexCalls.openPage();
        WXSDKInstance second = WeexCalls.openPage();
        call(first, "globalData", "setItem", "fund", JSON.parseObject("{\"code\":\"000001\"}"));
        assertEquals("000001", ((JSONObject) call(second, "globalData", "getItem", "fund")).getString("code"));
        call(second, "globalData", "removeItem", "fund");
        assertEquals("none", call(first, "globalData", "getItemOrDefault", "fund", "none"));
    }
}
