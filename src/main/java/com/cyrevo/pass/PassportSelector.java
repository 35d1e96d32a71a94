/*
 * Picks, across several passwords, the segment that best fits the page just loaded; onPageStart
 * must set the URL before findBest runs. A segment starts at a page-load event whose address
 * matches, ignoring query, fragment and one trailing slash, and runs to the next page-load event.
 * It is scored by how many distinct controls it uses from the known set. The winner's controls go
 * to the runner for a state check, and reported states come back through setDomDisable.
 */
package com.cyrevo.pass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 从多个密码中选出与当前页面匹配的一段：页面地址相同（不计参数），且用到的已知控件最多
 */
public class PassportSelector {

    private List<Passport> mPassports;
    private Set<String> mKnownDoms;
    private PassportRunner mRunner;
    private String mPageUrl;
    private Result mBest;

    public static class Result {
        public Passport passport;
        public MatchInfo info;

        Result(Passport passport, MatchInfo info) {
            this.passport = passport;
            this.info = info;
        }
    }

    public PassportSelector(List<Passport> passports, Set<String> knownDoms, PassportRunner runner) {
        mPassports = passports;
        mKnownDoms = knownDoms;
        mRunner = runner;
    }

    /**
     * @param url 当前加载完成的页面地址
     */
    public void onPageStart(String url) {
        mPageUrl = url;
    }

    /**
     * 每个页面加载事件开始一段，相同数量时先出现的优先；选中后重新查询该段控件的可用状态
     *
     * @return 是否找到
     */
    public boolean findBest() {
        Result best = null;
        int bestCount = 0;
        for (Passport passport : mPassports) {
            List<PassportEvent> events = passport.getEvents();
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).getType() != PassportEvent.TYPE_LOAD_END
                        || !isSamePage(events.get(i).getDom(), mPageUrl)) {
                    continue;
                }
                List<String> doms = new ArrayList<>();
                int count = 0;
                // For example, with known controls {user, pwd}, a segment using user, pwd and btn
                // scores 2 and beats a segment using only user.
                for (int j = i + 1; j < events.size() && events.get(j).getType() != PassportEvent.TYPE_LOAD_END; j++) {
                    String dom = events.get(j).getDom();
                    if (Passport.isDomEvent(events.get(j)) && !doms.contains(dom)) {
                        doms.add(dom);
                        if (mKnownDoms.contains(dom)) {
                            count++;
                        }
                    }
                }
                // The comparison is strict, so a tie keeps the earlier passport and event. A
                // segment scoring 0 is never chosen, which leaves the result null.
                if (count > bestCount) {
                    bestCount = count;
                    best = new Result(passport, new MatchInfo(i, doms));
                }
            }
        }
        mBest = best;
        if (best != null) {
            for (String dom : best.info.doms) {
                // Every control of the segment is sent for checking, known or not.
                mRunner.checkDomDisable(dom);
            }
        }
        return best != null;
    }

    public Result getBest() {
        return mBest;
    }

    /**
     * 记录控件状态到含有该控件的密码
     */
    public void setDomDisable(String dom, boolean disable) {
        for (Passport passport : mPassports) {
            if (passport.getDisableStatus().containsKey(dom)) {
                // The value is stored inverted because the map holds true for a usable control.
                passport.getDisableStatus().put(dom, !disable);
            }
        }
    }

    // 去掉参数和末尾的'/'后比较
    private static boolean isSamePage(String recorded, String current) {
        return stripQuery(recorded).equals(stripQuery(current));
    }

    private static String stripQuery(String url) {
        int end = url.length();
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q >= 0) {
            end = q;
        }
        if (h >= 0 && h < end) {
            end = h;
        }
        String s = url.substring(0, end);
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
