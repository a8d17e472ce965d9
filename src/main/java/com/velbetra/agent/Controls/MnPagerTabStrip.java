/*
 * Reads the first attribute of the MnPagerTabStrip styleable from the layout and uses it as the
 * tab indicator colour, with white when it is not set.
 */
package com.velbetra.agent.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import com.velbetra.agent.forms.R;

public class MnPagerTabStrip extends PagerTabStrip 
{

	public MnPagerTabStrip(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MnPagerTabStrip);
		setTabIndicatorColor( ta.getColor(0, Color.WHITE) );  
		ta.recycle();
	}

	
}
