/*
 * Verifies the user's phone number before entering the main screen. Creation reads the IMEI, IMSI
 * and a device phone number through HttpInfoUtils and pre-fills the field with that number. The
 * check button shows a connecting dialog and sends the number, IMSI, IMEI and a hashed token to a
 * query endpoint. Code 0 stores the phone and IMSI, sets is_need_HLR to false and opens
 * MainActivity. Code 204 and unlisted codes fall back to requesting an SMS code, whose success
 * opens AuthCodeActivity. Each request's onFinish dismisses the dialog, and leaving the screen
 * takes two back presses within two seconds.
 */
package com.cyrevo.wifiplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrevo.common.CommonDefine;
import com.cyrevo.info.UserInfo;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.HttpClient;
import com.cyrevo.util.HttpInfoUtils;
import com.cyrevo.util.KeyboardUtils;
import com.cyrevo.util.Logger;
import com.cyrevo.util.SharedPreferencesUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class IMSICheckActivity extends AppCompatActivity {
    private EditText mEdtPhoneNum;
    private String mPhoneNum;
    private String mIMSI;
    private String mIMEI;
    private LinearLayout mLinearLayout;
    private SharedPreferencesUtils mPref;
    private AlertDialog mConnectingDialog;
    /**
     * Assigned in onCreate to the most recently created instance.
     */
    public static IMSICheckActivity mActivity;

    /**
     * True for two seconds after a first back press; exitBy2Click reads it to decide whether to
     * finish.
     */
    private boolean mIsExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imsicheck);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("验证手机");
        setSupportActionBar(toolbar);
        mActivity = this;
        initData();
        initView();
    }

    private void initData() {
        mIMEI = HttpInfoUtils.getImei(IMSICheckActivity.this);
        mIMSI = HttpInfoUtils.getImsi(IMSICheckActivity.this);
        mPhoneNum = HttpInfoUtils.getPhoneFromManager(IMSICheckActivity.this);
        // Wrapper over the "config" preferences, used to store the IMSI after a successful check.
        mPref = new SharedPreferencesUtils(IMSICheckActivity.this, "config");
    }

    private void initView() {
        mEdtPhoneNum = (EditText) findViewById(R.id.edt_phone);
        mLinearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        mLinearLayout.setOnClickListener(shutkeyBoard);
        findViewById(R.id.btn_go_check).setOnClickListener(checkPhone);
        // 设置电话号码
        if (!(mPhoneNum == null || mPhoneNum.isEmpty())) {
            // Only a non-null, non-empty number from the device is pre-filled; otherwise the user
            // types it.
            mEdtPhoneNum.setText(mPhoneNum);
        }
    }

    private View.OnClickListener checkPhone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog must exist before checkPhone runs, because both the invalid-input branch
            // and the request callbacks dismiss mConnectingDialog.
            connectingDialog();
            checkPhone();
        }
    };

    private View.OnClickListener shutkeyBoard = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideKeyboard(IMSICheckActivity.this, getCurrentFocus());
        }
    };

    /**
     * IMSI接口获取返回校验值
     **/
    private void checkPhone() {
        final String phone = mEdtPhoneNum.getText().toString().trim();
        // 判断手机号是否正确
        if (!CommonUtil.checkPhone(phone)) {
            toastGo("请输入正确的手机号~");
            // No request follows an invalid number, so the dialog is closed here instead of in
            // onFinish.
            mConnectingDialog.dismiss();

        } else {

            // 生成校验值
            String phoneWith86 = phone.replaceFirst("1", "861");
            // Only the first "1" becomes "861", so 12345678901 becomes 8612345678901. The token is
            // that string joined with the IMSI and IMEI, then passed through stringToMD5 three
            // times, each pass hashing the previous result.
            String token = phoneWith86 + mIMSI + mIMEI;
            // 三次MD5
            for (int i = 0; i < 3; i++) {
                token = CommonUtil.stringToMD5(token);
            }
            RequestParams params = new RequestParams();
            params.put("phone", phoneWith86);
            params.put("imsi", mIMSI);
            params.put("imei", mIMEI);
            params.put("token", token);
            Logger.i("phone=" + phoneWith86 + "&imsi=" + mIMSI + "&imei=" + mIMEI + "&token=" + token);
            printURLLog("getAuCodeServer", "http://api.service.example:3000/query", params);
            HttpClient.getAsync("http://api.service.example:3000/query", params, new TextHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish runs after both onSuccess and onFailure, so the dialog closes on
                    // either outcome.
                    mConnectingDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    toastGo("网络连接错误-.-看看是不是没联网?");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Logger.i("IMSI接口的返回值是:" + responseString);
                    // The response body is read as an integer code. Code 0 stores the phone
                    // through UserInfo and the IMSI under "IMSI", then opens MainActivity.
                    // finish() does not return from the method, so the is_need_HLR write below
                    // still runs. That write makes GuideActivity go straight to MainActivity next
                    // time.
                    switch (Integer.parseInt(responseString)) {
                        case 0:
                            // 跳转到下一个页面
                            toastGo("你看这样就认证成功了呢");
                            // 存储用户IMSI
                            UserInfo.getInstance(IMSICheckActivity.this).savePhone(phone);
                            mPref.saveIn("IMSI", mIMSI);
                            Intent intent = new Intent(IMSICheckActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            finish();
                            //保存配置信息
                            SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = config.edit();
                            editor.putBoolean("is_need_HLR", false);//下次不进入此页面了
                            editor.apply();
                            break;
                        case 1:
                            toastGo("您输入的手机号不是本机,要使用本机号才可以~");
                            break;
                        case 41:
                            toastGo("号码好像并不存在呀,重新输入一下");
                            break;
                        case 201:
                            toastGo("号码格式不正确,重新填一下哈");
                            break;
                        case 203:
                            toastGo("您使用的不是国内电话号码,暂时不能使用我们的服务哦");
                            break;
                        case 204:
                            toastGo("服务器出错了,已为您跳转到短信验证页面");
                            // Codes 204 and any unlisted code both go to the SMS route; 204
                            // differs only in its toast.
                            getAuCodeServer();
                            break;
                        default:
                            // 发送验证码给用户
                            getAuCodeServer();
                            break;
                    }

                }
            });

        }
    }

    /**
     * 当IMSI接口失效，向服务器发送并获取验证码的接口
     **/
    private void getAuCodeServer() {
        RequestParams params = new RequestParams();
        // The number is read from the field again at send time, without the 86 prefix, under the
        // capitalised key "Phone".
        params.put("Phone", mEdtPhoneNum.getText().toString().trim());

        String getAuthUrl = CommonDefine.mServerBase + "MsgSend";
        printURLLog("getAuCodeServer", getAuthUrl, params);
        HttpClient.postAsync(getAuthUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                mConnectingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                toastGo("网络出现问题,请检查你的网络");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Logger.i("短信验证码接口返回值:" + responseString);
                // In this endpoint's replies, 2 means sent and 0 means failed, the reverse of what
                // 0 means for the query endpoint. On success the number travels to
                // AuthCodeActivity as the "edt_phone" extra. This activity is not finished then,
                // so back returns here.
                switch (Integer.parseInt(responseString)) {
                    case 0:
                        toastGo("验证码发送失败...");
                        break;

                    case 2:
                        toastGo("验证码发送成功!");
                        //跳转到页面
                        Intent intent = new Intent(IMSICheckActivity.this, AuthCodeActivity.class);
                        intent.putExtra("edt_phone", mEdtPhoneNum.getText().toString().trim());
                        startActivity(intent);
                        break;
                    case 5:
                        toastGo("您短信发的太多了,暂时不能验证了-.-");
                        break;
                    case 201:
                        toastGo("号码格式不正确,重新填一下哈");
                        break;
                    default:
                        toastGo("验证码发送失败了...我们会尽快解决此问题");
                        break;

                }

            }
        });

    }


    /**
     * Toast封装
     **/
    public void toastGo(String text) {
        Toast.makeText(IMSICheckActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 打印URL
     **/
    public void printURLLog(String funName, String serverURL,
                            RequestParams params) {
        // Builds a URL-encoded GET URL from the parameters for logging only; the request itself is
        // sent separately.
        String url = AsyncHttpClient.getUrlWithQueryString(true, serverURL,
                params);
        Logger.i(funName + "-URL-", url);
    }

    /**
     * 加载动画---连接中
     **/
    private void connectingDialog() {
        // A new dialog is built on every call and replaces the stored reference.
        View mConnectingDialogView = View.inflate(IMSICheckActivity.this,
                R.layout.dialog_connecting_dc, null);
        AlertDialog.Builder ab = new AlertDialog.Builder(IMSICheckActivity.this);
        ab.setView(mConnectingDialogView);
        // 设置返回键不关闭窗口（取消连接需要返回键进行点击操作）
        ab.setCancelable(false);
        // Back dismisses the dialog and returns true so default handling is skipped; the request
        // keeps running, and its onFinish dismisses the dialog again.
        ab.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // 当设置可以返回键关闭时，返回true不执行默认操作，返回false执行默认操作（关闭窗口）
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mConnectingDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        mConnectingDialog = ab.create();
        mConnectingDialog.show();
    }

    /**
     * 按返回键两次退出本页面
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so every key skips the default key-down handling, and
        // back works only through exitBy2Click.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }

    /**
     * The first press sets mIsExit, shows a toast and schedules a Timer to clear the flag after
     * 2000 ms on the timer's thread. Presses at 0 ms and 1500 ms finish the activity; presses at 0
     * ms and 2500 ms only arm the flag again.
     */
    private void exitBy2Click() {
        if (!mIsExit) {
            mIsExit = true;
            toastGo("再按一次返回键退出");
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    mIsExit = false;
                }
            }, 2000);
        } else {

            finish();
        }

    }
}
