package com.ixlevio.sixstars;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 *         SixStars Android library <br/>
 *         Used to prompt the user a rate our app.
 */
public class SixStars {
	/**
	 * Eagerly created singleton; all state is shared by every caller in the process.
	 */
	private static SixStars mInstance = new SixStars();
	private Context mContext;
	public static final String PREFS_NAME = "com.ixlevio.sixstars.Prefs";
	
	private boolean hasInitialized;
	private String mAppPackageName;
	private boolean mWantsToDisplay;
	private boolean mIsDisplaying;
	private boolean mIsBound;

	private Point mDefaultPosition; //Default position for the button
	private Point mButtonPosition;
	private float mPaddingLeft;
	private float mPaddingTop;
	private float mPaddingRight;
	private float mPaddingBottom;

	private SimpleScaleDrawable mButtonDrawable;
	private SimpleScaleDrawable mDeleteDrawable;
	private SimpleScaleDrawable mDeleteHighlightDrawable;
	
	private float mDeleteScale;
	
	private SixStarsEventHandler mEventHandler;
	private SixStarsService mService; //Service that displays the overlay
	
	private ArrayList<PointF> mAnchorPoints = new ArrayList<PointF>();
	
	/**
	 * @return the instance of the SixStars object
	 */
	public static SixStars getInstance() {
		return mInstance;
	}

	/**
	 * Initializes the Six Starts library with default settings.
	 * @param context The activity or application that's using the Six Stars API
	 */
	public void initialize(Context context) {
		// The context is replaced on every call, although the setup below runs only once for the
		// singleton.
		this.mContext = context;

		// only initialize once!
		if (!hasInitialized) {
			hasInitialized = true;

			boolean isNewLongVersion = false;
			String lastLongVersion = getSetting("AppVersion");
			String currentVersion = getAppVersion();

			// the app either wasn't initialized yet or its version changed
			if (!lastLongVersion.equals(currentVersion)) {
				isNewLongVersion = true;
				setSetting("AppVersion", currentVersion);
				// Per-version flags reset here; HasRatedEver and HasDisplayed persist across
				// versions.
				setSetting("HasRatedCurrentVersion", false);
				setSetting("IsDeleted", false);
			}

			// A package passed to initialize(context, appPackage) is already set here, so it is
			// kept even when the version changes.
			if (mAppPackageName == null) {
				mAppPackageName = getSetting("AppPackage");

				// cache the current app package, refreshing it on each new version
				if (mAppPackageName.length() == 0 || isNewLongVersion) {
					mAppPackageName = context.getPackageName();
					setSetting("AppPackage", mAppPackageName);
				}
			}
			
			//Add default anchor points
			addAnchorPoint(new PointF(0, 0));
			// Together with (0, 0) above, these are five anchors along the top, four each down the
			// right and left, and three along the bottom, each corner once.
			addAnchorPoint(new PointF(0.25f, 0));
			addAnchorPoint(new PointF(.5f, 0));
			addAnchorPoint(new PointF(.75f, 0));
			addAnchorPoint(new PointF(1, 0));
			addAnchorPoint(new PointF(1, 0.25f));
			addAnchorPoint(new PointF(1, 0.5f));
			addAnchorPoint(new PointF(1, 0.75f));
			addAnchorPoint(new PointF(1, 1));
			addAnchorPoint(new PointF(0, 0.25f));
			addAnchorPoint(new PointF(0, 0.5f));
			addAnchorPoint(new PointF(0, 0.75f));
			addAnchorPoint(new PointF(0, 1));
			addAnchorPoint(new PointF(0.25f, 1));
			addAnchorPoint(new PointF(0.5f, 1));
			addAnchorPoint(new PointF(0.75f, 1));
			
			setDeleteButtonScale(0.75f);
		}
	}

	/**
	 * Initializes the Six Starts library with a custom app package name.
	 * @param context The activity or application that's using the Six Stars API
	 * @param appPackage The application package name
	 */
	public void initialize(Context context, String appPackage) {
		this.mContext = context;
		// Set before initialize(context) so its stored-package lookup is skipped.
		this.mAppPackageName = appPackage;
		
		setSetting("AppPackage", mAppPackageName);
		
		// initialize properly
		initialize(context);
	}

