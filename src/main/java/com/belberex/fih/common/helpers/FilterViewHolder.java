/*
 * Holds the views of a filter item that has four buttons and two rows, and sizes both rows from
 * AppSettings.appScale when it is built. After that, the adapter attaches one click listener to
 * all four buttons with setFilterClick and picks one or two visible rows with setRows. Each row is
 * 130 times the scale high and the padding is 20 times the scale, and setRows sizes the outer view
 * from those same figures.
 */
package com.belberex.fih.common.helpers;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.fih.common.AppSettings;
import com.belberex.utils.AppUtils;

import java.util.ArrayList;

public class FilterViewHolder extends RecyclerView.ViewHolder {

	public View all;
	public Button firstButton, secondButton, thirdButton, fourthButton;
	/**
	 * Buttons are added in the fixed order bt1 to bt4, so index 0 of this list is firstButton and
	 * index 3 is fourthButton.
	 */
	public ArrayList<Button> buttons=new ArrayList<>();
	public LinearLayout firstRow,secondRow;
	
	public FilterViewHolder(@NonNull View itemView, Context context) {
		super(itemView);
		
		// The padding is truncated to whole pixels: with appScale 1.5 it is 30, and with appScale
		// 1.33 it is 26.
		int padding = (int)(AppSettings.appScale*20);

		all = (View) itemView.findViewById(AppUtils.getID("all", context));
		firstButton = (Button) itemView.findViewById(AppUtils.getID("bt1", context));
		secondButton = (Button) itemView.findViewById(AppUtils.getID("bt2", context));
		thirdButton = (Button) itemView.findViewById(AppUtils.getID("bt3", context));
		fourthButton = (Button) itemView.findViewById(AppUtils.getID("bt4", context));
		buttons.add(firstButton);
		buttons.add(secondButton);
		buttons.add(thirdButton);
		buttons.add(fourthButton);

		firstRow = (LinearLayout) itemView.findViewById(AppUtils.getID("row1", context));
		secondRow = (LinearLayout) itemView.findViewById(AppUtils.getID("row2", context));

		AppUtils.setLayoutParams(firstRow.getLayoutParams(),FrameLayout.LayoutParams.MATCH_PARENT, 130*AppSettings.appScale,padding,padding,padding,padding);
		// The second row gets the same height and padding as the first except for the first
		// padding argument, which is -1f here.
		AppUtils.setLayoutParams(secondRow.getLayoutParams(),FrameLayout.LayoutParams.MATCH_PARENT, 130*AppSettings.appScale,-1f,padding,padding,padding);

	}

	/**
	 * One listener is shared by all four buttons, so it has to tell them apart by the View it is
	 * handed.
	 */
	public void setFilterClick(View.OnClickListener listener){
		firstButton.setOnClickListener(listener);
		secondButton.setOnClickListener(listener);
		thirdButton.setOnClickListener(listener);
		fourthButton.setOnClickListener(listener);
	}

	/**
	 * Outer height is the row heights plus one padding per gap: at appScale 1, one row gives
	 * 130+40=170 and two rows give 260+60=320. Any num other than 1, including 0, takes the
	 * two-row branch.
	 */
	public void setRows(int num){
		int padding = (int)(AppSettings.appScale*20);
		if(num==1){
			AppUtils.setLayoutParams(all.getLayoutParams(),FrameLayout.LayoutParams.MATCH_PARENT, 130*AppSettings.appScale+(padding*2),-1f,-1f,-1f,-1f);
			secondRow.setVisibility(View.GONE);
		}else {
			AppUtils.setLayoutParams(all.getLayoutParams(),FrameLayout.LayoutParams.MATCH_PARENT, 260*AppSettings.appScale+(padding*3),-1f,-1f,-1f,-1f);
			secondRow.setVisibility(View.VISIBLE);
		}
	}
}
