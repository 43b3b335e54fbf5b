/*
 * Row of page dots: one ImageView per page, with the selected drawable on currentPage and the
 * plain drawable on the others. Any change to the count or the current page clears the row and
 * builds every dot again.
 */
package com.ixlevio.tapeacall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevio.tapeacall.R;

public class PageIndicator extends LinearLayout
{
	protected Drawable pageDrawable;
	protected Drawable selectedPageDrawable;
	protected int pageCount;
	/**
	 * currentPage starts at 0, so the first dot is selected, and it is not range-checked: a value
	 * of pageCount or more leaves no dot selected.
	 */
	protected int currentPage;
	
	public PageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		/* Pull out some attributes. */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.page_indicator, 0, 0);
		pageDrawable = a.getDrawable(R.styleable.page_indicator_page_drawable);
		selectedPageDrawable = a.getDrawable(R.styleable.page_indicator_selected_page_drawable);
		// This local shadows the field, which setPageCount sets. The count defaults to 0.
		int pageCount = a.getInteger(R.styleable.page_indicator_page_count, 0);
		a.recycle();
		
		/* Setup with the appropriate elements. */
		setPageCount(pageCount);
	}
	
	/* Sets the number of page buttons. */
	public void setPageCount(int count)
	{
		// Old dots are removed first, so repeated calls never pile up extra views.
		this.removeAllViews();
		
		pageCount = count;
		
		for (int p = 0; p < pageCount; p++)
		{
			ImageView pageIndicator = new ImageView(this.getContext());
			
			// With a count of 3 and currentPage 1, the dots get the plain, selected and plain
			// drawables.
			if (p == currentPage)
				pageIndicator.setImageDrawable(selectedPageDrawable);
			else
				pageIndicator.setImageDrawable(pageDrawable);
			
			this.addView(pageIndicator);
		}
	}
	
	public void setCurrentPage(int page)
	{
		currentPage = page;
		// The count is unchanged, but the rebuild moves the selected drawable to the new page.
		setPageCount(pageCount);
	}
	
}
