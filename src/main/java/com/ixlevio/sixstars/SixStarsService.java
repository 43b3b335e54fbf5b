/*
 * Puts a draggable floating button and a hidden delete target on screen as overlay windows, taking
 * drawables, anchor points, paddings, the saved position and the event handler from the SixStars
 * singleton. showOverlay adds both views and moves the button to its nearest anchor before the
 * first frame is drawn. The touch listener then drags the button and reveals the delete target
 * once a drag lasts past 300 ms. Releasing over the target reports a delete; any other release may
 * report a press and animates the button to the nearest anchor. Every animation step runs as a
 * runnable on one shared Handler, which hideOverlay and onDestroy cancel before removing the
 * views; showOverlay must run before the other methods, since they use the window manager, layout
 * params and context it sets.
 */
package com.ixlevio.sixstars;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

public class SixStarsService extends Service {

    /**
     * Bound to the looper of the thread that constructs the service; the dialog, the snap steps
     * and the delete-target slides are all posted here, so they run one at a time on that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Display size in pixels, read only in showOverlay; getAnchorPoint and isColliding map against
     * it, so a size change after the overlay is shown is not seen.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    private ImageView mButton;
    private ImageView mCloseButton;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private WindowManager.LayoutParams mCloseParams;
    /**
     * Button position when the current drag began; each move adds the finger's displacement to it.
     */
    private Point mStartPosition;
    /**
     * Kept in fields so hideOverlay, onDestroy and the opposite slide can remove them from
     * mHandler.
     */
    private Runnable mSnapToAnchorRunnable;
    private Runnable mHideDeleteRunnable;
    private Runnable mShowDeleteRunnable;

    /**
     * Makes showOverlay and hideOverlay add and remove the views once per show, however often they
     * are called.
     */
    private boolean mIsShowing;
    /**
     * Context from the latest showOverlay call; showRatingPrompt and dpToPx both read it.
     */
    private Context mContext;

    public void buttonPressed() {
        // Notify the event handler of a button press
        if (SixStars.getInstance().getEventHandler() != null) {
            SixStars.getInstance().getEventHandler().sixStarsDidPress();
        }
    }

