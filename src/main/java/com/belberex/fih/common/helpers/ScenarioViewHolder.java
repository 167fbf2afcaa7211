/*
 * Holds a scenario preview item: the preview ImageView and the root view, both found by name
 * through the weakly held context, which must be alive at construction. The id field starts as
 * null and is not set here.
 */
package com.belberex.fih.common.helpers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.utils.AppUtils;

import java.lang.ref.WeakReference;

public class ScenarioViewHolder extends RecyclerView.ViewHolder {

	public View all;
	public ImageView image;
	public String id;
	
	public ScenarioViewHolder(@NonNull View itemView, WeakReference<Context> context) {
		super(itemView);
		
		image = (ImageView) itemView.findViewById(AppUtils.getID("preview", context.get()));
		all = (View) itemView.findViewById(AppUtils.getID("all", context.get()));
	}
}
