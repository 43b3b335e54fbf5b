/*
 * Builds a settings-style row from XML by reading a title and an arrow flag from the cell_button
 * attributes and inflating its own layout. The title label is filled here, while the detail label
 * is left for callers to set through the public field.
 */
package com.ixlevio.tapeacall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevio.tapeacall.R;

public class CellButton extends RelativeLayout
{
	public TextView titleView;
	public TextView detailView;
	
	public CellButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The arrow is shown unless the flag is set to false.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.cell_button, 0, 0);
		String titleText = a.getString(R.styleable.cell_button_title_text);
		boolean showArrow = a.getBoolean(R.styleable.cell_button_show_detail_indicator, true);
		// Both values are copied into locals first because the TypedArray must not be read after
		// recycle.
		a.recycle();
		
		LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this with attachToRoot true makes the inflated views children of this layout, so
		// the findViewById calls below can find them.
		inflator.inflate(R.layout.cell_button, this, true);
		
		titleView = (TextView)findViewById(R.id.cell_label);
		titleView.setText(titleText);
		
		detailView = (TextView)findViewById(R.id.cell_detail_label);		
		
		if (!showArrow)
		{
			ImageView arrow = (ImageView)findViewById(R.id.cell_detail_arrow);
			// INVISIBLE keeps the arrow's space in the layout, so the labels stay in the same
			// place.
			arrow.setVisibility(View.INVISIBLE);
		}
	}
	
}
