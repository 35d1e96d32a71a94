package com.cyrevo.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog without a system title whose content is the layout named by setLayoutView(); the
 * subclasses find their views right after this constructor.
 */
public abstract class BaseDialog extends Dialog {

    protected Context mContext;
    protected ViewGroup mDialogView;
    protected ButtonSureClickListener mButtonSureClickListener;

    public BaseDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogView = (ViewGroup) LayoutInflater.from(context).inflate(setLayoutView(), null);
        setContentView(mDialogView);
    }

    /** @return the layout id of the dialog's content */
    protected abstract int setLayoutView();

    /** Makes the dialog as wide as the screen */
    public abstract void setWidthFullScreen();

    public void setSureClickListener(ButtonSureClickListener listener) {
        mButtonSureClickListener = listener;
    }

    /** The yes/no buttons of a dialog */
    public interface ButtonSureClickListener {
        void okClick();

        void cancel();
    }
}
