/*
 * Holds the single view of a loading item, found by the id named theView through the weakly held
 * context, which must still be alive when the holder is built.
 */
package com.belberex.fih.common.helpers;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.utils.AppUtils;

import java.lang.ref.WeakReference;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

	public View all;
	
	public LoadingViewHolder(@NonNull View itemView, WeakReference<Context> context) {
		super(itemView);
		
		all = (View) itemView.findViewById(AppUtils.getID("theView", context.get()));
	}
}
