/*
 * Shows a read-only text field with a "..." button pinned to its right; the caller fills the text
 * and handles the button's clicks.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class ClassSelect extends RelativeLayout {
    private EditText mSelectedText;
    private Button mSelectButton;
    
    public ClassSelect(Context context) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
        
        RelativeLayout.LayoutParams bParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
        // -1 is RelativeLayout.TRUE, which pins the button to the parent's right edge.
        bParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        mSelectButton = new Button(context);
        mSelectButton.setLayoutParams(bParams);
        // Explicit ids let the two relative rules refer to each other; ids 3 and 4 only need to be
        // unique within this layout.
        mSelectButton.setId(3);
        mSelectButton.setText(". . .");
        mSelectButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        addView(mSelectButton);
        
        RelativeLayout.LayoutParams tParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
        tParams.addRule(RelativeLayout.LEFT_OF, mSelectButton.getId());
        mSelectedText = new EditText(context);
        mSelectedText.setLayoutParams(tParams);
        // The field takes no focus, clicks or key input, so only setText changes its content.
        mSelectedText.setClickable(false);
        mSelectedText.setFocusable(false);
        mSelectedText.setFocusableInTouchMode(false);
        mSelectedText.setKeyListener(null);
        mSelectedText.setId(4);
        addView(mSelectedText);
        
        // These rules are added to the button's params after addView; because the params object is
        // shared, they apply at the next layout and stretch the button to the text field's height.
        bParams.addRule(RelativeLayout.ALIGN_TOP, mSelectedText.getId());
        bParams.addRule(RelativeLayout.ALIGN_BOTTOM, mSelectedText.getId());
    }
    
    public void setButtonClickListener(OnClickListener clickListener) {
        mSelectButton.setOnClickListener(clickListener);
    }
    
    public void setText(String stringValue) {
        mSelectedText.setText(CmnUtil.convertNewLinesFromSQL(stringValue));
    }
}
