/*
 * Dialing pad built from an inflated layout: digit keys and backspace are ClickableImageButtons
 * that report to this view. A press plays a DTMF tone. A release edits the text field and
 * inputString, then calls numberChanged on the NumberPadListener. The shown text and inputString
 * are kept separately, so setDisplayString can show formatted text while inputString keeps the
 * typed digits. The continue and close buttons only forward their clicks to the listener. The tone
 * generator is released when the pad is detached.
 */
package com.ixlevio.tapeacall.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixlevio.tapeacall.AppController;
import com.ixlevio.tapeacall.R;

public class NumberPad extends RelativeLayout implements ClickableImageButton.ClickableImageButtonListener
{
	public static interface NumberPadListener
	{
		void buttonPressed();
		void numberChanged(NumberPad view);
		void closePressed();
	}
	
	private EditText textField;
	private ClickableImageButton backspace;
	private ClickableImageButton[] buttons;
	private Button continueButton;
	private ImageButton closeButton;
	protected NumberPadListener listener;
	private ProgressBar activityIndicator;
	
	private String continueButtonText;
	
	/* Display Strings. */
	protected String displayString;
	/**
	 * Key presses update inputString but never displayString, which changes only through
	 * setDisplayString.
	 */
	protected String inputString;
	
	/* Audio feedback.*/
	private ToneGenerator toneGenerator;	
	
	public NumberPad(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public NumberPad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public NumberPad(Context context)
	{
		super(context);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Child views exist only after inflation, so the lookups in initialize cannot run in the
		// constructors.
		initialize();		
	}
	
	public void initialize()
	{
		inputString = "";
		displayString = "";
		
		textField = (EditText)this.findViewById(R.id.text_field);
		textField.setCompoundDrawables(null, null, null, null);
		
		activityIndicator = (ProgressBar)findViewById(R.id.progress_spinner);
		this.activityIndicator.setVisibility(View.GONE);
		
		/* Set a listener to trap touch events. */
		textField.setOnTouchListener(new OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				/* Trap touch events so no keyboard shows up. */
				int inType = textField.getInputType();
				// With the input type briefly set to TYPE_NULL, the field handles the touch for
				// focus and cursor without opening the soft keyboard; the original type is then
				// restored.
				textField.setInputType(InputType.TYPE_NULL);
				
				textField.onTouchEvent(event);
				textField.setInputType(inType);
				// The caret is kept at the end because digits are always appended there.
				textField.setSelection(textField.getText().length());
				
				return true;
			}
		});
		
		/* Setup backspace with a click listener. */
		backspace = (ClickableImageButton)this.findViewById(R.id.keypad_backspace);
		backspace.setListener(this);
		
		/* Find the keys. */
		buttons = new ClickableImageButton[10];
		
		for (int i = 0; i < 10; i++)
		{
			// The layout must provide views tagged k0 to k9. The text after the first character of
			// the tag is the digit that buttonReleased appends.
			buttons[i] = (ClickableImageButton)this.findViewWithTag("k" + i);
			buttons[i].setListener(this);
		}
		
