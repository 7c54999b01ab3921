/*
 * Lays out tab indicators in a vertical column, giving each child added through addView(View) full
 * width, zero height and weight 1 so the tabs share the height equally.
 */
package jp.co.alvefen.android.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

public class SideTabWidget extends TabWidget{


	public SideTabWidget(Context context, AttributeSet attrs){
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}



	@Override
	public void addView(View child){

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);

		params.setMargins(0, 0, 0, 0);
		child.setLayoutParams(params);

		super.addView(child);
	}


}
