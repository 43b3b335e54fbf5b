/*
 * Wraps the Play Store in-app billing service (API version 3) for one-time "inapp" products.
 * connect binds the service, stores the binder proxy in mService and calls the connection handler;
 * getSkuDetails, restorePurchases and buySku then call through mService. A finished purchase,
 * whether from the buy flow's activity result or replayed by restorePurchases, goes through
 * validatePurchase. It parses the purchase JSON and passes the data and signature to
 * TapeACallSDK.postInAppPurchase, whose outcome is mapped onto an IABPurchaseValidationHandler.
 * Callers should wait for onConnected before the other calls and call shutdown to unbind.
 */
package com.ixlevio.tapeacall;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ixlevio.tapeacall.sdk.TapeACallSDK;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IABManager {

    private Context mContext;
    private IABManagerConnectionHandler mHandler;
    private ServiceConnection mServiceConnection;
    private IInAppBillingService mService;
    /**
     * Holds the return value of bindService, so shutdown unbinds only a binding that was actually
     * made.
     */
    private boolean isBound;
    /**
     * The activity result carrying this request code holds the Intent that validatePurchase reads.
     */
    public static final int BILLING_REQUEST_CODE = 1001;
    /**
     * Replaced with a fresh random value on every buySku call and sent with that call's buy
     * intent.
     */
    private String developerPayload;

    public IABManager(Context context) {
        this.mContext = context;
    }

    public void connect(IABManagerConnectionHandler connectionHandler) {
        this.mHandler = connectionHandler;
        this.mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Once mService is non-null, the other methods treat the service as ready.
                mService = IInAppBillingService.Stub.asInterface(service);
                // mService is assigned before this callback, so calls made inside onConnected can
                // already use the service.
                mHandler.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // While this is null, getSkuDetails reports an error and buySku returns -2, until
                // the system reconnects.
                mService = null;
            }
        };

        // setPackage makes the service intent explicit, which Android 5 and later require for
        // bindService. If this returns false, onConnected is never called.
        isBound = mContext.bindService(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                mServiceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    /**
     * Runs the query on an AsyncTask worker thread, so the handler's callbacks also run off the UI
     * thread.
     */
    public void getSkuDetails(ArrayList<String> skuList, final SkuDetailHandler handler) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        AsyncTask skuLoadTask = new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... objects) {
                SkuDetailHandler handler = (SkuDetailHandler) objects[0];
                try {
                    Bundle querySkus = (Bundle) objects[1];
                    if (mService != null) {
                        // The returned bundle is passed on unchanged, so the handler must check
                        // its RESPONSE_CODE and read the details list itself.
                        Bundle skuDetails = mService.getSkuDetails(
                                3,
                                mContext.getPackageName(),
                                "inapp",
                                querySkus
                        );
                        handler.onLoaded(skuDetails);
                    } else {
                        handler.onError(new Exception("Service was disconnected"));
                    }
                } catch (RemoteException e) {
                    handler.onError(e);
                }

                return null;
            }
        };

        // The argument order must match the casts in doInBackground: objects[0] is the handler and
        // objects[1] is the query bundle.
        skuLoadTask.execute(handler, querySkus);
    }

    public void restorePurchases(final IABPurchaseValidationHandler handler) {
        AsyncTask restoreTask = new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... voids) {
                try {
                    // A null continuation token asks for the first page of owned items.
                    Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // When the response is nonzero, the handler gets no callback at all.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String>  purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String>  signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken =
                                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        // Each owned purchase is re-validated as if it had just been bought
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);
                            // Builds an Intent with the same extras as a buy-flow result.
                            // RESPONSE_CODE 0 sends it down validatePurchase's success branch.
                            Intent purchaseIntent = new Intent();
                            purchaseIntent.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                            purchaseIntent.putExtra("INAPP_DATA_SIGNATURE", signature);
                            purchaseIntent.putExtra("RESPONSE_CODE", 0);
                            validatePurchase(purchaseIntent, handler);
                        }
                    }
                } catch (RemoteException e) {
                    handler.onError(e.getLocalizedMessage());
                }

                return null;
            }
        };

        restoreTask.execute();
    }

    /**
     * Returns -2 when the service is not connected and -1 on a remote or intent-sender failure.
     * Otherwise it returns Play's RESPONSE_CODE, where 0 means the purchase screen was launched.
     */
    public int buySku(String sku, android.app.Activity activity) {
        try {
            if (mService == null) return -2;
            developerPayload = randomString();
            Bundle buyIntentBundle = mService.getBuyIntent(
                    3, mContext.getPackageName(), sku, "inapp", developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The outcome arrives later in the activity's onActivityResult with
                // BILLING_REQUEST_CODE. That Intent is what validatePurchase expects.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        BILLING_REQUEST_CODE, new Intent(),
                        0, 0, 0);
            }
            return response;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public void validatePurchase(Intent data, final IABPurchaseValidationHandler handler) {
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // A missing extra defaults to 1. Every code except 0 falls to the default branch, and the
        // handler is not called.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 1);

        switch (responseCode) {
            case 0:
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    final String sku = jo.getString("productId");
                    // getString throws JSONException when a key is absent, and that exception
                    // reaches handler.onError below.
                    final String payload = jo.getString("developerPayload");

                    TapeACallSDK SDK = AppController.singleton.TapeACallSDK;
                    // The SDK outcome maps as follows: approved goes to onPurchaseValdiated,
                    // declined and error go to onError with the SDK message, and deactivated calls
                    // AppController instead of the handler.
                    SDK.postInAppPurchase(purchaseData, dataSignature,
                        SDK.new postInAppPurchaseHandler() {
                            @Override
                            public void onDeactivated() {
                                // In this branch the validation handler receives neither a success
                                // nor an error callback.
                                AppController.singleton.deactivate(null);
                            }

                            @Override
                            public void onError(String message, int code) {
                                Log.v("DEBUG",
                                        "postInAppPurchaseHandler onError: " + code +
                                        " - " + message);
                                handler.onError(message);
                            }

                        @Override
                            public void onApproved(String productID, String orderID) {
                                Log.v("DEBUG",
                                        "postInAppPurchaseHandler onApproved: " +
                                        productID + " - " + orderID);
                                handler.onPurchaseValdiated();
                            }

                            @Override
                            public void onDeclined(String message) {
                                Log.v("DEBUG",
                                        "postInAppPurchaseHandler onDeclined: " + message);
                                handler.onError(message);
                            }
                        });
                } catch (JSONException e) {
                    handler.onError(e.getLocalizedMessage());
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * nextInt(20) yields 0 to 19, so the length is 12 to 31. For example, a draw of 5 gives a
     * 17-character string.
     */
    public static String randomString() {

        SecureRandom generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = generator.nextInt(20) + 12;
        char tempChar;

        // Printable ASCII characters from 32 to 127
        for (int i = 0; i < randomLength; i++) {
            // nextInt(96) gives 0 to 95, which becomes character codes 32 to 127 after the offset.
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }

        return randomStringBuilder.toString();
    }

    /**
     * mService is left as it is. Resetting isBound means a second call does not unbind again.
     */
    public void shutdown() {
        if (mServiceConnection != null && isBound) {
            mContext.unbindService(this.mServiceConnection);
            isBound = false;
        }
    }

    /**
     * The handler classes are non-static inner classes, so callers create them through an
     * instance, as in manager.new IABManagerConnectionHandler() { ... }.
     */
    public abstract class IABManagerConnectionHandler {
        public abstract void onConnected();
    }

    /**
     * Exactly one of these methods is called per getSkuDetails request, on the worker thread.
     */
    public abstract class SkuDetailHandler {
        public abstract void onLoaded(Bundle skus);
        public abstract void onError(Exception e);
    }

    /**
     * Used by validatePurchase and by each purchase that restorePurchases replays. A restore with
     * several owned items can therefore trigger several callbacks.
     */
    public abstract class IABPurchaseValidationHandler {
        public abstract void onPurchaseValdiated();
        public abstract void onError(String message);
    }
}
