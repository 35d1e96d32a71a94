/*
 * One script event with a type, a control and content, kept to one line by escaping. toLine and
 * fromLine are inverses, so written scripts read back unchanged.
 */
package com.cyrevo.pass;

/**
 * 密码脚本中的一个事件，文件中一行：类型、控件、内容，以Tab分隔
 * <p>类型：0 页面加载结束（控件为页面地址），1 输入，2 点击，3 触摸开始，4 触摸结束，5 等待短信</p>
 */
public class PassportEvent {

    public static final int TYPE_LOAD_END = 0;
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_CLICK = 2;
    public static final int TYPE_TOUCH_START = 3;
    public static final int TYPE_TOUCH_END = 4;
    public static final int TYPE_WAIT_SMS = 5;

    private int mType;
    private String mDom;
    private String mContent;

    public PassportEvent(int type, String dom, String content) {
        mType = type;
        mDom = dom;
        mContent = content;
    }

    /**
     * 从文件中的一行读取事件
     */
    public static PassportEvent fromLine(String line) {
        // Limit -1 keeps trailing empty fields, so an empty content reads back as "" instead of a
        // missing field.
        String[] fields = line.split("\t", -1);
        return new PassportEvent(Integer.parseInt(fields[0]), unescape(fields[1]), unescape(fields[2]));
    }

    /**
     * @return 写入文件的一行，不含换行
     */
    public String toLine() {
        return mType + "\t" + escape(mDom) + "\t" + escape(mContent);
    }

    public int getType() {
        return mType;
    }

    public String getDom() {
        return mDom;
    }

    public String getContent() {
        return mContent;
    }

    // 反斜杠、Tab和换行转义，使一个事件只占一行
    private static String escape(String s) {
        // The backslash is doubled first; otherwise the backslashes added for tab and newline
        // would be doubled again. A tab, for example, becomes the two characters \t.
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                // Any other escaped character is taken literally, so \\ gives one backslash; a
                // lone trailing backslash is kept.
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