		continueButton = (Button)this.findViewById(R.id.continue_button);
		continueButton.setText(AppController.singleton.Translator.translate("CONTINUE"));
		// The background starts in the disabled look. setButtonEnabled changes only this
		// background and never calls setEnabled, so the button still takes clicks.
		continueButton.setBackgroundResource(R.drawable.button_background_disabled);
		
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.buttonPressed();
			}
		});
		
		closeButton = (ImageButton)this.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.closePressed();				
			}
		});
		
		/* Create the tone generator. */
		try
		{
			// The tone is played at volume 40 on the music stream. If construction throws, the
			// generator stays null and every tone call below is skipped.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 40);
		}
		catch (RuntimeException e)
		{
			toneGenerator = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		/* A removed pad gives the generator's audio resources back. */
		if (toneGenerator != null)
		{
			toneGenerator.release();
			// Setting the field to null makes later presses skip tones instead of using the
			// released generator.
			toneGenerator = null;
		}
	}
	
	@Override
	public void buttonClicked(ClickableImageButton button)
	{
		String _tag = (String)button.getTag();
		// Dropping the first character of the tag turns "k7" into "7" and the backspace tag into
		// "bs".
		String _substring = _tag.substring(1);
		
		// "bs" is not a substring of the digit string, so backspace plays no tone.
		if ("0123456789".contains(_substring))
		{
			if (this.toneGenerator != null)
			{
				// The DTMF tone constants for 0 to 9 follow each other, so "k5" gives TONE_DTMF_5.
				int _tone = ToneGenerator.TONE_DTMF_0 + Integer.parseInt(_substring);
		
				/* Play the DTMF tone for the digit. */
				toneGenerator.startTone(_tone);
			}
		}
	}
	
	@Override
	public void buttonReleased(ClickableImageButton button)
	{
		String _tag = (String)button.getTag();
		String _substring = _tag.substring(1);
		String _display = textField.getText().toString();
		
		if (_substring.equals("bs"))
		{
			// Backspace trims one character from the shown text and, separately, one from
			// inputString. Math.max keeps an empty value empty instead of throwing, for example
			// "555" becomes "55" and "" stays "".
			textField.setText(_display.substring(0, Math.max(0, _display.length() - 1)));
			textField.setSelection(textField.getText().length());
			inputString = inputString.substring(0, (Math.max(0, inputString.length() - 1)));
		}
		else
		{
			// Only digit keys started a tone, so only they stop one.
			if (toneGenerator != null)
				toneGenerator.stopTone();
			
			/* Set the textfield to the right value. */
			if (inputString.length() > 18)
			{
				/* Too many digits. */
				return;
			}
			else
			{
				// The digit is appended to whatever text is shown, which may be a string set by
				// setDisplayString.
				textField.setText(textField.getText() + _substring);	
				inputString += _substring;
				textField.setSelection(textField.getText().length());
			}
		}
		
		/* Send along the information. */
		if (listener != null)
			listener.numberChanged(this);
	}
	
	/* Interface Methods. Since there's a series of things we have to update when setting the 
	 * textfield, we do them all independently.
	 */
	public void setDisplayString(String s)
	{
		this.textField.setText(s);
		this.textField.setSelection(textField.getText().length());
		// inputString is left unchanged here, so callers set it separately with setInputString.
		this.displayString = s;
	}
	
	public String getDisplayString()
	{
		return displayString;
	}
	
	public void setInputString(String s)
	{
		inputString = s;
	}
	
	public void setPlaceholderString(String s)
	{
		textField.setHint(s);
	}
	
	public String getInputString()
	{
		return inputString;
	}
	
	public void showActivityIndicator()
	{
		activityIndicator.setVisibility(View.VISIBLE);
		// The label is saved so that hideActivityIndicator can put it back after the spinner is
		// hidden.
		continueButtonText = continueButton.getText().toString();
		continueButton.setText("");
		continueButton.setEnabled(false);
	}
	
	public void hideActivityIndicator()
	{
		activityIndicator.setVisibility(View.GONE);
		continueButton.setText(continueButtonText);
		continueButton.setEnabled(true);
	}
	
	public boolean isActivityIndicatorShowing()
	{
		return (activityIndicator.getVisibility() == View.VISIBLE);
	}
	
	public void setButtonEnabled(boolean status)
	{
		// Only the look changes here. Clicks are blocked only between showActivityIndicator and
		// hideActivityIndicator.
		if (status)
			continueButton.setBackgroundResource(R.drawable.button_background);
		else
			continueButton.setBackgroundResource(R.drawable.button_background_disabled);
	}
	
	public void setTextLeftDrawable(Drawable d)
	{
		textField.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}
	
	public void setListener(NumberPadListener obj)
	{
		listener = obj;
	}
}
