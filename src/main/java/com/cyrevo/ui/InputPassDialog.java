/*
 * Shows a password prompt for one Wi-Fi network and reports the result through
 * ConnectWifiBtnListener. The constructor finds the views and wires the length check, the eye
 * toggle and both buttons. checkContent then lays the dialog out from netid and type. Callers that
 * reuse the dialog should call setName, setNetid and setType before checkContent. Confirm passes
 * the title, typed text, netid and type to the listener and then dismisses the dialog.
 */
package com.cyrevo.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrevo.util.KeyboardUtils;
import com.cyrevo.util.Logger;
import com.cyrevo.wifiplus.R;

import java.util.Timer;
import java.util.TimerTask;

public class InputPassDialog extends BaseDialog {
    private TextView mTitleText;
    private TextView mYesBtn;
    private TextView mNoBtn;
    private Context context;
    private EditText mEdit;
    private String title;
    /**
     * Zero means the dialog asks for a password; any other value lets confirm go ahead with an
     * empty field.
     */
    private int netid;
    private ImageView mIfShare;
    private ConnectWifiBtnListener btnListener;
    private LinearLayout mHasCheckboxLinear;
    /**
     * Passed back unchanged on confirm; the value 1 also hides the password field in checkContent.
     */
    private int type;
    private EyeImage mShowPwd;

    public interface ConnectWifiBtnListener {
        void onClickYesBtn(String name, String edit, int netid, int type);

        void onClickRemove(String name, int netid);
    }

    public InputPassDialog(final Context contest, String title, int netid, int type, ConnectWifiBtnListener btnListener) {
        super(contest);
        this.context = contest;
        this.title = title;
        this.netid = netid;
        this.btnListener = btnListener;
        this.type = type;

        // Any touch on the window hides the soft keyboard; returning false lets the window's own
        // touch handling still run.
        this.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(contest, v);
                return false;
            }
        });
        // Taps outside do not close the prompt, so only the buttons or the back key do.
        this.setCanceledOnTouchOutside(false);
        mTitleText = (TextView) this.findViewById(R.id.input_title);
        mTitleText.setText(title);

        mYesBtn = (TextView) this.findViewById(R.id.choose_yes);

        mNoBtn = (TextView) this.findViewById(R.id.choose_no);

        mEdit = (EditText) this.findViewById(R.id.input_edit);
        mShowPwd = (EyeImage) this.findViewById(R.id.cb_show_pwd);
        mHasCheckboxLinear = (LinearLayout) this.findViewById(R.id.linear_has_cb);

        // 密码至少8位才允许确认
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so deleting below eight characters turns confirm off again:
                // "abcdefg" (7) is disabled, "abcdefgh" (8) is enabled.
                if (s.length() >= 8) {
                    mYesBtn.setEnabled(true);
                } else {
                    mYesBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setOnClickListener();
    }

    private void selectCheckBox() {
        mIfShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIfShare.isSelected()) {
                    mIfShare.setSelected(false);
                } else {
                    mIfShare.setSelected(true);
                }
            }
        });
    }

    public void setOnClickListener() {
        mShowPwd.setEditText(mEdit);
        mYesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the listener runs and before dismiss, while the
                // button's window token is still valid.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                btnListener.onClickYesBtn(title, mEdit.getText().toString(), netid, type);
                dismiss();
                // Runs after dismiss, so a password left visible is masked again before the next
                // show.
                mShowPwd.setEyeImg();
            }
        });

        mNoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                mShowPwd.setEyeImg();
            }
        });
    }

    /**
     * Resets the dialog for the current netid and type; call this after the setters and before
     * showing the dialog.
     */
    public void checkContent() {
        mEdit.setText("");
        // Masks again a password revealed before a back-key close.
        mShowPwd.setEyeImg();
        if (netid != 0) {
            mEdit.setVisibility(View.GONE);
            // This must come after clearing the text, because clearing fires the watcher with a
            // length of 0, which turns confirm off.
            mYesBtn.setEnabled(true);
            mShowPwd.setVisibility(View.GONE);
        } else {
            mEdit.setVisibility(View.VISIBLE);
            mShowPwd.setVisibility(View.VISIBLE);
            mYesBtn.setEnabled(false);
            //延时弹出软键盘
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    // Cancelling inside the one-shot task ends the Timer's thread once the task
                    // returns.
                    timer.cancel();
                }
            }, 200);
        }
        // Checked after the netid branch, so type 1 hides the field even when netid is 0.
        if (type == 1) {
            mEdit.setVisibility(View.GONE);
        }
    }

    @Override
    public void setWidthFullScreen() {
        WindowManager windowManager = ((Activity) mContext).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        //窗口宽度为屏幕的80%，高度为屏幕的40%
        int width = (int) (dm.widthPixels * 0.8);
        int high = (int) (dm.heightPixels * 0.4);
        //取得窗口属性
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = width;
        lp.height = high;
        Logger.e("fff", "dm.heightPixels = " + dm.heightPixels);
        // The vertical offset depends on screen height: 1920 gives 200, exactly 1280 gives 165,
        // and 640 gives 150.
        if (dm.heightPixels > 1280) {
            lp.y = 200;
        } else if (dm.heightPixels >= 720) {
            lp.y = 165;
        } else {
            lp.y = 150;
        }
    }

    /**
     * Also updates the stored title, because the confirm callback reports that value and not the
     * view text.
     */
    public void setName(String title) {
        this.title = title;
        mTitleText.setText(title);
    }

    public void setNetid(int netid) {
        this.netid = netid;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only the row that holds the checkbox is changed; the rest of the layout keeps its
     * visibility.
     */
    public void setViewVisibility(int visibility) {
        mHasCheckboxLinear.setVisibility(visibility);
    }

    @Override
    protected int setLayoutView() {
        return R.layout.input_pass_dialog;
    }
}
