// Stand-in for the Google Play in-app billing service, used by the tests and the start; not part
// of the app. Nothing is bought by the app's own calls: only completePurchase(), called by a test,
// records a purchase. The "signature" is Base64 of the SHA-256 of the purchase data's UTF-8 bytes
// (no real key is involved).
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {

    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    /** Price text answered for every product. */
    public String price = "$4.99";

    private final Context context;
    private String pendingSku;
    private String pendingPayload;
    /** sku -> {purchase data, signature}, in purchase order. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public BillingService(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                try {
                    details.add(new JSONObject().put("productId", id).put("price", price)
                            .put("title", "Upgrade (" + id + ")").toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (owned.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", 7); // item already owned
            return b;
        }
        pendingSku = sku;
        pendingPayload = developerPayload;
        Intent intent = new Intent(PURCHASE_ACTION);
        intent.putExtra("sku", sku);
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), sigs = new ArrayList<>();
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            items.add(e.getKey());
            data.add(e.getValue()[0]);
            sigs.add(e.getValue()[1]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        b.putString("INAPP_CONTINUATION_TOKEN", null);
        return b;
    }

    /**
     * Completes the purchase started by the last getBuyIntent: records it as owned and returns the
     * result Intent the store would hand back to onActivityResult.
     */
    public synchronized Intent completePurchase() {
        if (pendingSku == null) throw new IllegalStateException("no purchase in progress");
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA.0000-" + UUID.randomUUID().toString().substring(0, 8))
                    .put("productId", pendingSku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", pendingPayload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(data);
        owned.put(pendingSku, new String[] {data, signature});
        pendingSku = null;
        pendingPayload = null;
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", data);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        return result;
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
