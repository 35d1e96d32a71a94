/*
 * Base for objects that page scripts call under "mb_bridge".
 */
package com.cyrevo.wifiplussdk;

/**
 * 提供给页面脚本的Java对象，JsActivity以"mb_bridge"注册；子类添加@JavascriptInterface方法
 */
public class JsBridge {

    public static final String NAME = "mb_bridge";
}
