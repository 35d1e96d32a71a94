/*
 * Settings screen that shows the app version, toggles the fast Wi-Fi notification flag, edits a
 * masked phone number, checks for updates and picks a local cache size. Flags and size live in the
 * private "config" preferences, reached through two fields that both open that file, while the
 * phone number goes through UserInfo. onCreate must run init before setNativeFileSize, since the
 * latter writes into the text view that init looks up. The phone field saves itself when it loses
 * focus, and Enter or an unhandled touch clears that focus.
 */
package com.cyrevo.wifiplus;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.cyrevo.info.UserInfo;
import com.cyrevo.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private UserInfo mUserInfo;

    private EditText mTelephoneText;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences mPreferences;
    private TextView mNativeFile;
    private PopupWindow mPopupWindow;
    /**
     * Size choices in popup row order; each is a number followed by one character, which is
     * stripped when the size is parsed.
     */
    private List<String> mFileSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        TextView versionTV = (TextView) findViewById(R.id.version);
        String versionName = CommonUtil.getVersion(this);
        versionTV.setText(getString(R.string.wifi_version) + versionName);

        mPreferences = getSharedPreferences("config", MODE_PRIVATE);

        mUserInfo = UserInfo.getInstance(this);
        init();

        onThemeChanged();

        setNativeFileSize();
        mNativeFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPw();
            }
        });

    }

    private void init() {

        mTelephoneText = (EditText) findViewById(R.id.telephone_number);
        mNativeFile = (TextView) findViewById(R.id.textView_selsct);

        ImageView back = (ImageView) findViewById(R.id.title_back);
        TextView title = (TextView) findViewById(R.id.title_text);
        TextView update = (TextView) findViewById(R.id.update);

        title.setText(R.string.setting);

        SwitchCompat aSwitch = (SwitchCompat) findViewById(R.id.switch_inform);

        mSharedPreferences = getSharedPreferences("config", MODE_PRIVATE);

        // The notification flag counts as on when it has never been saved.
        boolean checked = mSharedPreferences.getBoolean("flag_fast_wifi_notify", true);

        showPhone();

        CommonUtil.material(back, Color.parseColor("#ffffff"), 0.2F, true);

        aSwitch.setChecked(checked);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("flag_fast_wifi_notify", isChecked);
                editor.apply();

                // Turning the switch off also removes any fast-AP notification already showing.
                if (!isChecked) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(MainService.NOTIFY_ID_FAST_WIFI);
                }
            }
        });

        mTelephoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                // Gaining focus empties a masked number so the user types a full one; losing focus
                // saves the entry and masks it again only if saving succeeded.
                if (isFocus) {
                    String telText = mTelephoneText.getText().toString();
                    if (telText.contains("****")) {
                        mTelephoneText.setText("");
                    }
                } else {
                    boolean isSave = saveTelephone();
                    if (isSave) {
                        showPhone();
                    }
                }
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog(getString(R.string.check_new_edition));
                // The listener is set before forceUpdate so that the result reaches this screen;
                // statuses other than 0, 1 and 3 show nothing, but the progress dialog is
                // dismissed for every status.
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        switch (updateStatus) {
                            case 0:
                                // 有新版本
                                UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
                                break;
                            case 1:
                                // 已是最新版本
                                showToast(R.string.newest_version);
                                break;
                            case 3:
                                // 连接超时
                                showToast(R.string.connect_abnormal);
                                break;
                        }
                        dismissProgressDialog();
                    }
                });


                UmengUpdateAgent.forceUpdate(SettingActivity.this);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The slide animation is applied right after finish, for the transition out of
                // this screen.
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            }
        });
    }

    /**
     * Masks numbers longer than 10 characters by keeping the first three characters and everything
     * from index 7: "12345678901" becomes "123****8901". Empty or shorter numbers leave the field
     * as it is.
     */
    private void showPhone() {
        if (TextUtils.isEmpty(mUserInfo.getPhone()) ||
                mUserInfo.getPhone().length() <= 10) {
            return;
        }
        String hintTel = mUserInfo.getPhone().substring(0, 3) + "****" +
                mUserInfo.getPhone().substring(7, mUserInfo.getPhone().length());
        mTelephoneText.setText(hintTel);
    }

    /**
     * Returns true when nothing needs saving: the text is still masked, empty or equal to the
     * stored number. Only otherwise is UserInfo asked to save, and a refusal marks the field with
     * an error and returns false, so the focus listener does not re-mask it.
     */
    public boolean saveTelephone() {
        boolean isSave = false;

        String telText = mTelephoneText.getText().toString();
        if (telText.contains("****")) {
            isSave = true;
        } else {
            if (TextUtils.isEmpty(telText)) {
                isSave = true;
            } else {
                if (telText.equals(mUserInfo.getPhone())) {
                    isSave = true;
                } else {
                    isSave = mUserInfo.savePhone(telText);

                    if (!isSave) {
                        mTelephoneText.setError(getString(R.string.phone_err));
                    }
                }
            }
        }
        return isSave;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Enter clears the phone field's focus, which triggers the save in its focus listener; the
        // event still goes on to default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            mTelephoneText.clearFocus();
        }

        return super.dispatchKeyEvent(event);
    }

    private void showPw() {
        // The popup is 60 px narrower than the text view it drops from, and it is shown 10 px to
        // the right.
        int textViewWidth = mNativeFile.getWidth() - 2 * 30;
        View view = View.inflate(this, R.layout.activity_select_drop, null);
        ListView listView = (ListView) view.findViewById(R.id.listView_drop);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mNativeFile.setText(mFileSize.get(position));
                mPopupWindow.dismiss();

                // The label is parsed by dropping its last character, so "20M" gives 20, which
                // goes to the SDK as the local passport size and is stored as a long under
                // "cache".
                int size = Integer.valueOf(mFileSize.get(position).substring(0, mFileSize.get(position).length() - 1));
                ApplicationPlus.getInstance().getWifiPlusSdk().setLocalPassportSize(size);
                mPreferences.edit().putLong("cache", size).apply();
            }
        });
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.list_view_item, R.id.text_view_item, mFileSize));

        mPopupWindow = new PopupWindow(view, textViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);

        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(mNativeFile, 10, 0);
    }

    private void setNativeFileSize() {
        mFileSize = new ArrayList<>();
        mFileSize.add("5M");
        mFileSize.add("10M");
        mFileSize.add("20M");
        mFileSize.add("50M");

        // The size stored under "cache" is shown, "10M" when none is, and written back.
        mNativeFile.setText(mPreferences.getLong("cache", 10) + "M");

        SharedPreferences.Editor editor = mPreferences.edit();

        // Parsing strips the trailing character, so a stored 20 is shown as "20M" and parsed back
        // to 20.
        long size = Long.valueOf(mNativeFile.getText().toString().substring(0, mNativeFile.getText().toString().length() - 1));
        editor.putLong("cache", size);
        editor.apply();
    }

    /**
     * Touches that no view consumed reach here; they hide the soft keyboard and clear the phone
     * field's focus, which saves the entry.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            im.hideSoftInputFromWindow(focus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        mTelephoneText.clearFocus();

        return super.onTouchEvent(event);
    }

    /**
     * Applies the theme manager's main colour to the title bar and status bar and its font colour
     * to the section headings; onCreate calls it once after init.
     */
    @Override
    public void onThemeChanged() {

        findViewById(R.id.title).setBackgroundColor(mThemeManager.getMainColor());
        CommonUtil.setStatusBarColor(this, mThemeManager.getMainColor());
        ((TextView) findViewById(R.id.text_person)).setTextColor(mThemeManager.getMainFontColor());
        ((TextView) findViewById(R.id.text_inform)).setTextColor(mThemeManager.getMainFontColor());
        ((TextView) findViewById(R.id.text_other)).setTextColor(mThemeManager.getMainFontColor());
        ((TextView) findViewById(R.id.text_native)).setTextColor(mThemeManager.getMainFontColor());
    }
}