    /**
     * Posts the dialog to mHandler, so a call from another thread still builds it on the handler's
     * thread. The dialog cannot be dismissed with back, so one of the two buttons always ends it.
     */
    public void showRatingPrompt(final String title, final String message, final String negativeTitle, final String positiveTitle) {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                // Set title
                alertDialogBuilder.setTitle(title);

                // Set dialog message
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveTitle,new DialogInterface.OnClickListener() {
                            // Positive choice: closes the dialog, then reports sixStarsDidContinue
                            // if a handler is set.
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                if (SixStars.getInstance().getEventHandler() != null) {
                                    SixStars.getInstance().getEventHandler().sixStarsDidContinue();
                                }
                            }
                        })
                        .setNegativeButton(negativeTitle,new DialogInterface.OnClickListener() {
                            // Negative choice mirrors the positive one but reports
                            // sixStarsDidCancel.
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                if (SixStars.getInstance().getEventHandler() != null) {
                                    SixStars.getInstance().getEventHandler().sixStarsDidCancel();
                                }
                            }
                        });

                // Create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // Show it
                alertDialog.show();
            }
        };
        mHandler.post(r);
    }

    public void showOverlay(Context context) {
        // Stored even when the overlay is already showing, so later dialogs use the newest
        // context.
        mContext = context;
        if (!mIsShowing) {
            mIsShowing = true;
            // Get the button drawable
            SimpleScaleDrawable drawable = SixStars.getInstance().getButtonDrawable();

            // Get the window manager
            mWindowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);

            // Get screen dimensions
            DisplayMetrics displaymetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
            mScreenWidth = displaymetrics.widthPixels;
            mScreenHeight = displaymetrics.heightPixels;

            // Create button object
            mButton = new ImageView(context);
            // The drawable gets the handler so its scaling can run in steps; it starts at zero
            // size and grows to full size as it appears.
            mButton.setImageDrawable(drawable);
            drawable.setHandler(mHandler);
            drawable.setScale(0);
            drawable.scaleTo(1, 0.1f);

            // Create delete button object
            mCloseButton = new ImageView(context);
            SimpleScaleDrawable deleteDrawable = SixStars.getInstance().getDeleteDrawable();
            mCloseButton.setImageDrawable(deleteDrawable);
            mCloseButton.setAdjustViewBounds(false);
            mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The delete drawable rests at the configured delete scale; isColliding uses the same
            // factor for the target's width.
            deleteDrawable.setScale(SixStars.getInstance().getDeleteButtonScale());

            // Create layout parameters.  The button receives touch events, the delete button does not.
            // Set the gravity so coordinates of (0, 0) correspond to the upper left.
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // The target never takes touches, so a touch there reaches what is behind it;
            // FLAG_DIM_BEHIND with dimAmount 0 dims nothing until a touch raises it to 0.5.
            mCloseParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
            mCloseParams.dimAmount = 0.0f;

            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            // With bottom gravity, y counts upward from the bottom edge: 25 dp raises the target,
            // and a negative y lowers it past the edge, as the slides use.
            mCloseParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

            // The button first appears at the saved position; the pre-draw listener then snaps it
            // to an anchor.
            mStartPosition = SixStars.getInstance().getButtonPosition();
            mParams.x = mStartPosition.x;
            mParams.y = mStartPosition.y;
            mCloseParams.x = 0;
            mCloseParams.y = dpToPx(25);

            // Add the layout to the window manager
            mWindowManager.addView(mCloseButton, mCloseParams);
            mWindowManager.addView(mButton, mParams);

            // Only at the first pre-draw does the button have a measured size, which
            // getAnchorPoint needs. Returning false cancels that frame, so the button is never
            // drawn at the unsnapped spot. The listener stays registered but returns true from
            // then on.
            ViewTreeObserver vto = mButton.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                boolean didSetInitialPosition=false;
                @Override
                public boolean onPreDraw() {
                    boolean shouldDraw = true;
                    if (!didSetInitialPosition) {
                        // Move the button to the nearest anchor before the first draw
                        Point point = getAnchorPoint();
                        mParams.x = point.x;
                        mParams.y = point.y;
                        mWindowManager.updateViewLayout(mButton, mParams);
                        didSetInitialPosition = true;
                        shouldDraw = false;
                    }

                    return shouldDraw;
                }
            });

            // Hide delete button initially
            mCloseButton.setVisibility(View.GONE);

            // Set touch listener.  All button manipulation is done here.
            mButton.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state: finger start, down time, and whether the gesture is still a
                // tap or has become a drag.
                private PointF mTouchPosition;
                private long timer;
                private boolean isClicking;
                private boolean isMoving = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down, up and move all return true, so the view keeps receiving the rest of
                    // the gesture.
                    boolean consume = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A snap still running would move the button away from the finger.
                            mHandler.removeCallbacks(mSnapToAnchorRunnable);
                            // Touch started.  Save current button position
                            mStartPosition.x = mParams.x;
                            mStartPosition.y = mParams.y;

                            // Dims the screen behind the delete target for the whole touch; the
                            // snap runnable sets it back to 0.
                            mCloseParams.dimAmount = 0.5f;

                            // Update layouts
                            mWindowManager.updateViewLayout(mButton, mParams);
                            mWindowManager.updateViewLayout(mCloseButton, mCloseParams);

                            // Save touch position
                            mTouchPosition = new PointF(event.getRawX(), event.getRawY());
                            isMoving = false;
                            isClicking = true;
                            // Moves within 300 ms of this time still count as a tap.
                            timer = System.currentTimeMillis();

                            SimpleScaleDrawable drawable = (SimpleScaleDrawable) mButton.getDrawable();
                            // Shrinks the button to 0.9 as press feedback; ACTION_UP grows it back
                            // to 1.
                            drawable.scaleTo(0.9f, 0.1f);

                            consume = true;
                            break;
                        case MotionEvent.ACTION_UP:

                            SimpleScaleDrawable drawableAgain = (SimpleScaleDrawable) mButton.getDrawable();
                            drawableAgain.scaleTo(1, 0.1f);
                            // Undoes the 150 alpha a collision may have set during the drag.
                            mButton.setAlpha(255);

                            // Deletes only after the drag phase began and the button is over the
                            // target; a release over the target within 300 ms counts as a press.
                            // The break skips the snap and the slide-out.
                            if ((isMoving && !isClicking) && (isColliding())) {
                                if (SixStars.getInstance().getEventHandler() != null) {
                                    SixStars.getInstance().getEventHandler().sixStarsDidDelete();
                                }
                                SixStars.getInstance().deleteTheButton();
                                consume = true;
                                break;
                            }
                            // isMoving is only set together with isClicking false, so this fires
                            // when the drag phase never began: e.g. a fast flick within 300 ms, or
                            // a long hold with no move events.
                            if ((!isMoving) || (isClicking)) {
                                buttonPressed();
                            }

                            // Create runnable to move button to anchor point.  Use delay to control speed.
                            mSnapToAnchorRunnable = new Runnable() {
                                Point anchorPoint = null;
                                float xSpeed = 0;
                                float ySpeed = 0;

                                @Override
                                public void run() {
                                    if (anchorPoint == null) {
                                        // Calculate trajectory for button to follow
                                        anchorPoint = getAnchorPoint();
                                        float distance = (float) Math.hypot(anchorPoint.x - mParams.x, anchorPoint.y - mParams.y);
                                        // Are we very close?  Just camp out.
                                        if (distance < 10) {
                                            mCloseParams.dimAmount = 0f;

                                            mParams.x = anchorPoint.x;
                                            mParams.y = anchorPoint.y;
                                            mWindowManager.updateViewLayout(mButton, mParams);
                                            mWindowManager.updateViewLayout(mCloseButton, mCloseParams);
                                            return;
                                        }
                                        xSpeed = (anchorPoint.x - mParams.x) / distance * 30.0f;
                                        ySpeed = (anchorPoint.y - mParams.y) / distance * 30.0f;
                                    }

                                    // Animate button to anchor point
                                    mParams.x += xSpeed;
                                    mParams.y += ySpeed;
                                    mButton.setLayoutParams(mParams);
                                    // Because steps are 30 px, the button enters the 50 px radius
                                    // before passing the anchor; it is then placed exactly on the
                                    // anchor, and that spot is saved for the next showOverlay.
                                    if (Math.hypot(anchorPoint.x - mParams.x, anchorPoint.y - mParams.y) < 50) {
                                        mCloseParams.dimAmount = 0f;
                                        mParams.x = anchorPoint.x;
                                        mParams.y = anchorPoint.y;
                                        mWindowManager.updateViewLayout(mButton, mParams);
                                        mWindowManager.updateViewLayout(mCloseButton, mCloseParams);
                                        SixStars.getInstance().setButtonPosition(new Point(mParams.x, mParams.y));
                                    } else {
                                        mWindowManager.updateViewLayout(mButton, mParams);
                                        mHandler.postDelayed(this, 20);
                                    }
                                }
                            };
                            mHandler.post(mSnapToAnchorRunnable);

                            isMoving = false;

                            // Hide the delete button
                            hideDeleteButton();

                            consume = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // After 300 ms from the down, the gesture stops being a tap; the
                            // delete target slides in once per drag.
                            if ((System.currentTimeMillis() - timer) > 300) {
                                isClicking = false;
                                if (!isMoving) {
                                    showDeleteButton();
                                    isMoving = true;
                                }
                            }
                            // Adds the raw-screen finger displacement to the start position, so
                            // the button keeps the offset at which it was grabbed.
                            mParams.x = mStartPosition.x + (int)(event.getRawX() - mTouchPosition.x);
                            mParams.y = mStartPosition.y + (int)(event.getRawY() - mTouchPosition.y);
                            mWindowManager.updateViewLayout(mButton, mParams);

                            // Check proximity to delete button.
                            if (isColliding()) {
                                mButton.setAlpha(150);

                                SimpleScaleDrawable deleteHighlightDrawable = SixStars.getInstance().getDeleteHighlightDrawable();

                                // Grows the highlight from the delete scale to 1, but only if it
                                // is neither scaling nor full already. When the delete scale is 1
                                // or more, it just swaps the image in at scale 1.
                                if ((!deleteHighlightDrawable.isScaling()) && (deleteHighlightDrawable.getScale() < 1)) {
                                    deleteHighlightDrawable.setHandler(mHandler);
                                    mCloseButton.setImageDrawable(deleteHighlightDrawable);
                                    deleteHighlightDrawable.setScale(SixStars.getInstance().getDeleteButtonScale());
                                    deleteHighlightDrawable.scaleTo(1, 0.2f);
                                } else if (!(SixStars.getInstance().getDeleteButtonScale() < 1f)) {
                                    mCloseButton.setImageDrawable(deleteHighlightDrawable);
                                    deleteHighlightDrawable.setScale(1);
                                }

                                SimpleScaleDrawable deleteDrawablex = SixStars.getInstance().getDeleteDrawable();
                                deleteDrawablex.setScale(1);

                            } else {
                                mButton.setAlpha(255);

                                // Resets the highlight to the delete scale so the next entry
                                // passes its below-1 check and grows again.
                                SixStars.getInstance().getDeleteHighlightDrawable().setScale(SixStars.getInstance().getDeleteButtonScale());

                                SimpleScaleDrawable deleteDrawablex = SixStars.getInstance().getDeleteDrawable();
                                // Mirrors the highlight branch: the plain drawable shrinks from 1
                                // back to the delete scale.
                                if ((!deleteDrawablex.isScaling()) && (deleteDrawablex.getScale() > SixStars.getInstance().getDeleteButtonScale())){
                                    deleteDrawablex.setHandler(mHandler);
                                    mCloseButton.setImageDrawable(deleteDrawablex);
                                    deleteDrawablex.setScale(1);
                                    deleteDrawablex.scaleTo(SixStars.getInstance().getDeleteButtonScale(), 0.2f);

                                } else if (!(SixStars.getInstance().getDeleteButtonScale() < 1f)) {
                                    mCloseButton.setImageDrawable(deleteDrawablex);
                                    deleteDrawablex.setScale(1);
                                }
                            }

                            consume = true;
                            break;
                        default:
                            break;
                    }
                    return consume;
                }
            });
        }
    }

    /**
     * Runnables are cancelled before the views are removed, so no step updates a view that is no
     * longer attached.
     */
    public void hideOverlay() {
        if (mIsShowing) {
            mIsShowing = false;
            // Stop delayed runnables
            mHandler.removeCallbacks(mSnapToAnchorRunnable);
            mHandler.removeCallbacks(mHideDeleteRunnable);
            mHandler.removeCallbacks(mShowDeleteRunnable);
            // Stop drawable animations
            SixStars.getInstance().getDeleteHighlightDrawable().stop();
            SixStars.getInstance().getDeleteDrawable().stop();
            SixStars.getInstance().getButtonDrawable().stop();

            mWindowManager.removeView(mCloseButton);
            mWindowManager.removeView(mButton);
            // Nulling mButton tells onDestroy that the views are already removed.
            mButton = null;
            mCloseButton = null;
        }
    }

    /**
     * Anchor points are fractions mapped into the screen, less the paddings and the button's size:
     * 0 puts the button's near edge at the padding, 1 puts its far edge at the opposite padding.
     * Example: width 1080, paddings 20, button 100 wide gives a span of 940, so x 0.5 maps to 490.
     * With no anchors, the current position is returned.
     */
    public Point getAnchorPoint() {
        // Get the nearest anchor point to current button position
        float minDistance = Float.MAX_VALUE;
        Point finalPoint = new Point(mParams.x, mParams.y);
        float buttonWidth = mButton.getWidth();
        float buttonHeight = mButton.getHeight();
        SixStars sixStars = SixStars.getInstance();
        float buttonPaddingLeft = sixStars.getPaddingLeft();
        float buttonPaddingRight = sixStars.getPaddingRight();
        float buttonPaddingTop = sixStars.getPaddingTop();
        float buttonPaddingBottom = sixStars.getPaddingBottom();

        for (PointF point : SixStars.getInstance().getAnchorPoints()) {
            float mappedX = buttonPaddingLeft + ((mScreenWidth - (buttonPaddingLeft + buttonPaddingRight + buttonWidth)) * point.x);
            float mappedY = buttonPaddingTop + ((mScreenHeight - (buttonPaddingTop + buttonPaddingBottom + buttonHeight)) * point.y);
            float dist = (float) Math.hypot(mappedX - mParams.x, mappedY - mParams.y);
            if (dist < minDistance) {
                minDistance = dist;
                finalPoint.x = (int) mappedX;
                finalPoint.y = (int) mappedY;
            }
        }
        return finalPoint;
    }

    /**
     * Treats both views as circles with radius half their width. The target's center is estimated
     * at mid-width, its own height plus 50 px above the bottom. Example: a 100 px button and a 200
     * px target at scale 0.5 collide within 100 px.
     */
    public boolean isColliding() {
        // Returns true if sixstars and delete button are colliding, otherwise false
        float deleteButtonWidth = mCloseButton.getWidth() * SixStars.getInstance().getDeleteButtonScale();
        float deleteButtonX = mScreenWidth / 2;
        float deleteButtonY = mScreenHeight - mCloseButton.getHeight() - 50;
        float buttonX = mParams.x + mButton.getWidth() / 2;
        float buttonY = mParams.y +  mButton.getHeight() / 2;
        float dist = (float) Math.hypot(buttonX - deleteButtonX, buttonY - deleteButtonY);
        if (dist <= (mButton.getWidth() / 2) + (deleteButtonWidth / 2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the target 25 dp below its resting offset and raises it 10 px every 20 ms until y
     * reaches +25 dp. At density 2 that is -50 to 50 in 10 steps. Any running slide-out is
     * cancelled first.
     */
    public void showDeleteButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        final int distance = dpToPx(25);
        mCloseParams.y = -distance;
        mWindowManager.updateViewLayout(mCloseButton, mCloseParams);

        mHandler.removeCallbacks(mHideDeleteRunnable);
        mShowDeleteRunnable = new Runnable() {
            @Override
            public void run() {
                mCloseParams.y += 10;
                mWindowManager.updateViewLayout(mCloseButton, mCloseParams);
                if (mCloseParams.y < distance) {
                    mHandler.postDelayed(this, 20);
                }
            }
        };
        mHandler.post(mShowDeleteRunnable);
    }

    /**
     * Reverse of showDeleteButton: lowers the target 10 px every 20 ms until y reaches -25 dp,
     * then sets it GONE. Any running slide-in is cancelled first.
     */
    public void hideDeleteButton() {
        mWindowManager.updateViewLayout(mCloseButton, mCloseParams);
        final int distance = dpToPx(25);
        mHandler.removeCallbacks(mShowDeleteRunnable);
        mHideDeleteRunnable = new Runnable() {
            @Override
            public void run() {
                mCloseParams.y -=  10;
                mWindowManager.updateViewLayout(mCloseButton, mCloseParams);
                if (mCloseParams.y <= -distance) {
                    mCloseButton.setVisibility(View.GONE);
                } else {
                    mHandler.postDelayed(this, 20);
                }
            }
        };
        mHandler.post(mHideDeleteRunnable);
    }

    /**
     * Reads mContext, so it works only after showOverlay has stored a context.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // The scale is the logical density, the density bucket against the 160 dpi baseline.
        // Example: density 2 (320 dpi) makes 25 dp 50 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * getService is package-private, so only callers in this package can reach the service's
     * methods.
     */
    public class SixStarsServiceBinder extends Binder {
        // Returns an instance of this class so caller can call public methods
        SixStarsService getService() {
            return SixStarsService.this;
        }
    }

    // Return an instance of this class to service caller
    private final IBinder mBinder = new SixStarsServiceBinder();
    /**
     * Returns the same binder for every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed, but the new
        // instance shows no overlay until showOverlay is called again.
        return START_STICKY;
    }
    /**
     * Drawable animations are stopped even when the overlay was already hidden; the views are
     * removed only if hideOverlay has not already removed them.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Stop delayed runnables
            mHandler.removeCallbacks(mSnapToAnchorRunnable);
            mHandler.removeCallbacks(mHideDeleteRunnable);
            mHandler.removeCallbacks(mShowDeleteRunnable);
        }
        // Stop drawable animations
        SixStars.getInstance().getDeleteHighlightDrawable().stop();
        SixStars.getInstance().getDeleteDrawable().stop();
        SixStars.getInstance().getButtonDrawable().stop();

        // Remove views that are still attached
        if (mButton != null) {
            mWindowManager.removeView(mCloseButton);
            mWindowManager.removeView(mButton);
        }
    }

}