	/**
	 * This can be called multiple times; nothing is shown if the button is already displaying or has been deleted.
	 */
	public void display() {
		// Check if service is active
		if (mService != null) {
			//Check if the user has deleted the button
			if(getBoolSetting("IsDeleted")) {
				Log.i("Six Stars", "Unable to display.  User has either deleted the button or already rated the current version of the app.");
				return;
			}
			
			//Mark that it has displayed
			setSetting("HasDisplayed", true);
			
			// Show the prompt
			if (!mWantsToDisplay && !mIsDisplaying){
				Log.i("Six Stars", "Displaying normally...");
				mService.showOverlay(mContext);
				mIsDisplaying = true;
			}
		} else {
			Log.i("Six Stars", "Rating pop-up could not be displayed - service was not connected.");

			// onServiceConnected shows the overlay once the binding completes.
			mWantsToDisplay = true; // service was not bound, but pop-up wants to display
		}
	}
	
	/** 
	 * The user has chosen to hide the button.  Future calls to display() will not show it
	 * until the app version changes or undeleteTheButton() is called.
	 */
	public void deleteTheButton() {
		setSetting("IsDeleted", true);
		hideOverlay();
	}
	
	/**
	 * Turns deletion off
	 */
	public void undeleteTheButton() {
		setSetting("IsDeleted", false);
	}
	
	/**
	 * Sets the default position for the button
	 * @param p Point location expressed in DP
	 */
	public void setDefaultPosition(Point p) {
		// Converts the caller's Point in place and stores that same object. A button drawable must
		// be set first.
		p.x = dpToPx(p.x);
		p.y = dpToPx(p.y);
		mButtonDrawable.getBounds().height();
		
		mDefaultPosition = p;
	}
	
	/**
	 * Returns the nearest anchor point considering the screen settings
	 * 
	 * @param point position of the drawable
	 */
	public Point getNearestAnchorPoint(Point point) {
		float nearest = Float.MAX_VALUE;
		Point nearestPoint = new Point(point.x, point.y);
		float button_width = mButtonDrawable.getBounds().width();
		float button_height = mButtonDrawable.getBounds().height();
		// Needs a connected service and a set button drawable, or this throws.
		int screen_width = mService.mScreenWidth;
		int screen_height = mService.mScreenHeight;
		
		float paddingLeft = SixStars.getInstance().getPaddingLeft();
		float paddingRight = SixStars.getInstance().getPaddingRight();
		float paddingTop = SixStars.getInstance().getPaddingTop();
		float paddingBottom = SixStars.getInstance().getPaddingBottom();
		
		for (PointF p : SixStars.getInstance().getAnchorPoints()) {
			// The anchor fraction spans the area between the paddings where the button still fits;
			// screen 1080, no padding, button 100 and x 0.5 give 490.
			float currentX = paddingLeft+(screen_width-(paddingLeft+paddingRight+button_width))*p.x;
			float currentY = paddingTop+(screen_height-(paddingTop+paddingBottom+button_height))*p.y;
			float distance = (float) Math.hypot(currentX - point.x, currentY - point.y);
			// Strict comparison keeps the first of equally near anchors; with no anchors the input
			// point comes back unchanged.
			if (distance < nearest) {
				nearest = distance;
				nearestPoint.x = (int) currentX;
				nearestPoint.y = (int) currentY;
			}
		}
		System.out.println("button: "+button_width+" "+button_height);
		System.out.println("Anchor: "+nearestPoint.x + " " + nearestPoint.y);
		return nearestPoint;
	}
	
	/**
	 * @return The default position for the button
	 */
	public Point getDefaultPosition() {
		return mDefaultPosition;
	}
	
