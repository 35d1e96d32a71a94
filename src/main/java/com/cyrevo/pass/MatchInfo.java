/*
 * Marks where a chosen password segment starts and which distinct controls it uses; built by
 * PassportSelector.findBest.
 */
package com.cyrevo.pass;

import java.util.List;

/**
 * 密码与当前页面的匹配位置
 */
public class MatchInfo {

    // 页面加载事件的序号，从它的下一个事件开始运行
    public int startIndex;

    // 该页面事件用到的控件
    public List<String> doms;

    public MatchInfo(int startIndex, List<String> doms) {
        this.startIndex = startIndex;
        this.doms = doms;
    }
}
