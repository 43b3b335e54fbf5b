package com.ixlevio.tapeacall.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An image button that is tinted while held and reports press and release to one listener.
 */
public class ClickableImageButton extends ImageButton
{
	public static interface ClickableImageButtonListener
	{
		public void buttonClicked(ClickableImageButton button);
		public void buttonReleased(ClickableImageButton button);
	};
	
	private ClickableImageButtonListener listener;
	
	public ClickableImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupTint();
	}
	
	public ClickableImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupTint();
	}
	
	public ClickableImageButton(Context context)
	{
		super(context);
		setupTint();
	}

	/* Interface Methods. */
	public void setListener(ClickableImageButtonListener listener)
	{
		this.listener = listener;
	}
	
	/* Protected Methods. */
	protected void setupTint()
	{
		/* Darken the button when it gets pressed, releasing restores default. */
		this.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Only down, up and cancel are consumed. Because they are consumed here, the view's
				// own click handling never runs, so callers must use the listener. A cancelled press
				// ends as a release.
				boolean return_value = true;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// A grey overlay at alpha 150 of 255 darkens the image.
					ClickableImageButton.this.setColorFilter(Color.argb(150, 155, 155, 155));
					
					if (ClickableImageButton.this.listener != null)
						ClickableImageButton.this.listener.buttonClicked(ClickableImageButton.this);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// Alpha 0 makes the filter fully transparent, which restores the plain image.
					ClickableImageButton.this.setColorFilter(Color.argb(0, 155, 155, 155));
					
					if (ClickableImageButton.this.listener != null)
						ClickableImageButton.this.listener.buttonReleased(ClickableImageButton.this);
				}
				else
				{
					return_value = false;
				}
				
				return return_value;
			}
		});
	}
}
