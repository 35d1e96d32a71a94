/*
 * An ImageView that toggles the attached EditText between plain and masked text on each click,
 * swaps its icon to match and moves the cursor to the end. setEditText must be called first, since
 * it registers the click listener.
 */
package com.cyrevo.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrevo.wifiplus.R;

public class EyeImage extends ImageView implements View.OnClickListener {
	private EditText mEditText;
	
	private int[] picture = {R.drawable.show_mima,R.drawable.hide_mima};
	/**
	 * 1 means the text is masked and the next click reveals it.
	 */
	private int index = 1;
	
	public EyeImage(Context context, AttributeSet attrs) {            
        super(context, attrs);  
    }  
	
	public void setEditText(EditText mEditText) {
        this.mEditText = mEditText;
        setOnClickListener(this);
    }
	
	/**
	 * Shows the hidden-password icon and masks the text again, so the next click reveals it.
	 */
	public void setEyeImg() {
        setBackgroundResource(picture[1]);
        mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        index = 1;
    }
	
	@Override
	public void onClick(View v) {
		// index cycles 1, 2, 1. At 1 a click reveals the text and moves to 2. At 2 it resets to 0,
		// masks the text and moves to 1.
		if (index == 2) {
			index = 0;
		}
		if (index == 1) {
			setBackgroundResource(picture[0]);
			mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			setBackgroundResource(picture[1]);
			mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		Editable etable = mEditText.getText();                                    //这句是为了显示后定位到最后
		Selection.setSelection(etable, etable.length());
		index++;
	}
}
