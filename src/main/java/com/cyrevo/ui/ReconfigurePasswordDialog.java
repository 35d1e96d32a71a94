/*
 * Asks the user to re-enter a Wi-Fi password. The dialog leaves the outcome to the caller. Yes and
 * No only call ConfiWifiBtnListener, and the caller reads the text with getEdit, clears it with
 * setNull and dismisses the dialog itself. setClickListener must be called before either button is
 * tapped.
 */
package com.cyrevo.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrevo.util.KeyboardUtils;
import com.cyrevo.wifiplus.R;

public class ReconfigurePasswordDialog extends BaseDialog {
    private TextView mTitleText;
    private TextView mYesBtn;
    private TextView mNoBtn;
    private EditText mEdit;
    private ConfiWifiBtnListener btnListener;
    private EyeImage mShowPwd;
    private Context mContext;

    public ReconfigurePasswordDialog(final Context contest) {
        super(contest);
        mContext = contest;
        // Touching anywhere in the window hides the keyboard; returning false keeps the window's
        // normal touch handling.
        this.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(contest, v);
                return false;
            }
        });
        this.setCanceledOnTouchOutside(false);

        mTitleText = (TextView) this.findViewById(R.id.tv_input_title);

        mYesBtn = (TextView) this.findViewById(R.id.tv_choose_yes);

        mNoBtn = (TextView) this.findViewById(R.id.tv_choose_no);

        mEdit = (EditText) this.findViewById(R.id.et_input_edit);

        mShowPwd = (EyeImage) this.findViewById(R.id.iv_show_pwd);

        setOnClickListener();
    }

    public void setClickListener(ConfiWifiBtnListener btnListener) {
        this.btnListener = btnListener;
    }

    public void setOnClickListener() {
        mShowPwd.setEditText(mEdit);
        mYesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input shorter than eight characters only shows a toast; the listener is called
                // for eight or more, and the dialog stays open either way.
                if (mEdit.getText().length() < 8) {
                    Toast.makeText(mContext, R.string.password, Toast.LENGTH_SHORT).show();
                } else {
                    btnListener.onClickYesBtn();
                }

            }
        });

        mNoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel does not dismiss here; closing is left to the listener.
                btnListener.onClickNo();
            }
        });
    }

    @Override
    public void setWidthFullScreen() {
        // Only the width is set, to 80% of the screen, e.g. 864 px on a 1080 px wide display.
        WindowManager windowManager = ((Activity) mContext).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        //窗口宽度为屏幕的80%
        int width = (int) (dm.widthPixels * 0.8);
        //取得窗口属性
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = width;
    }

    public void setName(String title) {
        mTitleText.setText(title);
    }

    /**
     * Clears the field so a reused dialog starts empty.
     */
    public void setNull() {
        mEdit.setText("");
    }

    public String getEdit() {
        return mEdit.getText().toString();
    }

    @Override
    protected int setLayoutView() {
        return R.layout.reconfigure_pwd_dialog;
    }

    public interface ConfiWifiBtnListener {
        void onClickNo();

        void onClickYesBtn();
    }

}
