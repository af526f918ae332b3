package com.miraro.newclient2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class MainSearchLayout extends LinearLayout {

	public MainSearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.xmpp, this);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
		int actualHeight = getHeight();
		
		if (actualHeight > proposedheight){
		    // Keyboard is shown
			Log.d("Full", "mess - shown");
		} else {
			Log.d("Full", "mess - hidden");
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}
}
