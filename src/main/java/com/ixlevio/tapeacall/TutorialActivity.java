/*
 * Plays a scripted, timed tutorial over screenshots shown inside a phone image, then ends with a
 * dialog. setupScreen(index) queues every label, finger animation and typing effect for one screen
 * on a single main-thread Handler, with delays measured from the moment it runs. The label flagged
 * as shutdown removes itself when its animation ends and calls shutdownScreen, which reveals the
 * next/previous buttons. Those buttons, or a swipe seen while they are visible, call setupScreen
 * with the adjacent index, so currentScreen is the state everything shares. All positions are
 * fractions of the phone image's size, offset by its position within mainLayout.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevio.tapeacall.helper.SwipeGestureDetector;
import com.ixlevio.tapeacall.view.PageIndicator;

public class TutorialActivity extends Activity {

	/**
	 * Number of pages in the indicator, so screens 0 to 4; index 5 only hides the screenshot and
	 * shows the closing dialog.
	 */
	private final static int TUTORIAL_STEP_COUNT = 5;
	/**
	 * Timings in milliseconds; a label's duration covers its scale-in and scale-out, and a
	 * finger's click time is taken out of its move time.
	 */
	private final static long TUTORIAL_CLICK_TIME = 300;
	private final static long TUTORIAL_SCALE_TIME = 300;
	private final static long TUTORIAL_FADE_TIME = 300;
	private final static long TUTORIAL_TEXT_DURATION = 3400;
	private final static long TUTORIAL_TEXT_DURATION_LONG = 9000;
	private final static long TUTORIAL_FINGER_DELAY = 1400;
	private final static long TUTORIAL_MOVE_TIME = 2000;
	/**
	 * Screen 2's label lasts longer so it ends at 6900 ms, together with the second finger move
	 * (4900 + 2000).
	 */
	private final static long TUTORIAL_4_TEXT_DURATION = 6600;

	private ImageView phoneBackground;
	private ImageView screenshotImage;
	private RelativeLayout mainLayout;
    private ImageButton playButton;
    private TextView tutorialText;
	private PageIndicator pageIndicator;
	private ImageButton nextButton;
	private ImageButton previousButton;
    /**
     * Created in code, not inflated, and reused for every finger animation; it stays GONE until
     * animateCursor first shows it.
     */
    private ImageView cursorHand;
	/**
	 * Index last passed to setupScreen; shutdownScreen, showNavigationButtons and the prev/next
	 * handlers all read it.
	 */
	private int currentScreen;
	/**
	 * Every delayed step is posted here, so it must exist before startTutorial runs, which is why
	 * onCreate creates it first.
	 */
	private Handler postHandler;
    private SwipeGestureDetector swipeGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tutorial);
		phoneBackground = (ImageView) findViewById(R.id.phone_background);
		screenshotImage = (ImageView) findViewById(R.id.screenshot_image);
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		playButton = (ImageButton) findViewById(R.id.play_button);
        tutorialText = (TextView) findViewById(R.id.tutorial_text);
		pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
		nextButton = (ImageButton) findViewById(R.id.next_button);
		previousButton = (ImageButton) findViewById(R.id.previous_button);
		pageIndicator.setPageCount(TUTORIAL_STEP_COUNT);
		pageIndicator.setCurrentPage(0);
        tutorialText.setText(AppController.singleton.Translator.translate("TUTORIAL_TITLE"));
		cursorHand = new ImageView(this);
		cursorHand.setImageResource(R.drawable.tutorial_finger);
		// Added to mainLayout with RelativeLayout params because animateCursor casts its layout
		// params to that type and moves it by margins.
		final RelativeLayout.LayoutParams fingerLayoutParams = new RelativeLayout.LayoutParams(dpToPx(60), dpToPx(60));
		mainLayout.addView(cursorHand, fingerLayoutParams);
		cursorHand.setVisibility(View.GONE);
		postHandler = new Handler();

        swipeGestureDetector = new SwipeGestureDetector();
        mainLayout.setOnTouchListener(swipeGestureDetector);
        // The detector records the gesture as the touch listener, and the click that follows
        // checks it: direction 1 acts like next and -1 like previous. Each acts only while the
        // matching button is visible, so a swipe cannot skip a screen that is still playing.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(swipeGestureDetector.swipeDetected()) {
                    Log.d("Swipe", "Swipe Detected! " + swipeGestureDetector.getSwipeDirection());
                    if (nextButton.getVisibility() == View.VISIBLE && swipeGestureDetector.getSwipeDirection() == 1) {
                        nextPressed(nextButton);
                    } else if (previousButton.getVisibility() == View.VISIBLE && swipeGestureDetector.getSwipeDirection() == -1) {
                        previousPressed(previousButton);
                    }
                }
            }
        });

		// Buttons stay hidden until a screen's final label has finished.
		hideNavigationButtons();

		// During onboarding the play button and title wait for a tap; otherwise playback starts at
		// once.
		if(AppController.singleton.isOnboarding()) {
			playButton.setVisibility(View.VISIBLE);
            tutorialText.setVisibility(View.VISIBLE);
			screenshotImage.setVisibility(View.INVISIBLE);
		} else {
			startTutorial();
		}
	}

	/**
	 * Restarts from screen 0 whether reached first or from the replay button shown by the closing
	 * dialog.
	 */
	public void startTutorial() {
		playButton.setVisibility(View.GONE);
        tutorialText.setVisibility(View.GONE);
		screenshotImage.setVisibility(View.VISIBLE);
		currentScreen = 0;
		setupScreen(currentScreen);
	}

	public void playPressed(View button) {
		startTutorial();
	}

	public void nextPressed(View button) {
		setupScreen(currentScreen + 1);
	}

	/**
	 * Screen 2 adds the typed phone-number view to mainLayout, so going back to screen 1 must drop
	 * it or it would stay over the screenshot.
	 */
	public void previousPressed(View button) {
		if(currentScreen == 2) {
			removeView(R.id.phone_number);
		}
		setupScreen(currentScreen - 1);
	}

	/**
	 * Schedules one screen's script. Label arguments are text, x and y fractions, start delay,
	 * duration, arrow position (no arrow when not positive) and whether its end reveals the
	 * buttons. For screen 0, the label shows at 300 ms and ends at 3700 ms; the finger starts at
	 * 1700 ms and moves for 2000 ms, so it also ends at 3700.
	 */
	public void setupScreen(int screenIndex) {
        Translator trans = AppController.singleton.Translator;
		currentScreen = screenIndex;
		pageIndicator.setCurrentPage(currentScreen);
		hideNavigationButtons();
		switch (screenIndex) {
            case 0:
            {
                showScreenshot(R.drawable.tutorial_2);
                scheduleTextLabel(trans.translate("TUTORIAL_STEP_3"), 0.5f, 0.4f, 300, TUTORIAL_TEXT_DURATION, 0.5f, true);
                scheduleFinger(0.95f, 0.95f, 0.45f, 0.5f, 1700, TUTORIAL_MOVE_TIME, TUTORIAL_CLICK_TIME);
            } break;
			case 1:
			{
				showScreenshot(R.drawable.tutorial_3);
				// The four labels chain back to back: each start is the previous start plus 3400
				// ms (300, 3700, 7100, 10500). The last one runs for 9000 ms, so the buttons
				// appear at 19500 ms.
				scheduleTextLabel(trans.translate("ANDROID_TUTORIAL_LAME_1"), 0.5f, 0.08f, 300, TUTORIAL_TEXT_DURATION, 0.5f, false);
				scheduleTextLabel(trans.translate("ANDROID_TUTORIAL_LAME_2", trans.translate("ANDROID_ADD_CALL")), 0.23f, 0.55f, 3700, TUTORIAL_TEXT_DURATION, 0.5f, false);
				scheduleTextLabel(trans.translate("ANDROID_TUTORIAL_LAME_3"), 0.5f, 0.5f, 7100, TUTORIAL_TEXT_DURATION, -1.0f, false);
				scheduleTextLabel(trans.translate("ANDROID_TUTORIAL_LAME_4", trans.translate("ANDROID_ADD_CALL")), 0.5f, 0.5f, 10500, TUTORIAL_TEXT_DURATION_LONG, -1.0f, true);
				scheduleFinger(0.95f, 0.95f, 0.17f, 0.65f, 5100, TUTORIAL_MOVE_TIME, TUTORIAL_CLICK_TIME);
			} break;
			case 2:
			{
				showScreenshot(R.drawable.tutorial_4);
				scheduleTextLabel(trans.translate("TUTORIAL_ALTERNATE_STEP_4"), 0.5f, 0.2f, 300, TUTORIAL_4_TEXT_DURATION, 0.5f, true);
				// A 3200 ms move with a 1500 ms click leaves 3200 - 1500 - 600 = 1100 ms of
				// travel, so the long press begins at 3100 ms, just before typing starts at 3700.
				scheduleFinger(0.35f, 0.85f, 0.48f, 0.55f, 1700, 3200, TUTORIAL_CLICK_TIME * 5);
				schedulePhoneNumberTyping(3700);
				scheduleFinger(0.48f, 0.55f, 0.48f, 0.85f, 4900, TUTORIAL_MOVE_TIME, TUTORIAL_CLICK_TIME);
			} break;
			case 3:
			{
				// Coming forward from screen 2, the typed number is still on screen and is removed
				// here.
				removeView(R.id.phone_number);
				showScreenshot(R.drawable.tutorial_5);
				scheduleTextLabel(trans.translate("ANDROID_TUTORIAL_LAME_5", trans.translate("ANDROID_MERGE")), 0.23f, 0.55f, 300, TUTORIAL_TEXT_DURATION, 0.5f, true);
				scheduleFinger(0.95f, 0.95f, 0.17f, 0.65f, 1700, TUTORIAL_MOVE_TIME, TUTORIAL_CLICK_TIME);
			} break;
			case 4:
			{
				showScreenshot(R.drawable.tutorial_6);
				scheduleTextLabel(trans.translate("TUTORIAL_STEP_6"), 0.5f, 0.08f, 300, TUTORIAL_TEXT_DURATION, 0.5f, true);
			} break;
			case 5:
			{
				// Past the last page: only the dialog remains, and the play button offers a
				// replay.
				screenshotImage.setVisibility(View.INVISIBLE);
				showMergeCallsAlert();
			} break;
		}
	}

	/**
	 * Every case does the same thing: show the navigation buttons, then call fadeToBlack, whose
	 * body is empty.
	 */
	public void shutdownScreen(final int screenIndex) {
		showNavigationButtons();
		switch(screenIndex) {
			case 0:
                fadeToBlack();
				break;
			case 1:
                fadeToBlack();
				break;
			case 2:
                fadeToBlack();
				break;
			case 3:
                fadeToBlack();
				break;
			case 4:
				fadeToBlack();
				break;
            case 5:
                fadeToBlack();
                break;
		}
	}

	/**
	 * Looks the view up by id inside mainLayout only, so an id that appears more than once affects
	 * just the first match.
	 */
	public void removeView(final int viewID) {
		mainLayout.removeView(mainLayout.findViewById(viewID));
	}

	public void removeViewAtTime(final int viewID, long removeTime) {
		postHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mainLayout.removeView(mainLayout.findViewById(viewID));
			}
		}, removeTime);
	}


	/**
	 * After startTime, adds a white centred view 110 dp below the top of the phone image showing
	 * "5". It then appends another "5" every 100 ms until the string has 10 digits, nine ticks in
	 * all. The digits live in a field of the outer runnable because the repeating inner runnable
	 * must change them, and a captured local could not be reassigned.
	 */
	public void schedulePhoneNumberTyping(long startTime) {
		postHandler.postDelayed(new Runnable() {
            private String numberString;
			@Override
			public void run() {
                final TextView textView = new TextView(TutorialActivity.this);
                textView.setId(R.id.phone_number);
                numberString = "5";
                textView.setText(numberString);
                textView.setTextColor(getResources().getColor(android.R.color.white));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.phone_background);
                layoutParams.topMargin = dpToPx(110);
                mainLayout.addView(textView, layoutParams);

                Runnable typingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        numberString += "5";
                        textView.setText(formatNumber(numberString));
                        if (numberString.length() < 10) {
                            // Re-posting the same runnable makes it repeat; at length 10 it stops
                            // posting, which ends the loop.
                            postHandler.postDelayed(this, 100);
                        }
                    }
                };

                postHandler.postDelayed(typingRunnable, 100);
			}
		}, startTime);
	}

	/**
	 * Formats a digit string as it is typed. Under 3 characters it is returned unchanged. From 3
	 * to 6, "555" becomes "555-" and "55555" becomes "555-55". From 7 on, "5555555555" becomes
	 * "(555) 555-5555".
	 */
	public String formatNumber(String unformattedString) {
		String newString = unformattedString;
		if(newString.length() < 3) {
			return newString;
		}
		if (newString.length() < 7) {
			newString = newString.substring(0, 3) + "-" + newString.substring(3);
		} else {
			newString = "(" + newString.substring(0, 3) + ") " + newString.substring(3, 6) + "-" + newString.substring(6);
		}
		return newString;
	}

	/**
	 * Next always fades in. Previous appears only after screen 0; both buttons share one fade
	 * animation instance.
	 */
	public void showNavigationButtons() {
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(TUTORIAL_FADE_TIME);
		nextButton.setAnimation(fadeIn);
		nextButton.setVisibility(View.VISIBLE);
		if(currentScreen > 0) {
			previousButton.setVisibility(View.VISIBLE);
			previousButton.setAnimation(fadeIn);
		} else {
			previousButton.setVisibility(View.INVISIBLE);
		}
	}

	public void hideNavigationButtons() {
		previousButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
	}

	public void fadeToBlack() {

	}

	public void showScreenshot(int resourceID) {
		screenshotImage.setImageResource(resourceID);
	}

	/**
	 * After transitionTime, fades the screenshot out, swaps the image, then fades it in. The swap
	 * is posted rather than done inside onAnimationEnd so it runs after the callback returns.
	 */
	public void changeScreenshot(final int resourceID, final long transitionTime) {
		postHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(TUTORIAL_FADE_TIME);
				screenshotImage.setAnimation(fadeOut);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						postHandler.post(new Runnable() {
							@Override
							public void run() {
								screenshotImage.setImageResource(resourceID);
								Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
								fadeIn.setDuration(TUTORIAL_FADE_TIME);
								screenshotImage.setAnimation(fadeIn);
							}
						});
					}
				});
			}
		}, transitionTime);
	}

	/**
	 * startTime is measured from when this is called, not from any earlier label; the other
	 * arguments pass straight to showTextLabel.
	 */
	public void scheduleTextLabel(final String text, final float x, final float y, long startTime, final long duration, final float arrowPos, final boolean shutdown) {
		postHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showTextLabel(text, x, y, duration, arrowPos, shutdown);
			}
		}, startTime);
	}

	public void scheduleFinger(final float sx, final float sy, final float ex, final float ey, long startTime, final long moveTime, final long animationTime) {
		postHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateCursor(sx, sy, ex, ey, moveTime, animationTime);
			}
		}, startTime);
	}

	/**
	 * Fraction of the phone image's size, in pixels. Results are 0 until the image has been laid
	 * out.
	 */
	protected int getScaledX(float x) {
		return (int) (x * phoneBackground.getWidth());
	}

	protected int getScaledY(float y) {
		return (int) (y * phoneBackground.getHeight());
	}

	/**
	 * Adds the image's left edge within mainLayout. For example, with left 40 and width 400, x 0.5
	 * gives 40 + 200 = 240.
	 */
	protected int getAbsoluteX(float x) {
		return phoneBackground.getLeft() + getScaledX(x);
	}

	protected int getAbsoluteY(float y) {
		return phoneBackground.getTop() + getScaledY(y);
	}

	/**
	 * Builds a bubble whose width is its widest line, centres it on (x, y) so its text sits above
	 * that point, then scales it in and out. It removes itself when the animation ends.
	 */
	public void showTextLabel(final String text, float x, float y, long duration, float arrowPos, final boolean shutdown) {
		final RelativeLayout label = new RelativeLayout(this);
		TextView measureView = new TextView(this);
		measureView.setId(R.id.main_label);
		measureView.setTextColor(getResources().getColor(R.color.dark_text));
		measureView.setText(text);
		int minWidth = dpToPx(200);
		measureView.setMinimumWidth(minWidth);
		measureView.setGravity(Gravity.CENTER);
		measureView.setBackgroundResource(R.drawable.tutorial_popover_background);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int MARGIN = dpToPx(20);
		int PADDING = dpToPx(8);
		measureView.setPadding(MARGIN, PADDING, MARGIN, PADDING);

		Paint paint = measureView.getPaint();
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Text width excludes the 20 dp horizontal padding on each side, so the 200 dp minimum
		// becomes a 160 dp floor on measured text.
		minWidth -= (MARGIN * 2);

		int width = 0;
		int lastBreak = 0;
		// Each newline closes a segment from the previous break; the widest segment sets width,
		// and the tail after the last newline is measured below.
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) == '\n') {
				int tempWidth = (int) paint.measureText(text, lastBreak, i);
				if(tempWidth > width) {
					width = tempWidth;
				}
				lastBreak = i;
			}
		}
		int tempWidth = (int) paint.measureText(text, lastBreak, text.length());
		if(tempWidth > width) {
			width = tempWidth;
		}

		if(width < minWidth) {
			width = minWidth;
		}

		label.addView(measureView, mainParams);

		if(arrowPos > 0) {
			ImageView arrow = new ImageView(this);
			Drawable arrowImage = getResources().getDrawable(R.drawable.tutorial_popover_arrow);
			arrow.setImageDrawable(arrowImage);
			RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Aligns the arrow's centre with the arrowPos fraction of the full bubble width; 0.5
			// centres it, and the -7 dp top margin makes it overlap the bubble's lower edge.
			arrowParams.leftMargin = (int) ((width + MARGIN * 2) * arrowPos) - arrowImage.getIntrinsicWidth() / 2;
			arrowParams.topMargin = -dpToPx(7);
			arrowParams.addRule(RelativeLayout.BELOW, measureView.getId());
			label.addView(arrow, arrowParams);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = getAbsoluteX(x) - (width + MARGIN * 2) / 2;
		// bounds comes from measuring the whole text as one run, so the offset is one text line
		// plus vertical padding.
		params.topMargin = getAbsoluteY(y) - (bounds.height() + PADDING * 2);
		mainLayout.addView(label, params);

		AnimationSet animation = new AnimationSet(true);
		Animation scaleUp = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleUp.setDuration(TUTORIAL_SCALE_TIME);
		Animation scaleDown = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleDown.setDuration(TUTORIAL_SCALE_TIME);
		// The scale-down starts duration - 300 ms in, so the whole label lives exactly duration
		// ms; fillAfter keeps it shrunk until it is removed.
		scaleDown.setStartOffset(duration - TUTORIAL_SCALE_TIME);

		animation.addAnimation(scaleUp);
		animation.addAnimation(scaleDown);
		animation.setFillAfter(true);
		animation.setFillBefore(true);
		label.setAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted out of the animation callback. The shutdown uses currentScreen
				// as it is when the label ends.
				postHandler.post(new Runnable() {
					@Override
					public void run() {
						mainLayout.removeView(label);
						if (shutdown) {
							shutdownScreen(currentScreen);
						}
					}
				});
			}
		});
	}

	/**
	 * Places the finger at the start point by margins, then translates it by the scaled
	 * difference. Move time is finalDuration - clickDuration - 600 ms. It shows the pressed image
	 * at finalDuration - clickDuration - 300 and restores it at finalDuration - 300, while the
	 * fade-out fills the last 300 ms. For screen 0 that is 1100 ms of travel, a press at 1400, a
	 * release at 1700 and gone at 2000.
	 */
	public void animateCursor(final float sx, final float sy, float ex, float ey, long finalDuration, final long clickDuration) {
		cursorHand.setVisibility(View.VISIBLE);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursorHand.getLayoutParams();
		params.leftMargin = getAbsoluteX(sx);
		params.topMargin = getAbsoluteY(sy);
		// The layout params object is changed in place; setting it again makes the layout apply
		// the new margins.
		cursorHand.setLayoutParams(params);
		AnimationSet animation = new AnimationSet(true);
		Animation moveAnimation = new TranslateAnimation(0.0f, getScaledX(ex - sx), 0.0f, getScaledY(ey - sy));
		moveAnimation.setDuration(finalDuration - clickDuration - TUTORIAL_CLICK_TIME * 2);

		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(TUTORIAL_FADE_TIME);
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(TUTORIAL_FADE_TIME);
		fadeOut.setStartOffset(finalDuration - TUTORIAL_FADE_TIME);

		animation.addAnimation(fadeIn);
		animation.addAnimation(moveAnimation);
		animation.addAnimation(fadeOut);
		animation.setFillAfter(true);
		animation.setFillBefore(true);
		cursorHand.setAnimation(animation);

		postHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cursorHand.setImageResource(R.drawable.tutorial_finger_pressed);
			}
		}, finalDuration - clickDuration - TUTORIAL_CLICK_TIME);
		postHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cursorHand.setImageResource(R.drawable.tutorial_finger);
			}
		}, finalDuration - TUTORIAL_CLICK_TIME);
	}

	/**
	 * Brings back the play button and title before the dialog so the tutorial can be replayed once
	 * the dialog is dismissed.
	 */
	public void showMergeCallsAlert() {
		playButton.setVisibility(View.VISIBLE);
        tutorialText.setVisibility(View.VISIBLE);

		//Confirmation dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		//Loads the messages.
		alertDialogBuilder.setTitle(AppController.singleton.Translator.translate("TUTORIAL_FINISHED_TITLE", AppController.singleton.Translator.translate("ANDROID_MERGE")));
        alertDialogBuilder.setMessage(AppController.singleton.Translator.translate("ANDROID_TUTORIAL_FINISHED_MESSAGE", AppController.singleton.Translator.translate("ANDROID_MERGE")))
                .setCancelable(true)
                .setNegativeButton(AppController.singleton.Translator.translate("DISMISS"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    /**
     * Converts using the display density and truncates, so 60 dp at density 2.0 gives 120 px and
     * at 1.5 gives 90 px.
     */
    public int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Closes the tutorial. Any runnables still queued on postHandler are not removed here.
	 */
	public void backPressed(View v) {
		finish();
	}

}
