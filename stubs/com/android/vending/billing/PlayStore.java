// Stand-in for the store's billing service, bound by StorePlugin. It answers unpaid: a purchase
// is canceled unless a test's own call pay(productId) has paid for it. A paid purchase hands back
// its signed data through BUY_INTENT, and the item stays owned until it is consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PlayStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Set<String> paid = new HashSet<>();
    // purchaseToken -> {type, purchase data, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public PlayStore(Context context) {
        this.context = context;
    }

    public synchronized void pay(String productId) {
        paid.add(productId);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", productId).put("type", type).toString());
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        // Unlike the real store, which shows a purchase screen, the outcome is decided here:
        // without an earlier pay(sku) it answers code 1 at once, and each pay allows only one
        // purchase.
        if (!paid.remove(sku)) {
            return response(1);
        }
        String token = digest(packageName + "/" + sku + "/" + type + "/" + developerPayload);
        String data;
        try {
            data = new JSONObject().put("productId", sku).put("packageName", packageName)
                    .put("purchaseToken", token).put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        // The signature is a SHA-256 hash of the data, not one made with the store's key as on a
        // real device.
        String signature = digest(data);
        owned.put(token, new String[]{type, data, signature});
        Intent result = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, token.hashCode(), result, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] item : owned.values()) {
            if (item[0].equals(type)) {
                data.add(item[1]);
                signatures.add(item[2]);
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    private static String digest(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
