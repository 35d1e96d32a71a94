/*
 * A dialog for entering text, with a title, an input field with an eye toggle, an optional
 * read-only message, and yes/no buttons. The constructor looks up the views, wires the buttons to
 * the base dialog's mButtonSureClickListener and attaches the eye toggle to the input. Setters
 * hide or show parts of the layout and set the title, hint and text, and getEditTextConnect
 * returns what was typed.
 */
package com.cyrevo.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrevo.wifiplus.R;

public class GeneralDialog extends BaseDialog{
    private TextView mYesButton;
    private TextView mNoButton;
    private EditText mContent;
    private EyeImage mEyeImage;
    private TextView mTitle;
    private LinearLayout mHasCheckboxLinear;  
    private RelativeLayout mRelative;
    private TextView mContentDisplay;
    private View mView;
    
    public GeneralDialog(Context context) {
        super(context);
        // init runs right after super(context), so its lookups find these views only if the layout
        // named by setLayoutView is already in place. It must precede the listener wiring, which
        // uses the fields it sets.
        init();
        setOnListener();
        setOnClickListener();
    }
    
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    
    @Override
    public void setTitle(int title) {
        mTitle.setText(title);
    }
    
    private void init() {
        mYesButton = (TextView) findViewById(R.id.choose_yes);
        mNoButton = (TextView) findViewById(R.id.choose_no);
        mContent = (EditText) findViewById(R.id.input_edit);
        mEyeImage = (EyeImage) findViewById(R.id.cb_show_pwd);
        mTitle = (TextView) findViewById(R.id.input_title);
        mHasCheckboxLinear = (LinearLayout) findViewById(R.id.linear_has_cb);
        mRelative = (RelativeLayout) findViewById(R.id.relative_con_edit);
        mContentDisplay = (TextView) findViewById(R.id.tv_diaplay);
        mView = findViewById(R.id.view_divider);
    }
    
    	@Override
    	public void setWidthFullScreen(){
		// mContext must be an Activity for this cast to succeed.
		WindowManager wm =((Activity) mContext).getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Sizes the window at 80% of screen width and 40% of screen height. For example, a 1080 by
		// 1920 screen gives 864 by 768 and the 200 offset.
		int width = (int)(dm.widthPixels*0.8);
		int high = (int)(dm.heightPixels*0.4);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = high;
		// The vertical offset steps with screen height: one value above 1280 px, one from 720 to
		// 1280, and one below 720.
		if (dm.heightPixels > 1280) {
			lp.y=200;
		}else if (dm.heightPixels >= 720) {
			lp.y=165;
		}else {
			lp.y=150;
		}
	}
    
    public void setViewVisibility() {
        mHasCheckboxLinear.setVisibility(View.GONE);
    }
    
    public void setEyeVisibility() {
        mEyeImage.setVisibility(View.GONE);
    }
    
    public void setEdittextTape() {
    	// Shows the input as plain text, as the eye toggle does when revealing.
    	mContent.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    	Editable etable = mContent.getText(); //这句是为了显示后定位到最后
		Selection.setSelection(etable,etable.length());
    }
    
    public void setConEditRelVisi() {
        mRelative.setVisibility(View.GONE);
    }
    
    public void setDividerVisi() {
        mView.setVisibility(View.GONE);
    }
    
    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }
    
    public void setContentdisplayVisi() {
        mContentDisplay.setVisibility(View.VISIBLE);
    }
    
    public void setContentdisplayText(String content) {
        mContentDisplay.setText(content);
    }
    
    public void setHint(String hint) {
    	mContent.setHint(hint);
    }

    public void setHint(int hint) {
    	mContent.setHint(hint);
    }
    
    public String getEditTextConnect() {
    	return mContent.getText().toString();
    }
    
    @Override
    protected int setLayoutView() {
        return R.layout.input_pass_dialog;
    }
    
    private void setOnListener(){
    	mYesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mButtonSureClickListener must be set before either button is clicked.
				mButtonSureClickListener.okClick();
			}
		});

    	mNoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mButtonSureClickListener.cancel();
			}
		});
  		
  	}
    
    private void setOnClickListener() {
    	mEyeImage.setEditText(mContent);
    }
}
