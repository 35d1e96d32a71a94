/*
 * Second step of phone verification: it shows the number passed in by the previous screen, sends
 * that number and the typed code to the server's MsgCheck endpoint, and reads the plain-text reply
 * as an integer. On a 0 reply it stores the phone and the current IMSI, marks verification as
 * done, opens MainActivity and closes both itself and IMSICheckActivity. Any other reply or a
 * network failure only shows a toast, so the user stays here to retry.
 */
package com.cyrevo.wifiplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrevo.common.CommonDefine;
import com.cyrevo.info.UserInfo;
import com.cyrevo.util.HttpClient;
import com.cyrevo.util.HttpInfoUtils;
import com.cyrevo.util.Logger;
import com.cyrevo.util.SharedPreferencesUtils;

import org.apache.http.Header;

/**
 * 短信验证码页面: IMSI接口认不出本机时, 由IMSICheckActivity在验证码发送成功后打开
 */
public class AuthCodeActivity extends AppCompatActivity {
    private String mPhone;
    private EditText mEdtCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_code);
        setTitle(R.string.auth_code_title);
        // The number comes from the launching intent's "edt_phone" extra; it is shown as-is and
        // later sent unchanged as the "Phone" parameter.
        mPhone = getIntent().getStringExtra("edt_phone");
        ((TextView) findViewById(R.id.tv_auth_phone)).setText(mPhone);
        mEdtCode = (EditText) findViewById(R.id.edt_auth_code);
        findViewById(R.id.btn_auth_confirm).setOnClickListener(checkCode);
    }

    /**
     * A field initialiser, so the listener exists before onCreate attaches it; the call inside
     * resolves to the checkCode() method, not to this field of the same name.
     */
    private View.OnClickListener checkCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkCode();
        }
    };

    /**
     * 向服务器校验用户输入的验证码
     **/
    private void checkCode() {
        // Trimming makes whitespace-only input count as empty, so it triggers the prompt instead
        // of a request.
        String code = mEdtCode.getText().toString().trim();
        if (code.isEmpty()) {
            toastGo("请输入短信里的验证码~");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("Phone", mPhone);
        params.put("Code", code);
        // The handler is created on the main thread, so loopj delivers its callbacks there, which
        // lets them show toasts and start activities.
        HttpClient.postAsync(CommonDefine.mServerBase + "MsgCheck", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                toastGo("网络出现问题,请检查你的网络");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Logger.i("验证码校验接口返回值:" + responseString);
                // The body must be a bare decimal integer: "0" means the code is accepted, while
                // for example "1" shows the wrong-code toast and keeps this screen open.
                if (Integer.parseInt(responseString) != 0) {
                    toastGo("验证码不对哦,再看看短信");
                    return;
                }
                toastGo("你看这样就认证成功了呢");
                // 存储用户手机号和本机IMSI
                UserInfo.getInstance(AuthCodeActivity.this).savePhone(mPhone);
                // The IMSI is saved next to the phone so that this SIM is the one recorded as
                // verified.
                new SharedPreferencesUtils(AuthCodeActivity.this, "config")
                        .saveIn("IMSI", HttpInfoUtils.getImsi(AuthCodeActivity.this));
                SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                config.edit().putBoolean("is_need_HLR", false).apply();//下次不进入验证页面了
                startActivity(new Intent(AuthCodeActivity.this, MainActivity.class));
                // This relies on IMSICheckActivity having stored itself in its static mActivity;
                // finishing it as well leaves MainActivity as the only screen from this flow.
                IMSICheckActivity.mActivity.finish();
                finish();
            }
        });
    }

    /**
     * Toast封装
     **/
    public void toastGo(String text) {
        // It is called from the HTTP callbacks as well as the click path, and both run on the main
        // thread.
        Toast.makeText(AuthCodeActivity.this, text, Toast.LENGTH_SHORT).show();
    }
}
