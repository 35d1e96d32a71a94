/*
 * Shows a title and a list of actions for one Wi-Fi network. Callers add one tappable row per
 * action and remove them with clearOperateItems before filling the dialog again. The title row is
 * never tracked, so clearing removes only the added rows.
 */
package com.cyrevo.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrevo.wifiplus.R;

import java.util.ArrayList;
import java.util.List;

public class WifiOperateDialog extends BaseDialog {

    private TextView mNameText;
    private List<View> mOperateItems;

    public WifiOperateDialog(Context contest) {
        super(contest);
        this.setCanceledOnTouchOutside(true);
        mNameText = (TextView) this.findViewById(R.id.wifi_name);
    }

    public void addOperateItem(String operateText, View.OnClickListener onClickListener) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        // Each row is inflated against mDialogView for its layout params, then appended, so rows
        // appear in call order below the existing content.
        View inflate = factory.inflate(R.layout.wifi_operate_item, mDialogView, false);
        TextView view = (TextView) inflate.findViewById(R.id.operate);
        view.setText(operateText);
        view.setOnClickListener(onClickListener);
        mDialogView.addView(inflate);
        // The list of added rows is created on the first add.
        if (mOperateItems == null) {
            mOperateItems = new ArrayList<>();
        }
        mOperateItems.add(inflate);
    }

    /**
     * Removes only the rows added through addOperateItem, then empties the list so the next fill
     * starts fresh.
     */
    public void clearOperateItems() {
        if (mOperateItems != null) {
            for (View op : mOperateItems) {
                mDialogView.removeView(op);
            }
            mOperateItems.clear();
        }
    }

    public void addOperateItem(int operateStingId, View.OnClickListener onClickListener) {
        addOperateItem(mContext.getString(operateStingId), onClickListener);
    }

    public void setTitle(String name, int color) {
        mNameText.setText(name);
        mNameText.setTextColor(color);
    }

    /**
     * Sets the dialog width to 80% of the screen, e.g. 864 px on a 1080 px wide display.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setWidthFullScreen() {
        WindowManager windowManager = ((Activity) mContext).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        //窗口宽度为屏幕的80%
        int width = (int) (dm.widthPixels * 0.8);
        //取得窗口属性
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = width;

    }

    @Override
    protected int setLayoutView() {
        return R.layout.wifi_operate_dialog;
    }
}
