package com.cyrevo.spider;

import android.webkit.WebResourceRequest;

/**
 * 发给PortalSpider的命令
 * <p>类型：0 页面开始加载(url)，1 加载资源(url)，2 拦截到请求(url, request)，3 页面HTML(html)，5 录制结束</p>
 */
public class SpiderCommand {

    public static final int TYPE_PAGE_START = 0;
    public static final int TYPE_RESOURCE = 1;
    public static final int TYPE_REQUEST = 2;
    public static final int TYPE_HTML = 3;
    public static final int TYPE_RECORD_END = 5;

    public int type;
    public String url;
    public WebResourceRequest request;
    public String html;

    public SpiderCommand(int type) {
        this.type = type;
    }
}
