package com.cyrevo.wifiplussdk;

/**
 * 密码运行过程的回调，由PassportRunner调用
 */
public interface RunObserver {

    /**
     * 开始运行第一个事件
     */
    void onRunStart();

    /**
     * 开始等待验证码短信
     */
    void onWaitSms();

    /**
     * 运行出错，1表示等待控件超时
     */
    void onErr(int errCode);

    /**
     * 所有事件已运行完
     */
    void onEnd();
}