	/**
	 * Open and bind the service
	 * @param context The activity or application that's using the Six Stars API
	 */
	public void bindService(Context context) {
		mContext = context;
		Log.i("Six Stars", "Service Bound");
		
		// Prevents a second binding of the same connection; the flag clears only in unbindService.
		if(!mIsBound) {
			boolean success = mContext.bindService(new Intent(mContext, SixStarsService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			
			if (success) {
				mIsBound = true;
			} else {
				mIsBound = false;
				Log.e("Six Stars" ,"The service was not bound, be sure the service is declared in your projects mainfest file.");
			}
		}
	}

	/**
	 * Unbind the service when finished
	 */
	public void unbindService() {
		Log.i("Six Stars", "Service Unbound");
		if (mIsBound) {
			// Hides the overlay before unbinding; mIsDisplaying is left set.
			if (mIsDisplaying) {
				mService.hideOverlay();
			}
			
			mContext.unbindService(serviceConnection);
			mIsBound = false;
		}
	}

	/**
	 * Displays a simple 2-choice prompt
	 * @param title
	 * @param message
	 * @param cancelButton
	 * @param confirmButton
	 */
	public void prompt(String title, String message, String cancelButton, String confirmButton) {
		if (mService != null) {
			mService.showRatingPrompt(title, message, cancelButton, confirmButton);
		}
	}

	/**
	 * Sets the padding for the edges
	 * @param top
	 * @param right
	 * @param bottom
	 * @param left
	 */
	public void setPadding(int top, int right, int bottom, int left) {
		// Argument order is top, right, bottom, left, unlike Android's left-first order; values
		// are used without dp conversion.
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
		mPaddingLeft = left;
	}

	/**
	 * @return the button drawable to display for the draggable button
	 */
	public SimpleScaleDrawable getButtonDrawable() {
		return mButtonDrawable;
	}

	/**
	 * Sets the drawable to display for the draggable button.
	 * @param buttonDrawable
	 */
	public void setButtonDrawable(Drawable buttonDrawable) {
		mButtonDrawable = new SimpleScaleDrawable(buttonDrawable);
	}

	/**
	 * @return the drawable to use when the draggable button is being deleted
	 */
	public SimpleScaleDrawable getDeleteDrawable() {
		return mDeleteDrawable;
	}

	/**
	 * Set the drawable to use when the draggable button is being deleted
	 * @param deleteDrawable
	 */
	public void setDeleteDrawable(Drawable deleteDrawable) {
		mDeleteDrawable = new SimpleScaleDrawable(deleteDrawable);
	}

	/**
	 * @return the drawable to use when the draggable button is being highlighted for deletion
	 */
	public SimpleScaleDrawable getDeleteHighlightDrawable() {
		return mDeleteHighlightDrawable;
	}

	/**
	 * Set the drawable to use when the draggable button is being highlighted for deletion
	 * @param deleteHighlightDrawable
	 */
	public void setDeleteHighlightDrawable(Drawable deleteHighlightDrawable) {
		mDeleteHighlightDrawable = new SimpleScaleDrawable(deleteHighlightDrawable);
	}

	public Point getButtonPosition() {
		// Falls back to the default position, sharing that object, or to (0, 100) in pixels when
		// none is set.
		if(mButtonPosition == null) {
			if(mDefaultPosition == null) {
				mButtonPosition = new Point(0, 100);
			} else {
				mButtonPosition = mDefaultPosition;
			}
		}
		
		return mButtonPosition;
	}
	
	public void setButtonPosition(Point pos) {
		mButtonPosition = pos;
	}
	
	public void hideOverlay() {
		// Needs a connected service; deleteTheButton relies on this too.
		mIsDisplaying = false;
		mService.hideOverlay();
	}

	/**
	 * Service connection that keeps hold of the bound service
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((SixStarsService.SixStarsServiceBinder) service).getService();

			// If mIsDisplaying is still true after a disconnect or unbind, reconnecting shows the
			// overlay again.
			if (mWantsToDisplay || mIsDisplaying) {
				mService.showOverlay(mContext);

				mIsDisplaying = true; // show is called on the service, so we're definitely looking
				mWantsToDisplay = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Until reconnection, display() only queues the request and prompt() does nothing.
			mService = null;
		}

	};

	/**
	 * Retrieves the current app version name, or a blank string if it can't be read.
	 */
	public String getAppVersion() {
		try {
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("Six Stars", "Could not get app version string.");
			return "";
		}
	}

	/**
	 * Pushes the user to the rate activity
	 */
	public void openRateURL() {
		Uri uri = Uri.parse(playStoreRateURL());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// A context outside an activity can start one only in a new task.
		if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("Six Stars", "No app can open the rate URL.");
			return;
		}

		// Flags are written only after the store opens, so a failed launch leaves them unchanged.
		setSetting("HasRatedCurrentVersion", true);
		setSetting("HasRatedEver", true);
	}
	
	public String playStoreRateURL() {
		return "market://details?id=" + mAppPackageName;
	}

	/**
	 * @return true if the user has rated the current version of the application
	*/
	public boolean hasRatedCurrentVersion() {
		return getBoolSetting("HasRatedCurrentVersion");
	}

	/**
	 * @return true if the user has rated any version of the application
	*/
	public boolean hasRatedEver() {
		return getBoolSetting("HasRatedEver");
	}

	/**
	 * @return true if the prompt has displayed at all for a given user
	*/
	public boolean hasDisplayed() {
		return getBoolSetting("HasDisplayed");
	}

	/**
	 * @return true if the user has deleted the button
	*/
	public boolean hasBeenDeleted() {
		return getBoolSetting("IsDeleted");
	}

	public float getPaddingTop() {
		return mPaddingTop;
	}

	public float getPaddingLeft() {
		return mPaddingLeft;
	}

	public float getPaddingBottom() {
		return mPaddingBottom;
	}

	public float getPaddingRight() {
		return mPaddingRight;
	}

	public SixStarsEventHandler getEventHandler() {
		return mEventHandler;
	}

	public void setEventHandler(SixStarsEventHandler eventHandler) {
		this.mEventHandler = eventHandler;
	}
	
	/**
	 * Anchors are fractions of the usable area, 0 to 1 on each axis. Duplicates are kept, and
	 * initialize adds its defaults to whatever is already here.
	 */
	public void addAnchorPoint(PointF p) {
		mAnchorPoints.add(p);
	}
	
	public ArrayList<PointF> getAnchorPoints() {
		// Returns the live list, so changes by the caller affect anchor lookup.
		return mAnchorPoints;
	}
	
	/**
	 * Call after initialize to replace the default anchors.
	 */
	public void clearAnchorPoints() {
		mAnchorPoints.clear();
	}
	
	public void setDeleteButtonScale(float scale) {
		mDeleteScale = scale;
	}
	
	public float getDeleteButtonScale() {
		return mDeleteScale;
	}

	/**
	 * Sets a Boolean setting.
	 * @param setting The string description of the setting name
	 * @param value The Boolean value to associate with the setting name
	*/
	public void setSetting(String setting, boolean value) {
		// commit writes before returning, so every setting costs a synchronous write.
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(setting, value);
	
		editor.commit();
	}
	
	/**
	 * Sets a String setting.
	 * @param setting The string description of the setting name
	 * @param value The string value to associate with the setting name
	*/
	public void setSetting(String setting, String value) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(setting, value);
	
		editor.commit();
	}

	/**
	 * Retrieves a String setting.
	 * @param setting The setting name associated with the String setting
	 * @return the value of a setting, or returns a blank string if it's not set
	*/
	public String getSetting(String setting) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString(setting, "");
	}

	/**
	 * Retrieves a Boolean setting.
	 * @param setting The setting name associated with the Boolean setting
	 * @return the value of a setting, or returns false if it's not set
	*/
	public boolean getBoolSetting(String setting) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean(setting, false);
	}
	
	/**
	 * Converts a DP value to pixels
	 * @param dp The value in DP
	 * @return The value in pixels
	 */
	public int dpToPx(int dp) {
		if(mContext != null) {
			DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
			// density is the density bucket against 160 dpi, so at 320 dpi 10 dp becomes 20 px.
			// Without a context the value is returned unchanged.
			dp = Math.round(dp  * displayMetrics.density);
		}
		
	    return dp;
	}
}
