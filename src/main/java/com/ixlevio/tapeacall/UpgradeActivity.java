/*
 * Drives a single in-app upgrade purchase screen. onCreate either starts the purchase at once or
 * waits for billing broadcasts, beginPurchase asks the billing manager to buy the configured
 * product, and onActivityResult validates a finished purchase before restarting the app through
 * AppController. Errors from every stage end in an alert whose dismissal finishes the activity.
 * The static active flag, kept by the lifecycle methods, decides whether alerts may be shown, and
 * receiverRegistered pairs the broadcast registration made in onCreate with its removal in onStop.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.TextView;

public class UpgradeActivity extends Activity {

    /**
     * Static, so it is shared by every instance of this class; it is true from onStart or onResume
     * until onPause or onStop, and every dialog path checks it before showing anything.
     */
    private static boolean active = false;
    /**
     * Set only when onCreate registers the receiver, so onStop unregisters at most once and skips
     * unregistering on the path that purchases immediately.
     */
    private boolean receiverRegistered = false;
    private TextView mainLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        mainLabel = findViewById(R.id.main_label);
        mainLabel.setText(AppController.singleton.Translator.translate("RETRIEVING_PRODUCT"));
        // A stored billing error causes billing setup to run again. The receiver is registered
        // before the setup call, so a broadcast sent during setup already finds it.
        if (AppController.singleton.billingError != null) {
            receiverRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(iapBroadcastReciever, new IntentFilter("iap-data-loaded"));
            LocalBroadcastManager.getInstance(this).registerReceiver(iapBroadcastReciever, new IntentFilter("iap-data-error"));
            AppController.singleton.setupBillingManager();
        } else if (AppController.singleton.iapDetails == null) {
            receiverRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(iapBroadcastReciever, new IntentFilter("iap-data-loaded"));
            LocalBroadcastManager.getInstance(this).registerReceiver(iapBroadcastReciever, new IntentFilter("iap-data-error"));
        } else {
            beginPurchase();
        }
    }

    private BroadcastReceiver iapBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing responseCode extra reads as -1, so it takes the error branch like any
            // other non-zero code.
            int responseCode = intent.getIntExtra("responseCode", -1);
            if (responseCode == 0) {
                beginPurchase();
            } else {
                // While the activity is not active, the error is dropped and the activity stays
                // open.
                if (active) {
                    AlertDialog alert = AppController.singleton.createErrorAlert(UpgradeActivity.this, intent.getStringExtra("title"),
                            intent.getStringExtra("description"));
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            UpgradeActivity.this.finish();
                        }
                    });
                    alert.show();
                }
            }
        }
    };

    public void beginPurchase() {
        mainLabel.setText(AppController.singleton.Translator.translate("CREATING_IN_APP_PURCHASE"));
        // The returned code picks the branch: -2 ends the screen with a failure alert, 7 restores
        // the existing purchase, and any other value takes no action in this method.
        int responseCode = AppController.singleton.billingManager.buySku(AppController.singleton.billingProductID, this);
        if (responseCode == -2) {
            finishWithAlert(AppController.singleton.Translator.translate("PURCHASE_FAILED"),
                    AppController.singleton.Translator.translate("UNABLE_TO_UPGRADE"));
        } else if (responseCode == 7) {
            // Item already owned: restore the existing purchase
            AppController.singleton.billingManager.restorePurchases(AppController.singleton.billingManager.new IABPurchaseValidationHandler() {
                @Override
                public void onPurchaseValdiated() {
                    // The validation callback is moved onto the UI thread before the dialog is
                    // built.
                    UpgradeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alert = AppController.singleton.createErrorAlert(UpgradeActivity.this, AppController.singleton.Translator.translate("THANK_YOU"),
                                    AppController.singleton.Translator.translate("UPGRADE_PURCHASE_COMPLETE"));
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The restart happens only after the user dismisses the
                                    // thank-you alert.
                                    AppController.singleton.upgradeRestart(UpgradeActivity.this);
                                }
                            });
                            alert.show();
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    UpgradeActivity.this.finishWithAlert(AppController.singleton.Translator.translate("ERROR"), message);
                }
            });
        }
    }

    /**
     * Billing callbacks may call this from any thread, so all dialog work is posted to the UI
     * thread. If the activity is not active when the runnable runs, nothing is shown and finish is
     * not called.
     */
    public void finishWithAlert(final String title, final String description) {
        UpgradeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    AlertDialog alert = AppController.singleton.createErrorAlert(UpgradeActivity.this, title, description);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            UpgradeActivity.this.finish();
                        }
                    });
                    alert.show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the billing request are handled. A non-OK result code, such as a
        // cancelled purchase, just closes the screen.
        if (requestCode == IABManager.BILLING_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                AppController.singleton.billingManager.validatePurchase(data, AppController.singleton.billingManager.new IABPurchaseValidationHandler() {
                    @Override
                    public void onPurchaseValdiated() {
                        UpgradeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When the screen is no longer in front, the app restarts at once
                                // with no dialog and a null activity. Otherwise the restart waits
                                // until the thank-you alert is dismissed.
                                if (!active) {
                                    AppController.singleton.upgradeRestart(null);
                                } else {
                                    AlertDialog alert = AppController.singleton.createErrorAlert(UpgradeActivity.this, AppController.singleton.Translator.translate("THANK_YOU"),
                                            AppController.singleton.Translator.translate("UPGRADE_PURCHASE_COMPLETE"));
                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            AppController.singleton.upgradeRestart(UpgradeActivity.this);
                                        }
                                    });
                                    alert.show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        UpgradeActivity.this.finishWithAlert(AppController.singleton.Translator.translate("ERROR"), message);
                    }
                });
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upgrade, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        // The receiver was registered under two filters, and this single unregister call removes
        // it from both. The flag is cleared first, so a later onStop skips this block.
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(iapBroadcastReciever);
        }
    }
}
