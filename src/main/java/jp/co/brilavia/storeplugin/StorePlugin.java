/*
 * Bridges a Unity game to the Android in-app billing service and to a receipt server. bindService
 * connects to the billing service, and mService stays null until that connection arrives.
 * Initialize stores the Unity target object, player ID and receipt URL. Both must run before the
 * other calls, which use these fields. GetProduct and PostReceiptToBrilaviaServer do their work on
 * AsyncTask background threads, and each reports its result to Unity through UnitySendMessage. A
 * purchase runs in two steps: Purchase launches the store's buy flow, and onActivityCallback later
 * receives its result and posts the receipt, which the server must confirm.
 */
package jp.co.brilavia.storeplugin;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePlugin{
    static final int RC_REQUEST = 10001;

    /**
     * These are the names of Unity methods that are called on the game object set in Initialize.
     */
    private static String productRequestSuccessCallback="CallFromSKRequestSuccess";
    private static String productRequestFailureCallback="CallFromSKRequestError";
    private static String paymentSuccessCallback="CallFromPaymentTransactionSuccess";
    private static String paymentFailureCallback="CallFromPaymentTransactionFail";
    private static String paymentCancelCallback="CallFromPaymentTransactionCancel";
    private static String base64EncodedPublicKey="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkAYXR3pR7EviJ0f40gu14S/sZvL0Ino72jIhAa5fwvEXKBrmlpr/gi20VMlWF/xu8Vz7UA4mgpZsdyHg95qBxF9rH7zeftTDk64vif65sgsuvGvHq1AV+kMYCy+LxRArftBlFqcn/J6dKhyaGu6lSpWdKx7191rNqeoO471eYK62IQvhIPkI+pqrIWAMpYmzLrUKeCItvBL9YwcS2yGo6C9NgMtrsOCNYIOdfDYaHr5SMgVu+1WWd9hd1vZaji10O8l4BxFWporf7Fbewa55Ub3+Y3/pJRrZdrrpm65nS8x1JCMVdPHRmbi7lbTnjG8efFwStyAJuZPzOU3e2WL9pQIDAQAB";

    /**
     * The codes 0 to 8 are compared with the billing service's RESPONSE_CODE. Codes from 1008 up
     * are produced here: 1008 when receipt retries run out, 1009 for a RemoteException in Purchase
     * and 1010 for a SendIntentException.
     */
    public static final Integer BILLING_RESPONSE_RESULT_OK=0;
    public static final Integer BILLING_RESPONSE_RESULT_USER_CANCELED=1;
    public static final Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE=3;
    public static final Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE=4;
    public static final Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR=5;
    public static final Integer BILLING_RESPONSE_RESULT_ERROR=6;
    public static final Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED=7;
    public static final Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED=8;
    public static final Integer BILLING_RESPONSE_RESULT_TOO_RETRY=1008;
    public static final Integer BILLING_RESPONSE_RESULT_NETWORK_ERROR=1009;
    public static final Integer BILLING_RESPONSE_RESULT_UNKNOWN_ERROR=1010;
    public static final Integer BILLING_RESPONSE_RESULT_JSON_PARSE_ERROR=1011;

    /**
     * Set only by Initialize. mPlayerID is sent as session_id, mCallbackURL is the receipt POST
     * target, and mUnityGameObjectName receives every Unity message.
     */
    private String mPlayerID;
    private String mCallbackURL;
    private String mUnityGameObjectName;

    /**
     * Assigned in onServiceConnected and cleared on disconnect, so calls that use it need the
     * asynchronous bind to have completed.
     */
    private IInAppBillingService mService;
    private String tag = "StorePlugin";

    private void SendMessageToUnity(String methodName, String params){
        UnityPlayer.UnitySendMessage(mUnityGameObjectName, methodName,params);
        Log.d(tag,mUnityGameObjectName + ":" + methodName + ":" + params);
    }

    /**
     * setPackage limits the intent to the com.android.vending package. The binding result arrives
     * later through mServiceConnection, not from this call.
     */
    public void bindService(Activity activity) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clearing the field turns a second call into a no-op instead of a second unbind.
     */
    public void unbindService(Activity activity){
        if (mServiceConnection != null) {
            activity.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    /**
     * The callbacks keep mService in step with the binding's state.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * API version 3 with a null continuation token asks only for the first page of owned "inapp"
     * items. A non-OK response is ignored, and a RemoteException is only printed.
     */
    public void CheckAlreadyPurchase(Activity activity){
        Log.i(tag, "check already purchase.");
        try {
            //get purchased list
            Bundle owned_items = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
            int responseCode = owned_items.getInt("RESPONSE_CODE");
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> data_list = owned_items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signature_list = owned_items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are parallel, so index i in one matches index i in
                // the other.
                for (int i = 0; i < data_list.size(); i++) {
                    String purchase_data = data_list.get(i);
                    Log.i(tag, "purchase data :" + purchase_data);
                    String signature = signature_list.get(i);
                    // Only the first four characters of the signature are logged.
                    Log.i(tag, "signature :" + signature.substring(0, 4) + "..." );
                    //アイテムごとにサーバーにレシートを送って復元を行う。
                    PostReceiptToBrilaviaServer(purchase_data, signature, activity);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void Initialize(String gameObjectName, String playerID, String callbackURL){
        //PlayerIDはPostReceiptToBrilaviaServerで使う。
        mPlayerID = playerID;
        mCallbackURL = callbackURL;
        mUnityGameObjectName = gameObjectName;
    }

    /**
     * Maps a response code to a Unity callback and message. For example, 1 goes to the cancel
     * callback with "Cancel", 7 gives "Purchase Failure. Please restart application. error code
     * =7", and 1008 falls to the generic message.
     */
    private void SendMessageToUnity(int responseCode){
        String Callback;
        String Message;
        if(responseCode == BILLING_RESPONSE_RESULT_OK){
            Callback=paymentSuccessCallback;
            Message="Success";
        }else if(responseCode== BILLING_RESPONSE_RESULT_USER_CANCELED){
            Callback=paymentCancelCallback;
            Message="Cancel";
        }else{
            Callback=paymentFailureCallback;
            if (responseCode == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                Message="Purchase Failure. Please update your android version"+responseCode;
            }else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {
                Message="Purchase Failure. Something wrong. error code = "+responseCode;
            }else if (responseCode == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR) {
                Message="Purchase Failure. Something wrong. error code = "+responseCode;
            }else if (responseCode == BILLING_RESPONSE_RESULT_ERROR) {
                Message="Purchase Failure. Something wrong. error code = "+responseCode;
            }else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                Message = "Purchase Failure. Please restart application. error code =" + responseCode;
            }else{
                Message = "Purchase Failure. Something wrong. error code = "+responseCode;
            }
        }
        SendMessageToUnity(Callback,Message);
    }
    /**
     * A subscription selects type "subs" with request code 2001, and anything else selects "inapp"
     * with 1001. onActivityCallback recognises only these two codes, and only 1001 leads to
     * consumption. A non-OK buy-intent response is reported to Unity at once. Otherwise the
     * outcome comes back later through the activity's result.
     */
    public void Purchase(String productID,Activity activity,boolean subscribe){

        String packageName=activity.getPackageName();
        Log.d(tag,"purchase "+productID);
        try {
            String purchaseType = "inapp";
            int requestCode=1001;
            if(subscribe){
                purchaseType="subs";
                requestCode=2001;
            }
            // The developer payload is always the fixed string "developerPayload".
            Bundle buy_intent_bundle = mService.getBuyIntent(3, packageName, productID, purchaseType, "developerPayload");
            Integer responseCode = buy_intent_bundle.getInt("RESPONSE_CODE");
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pending_intent = buy_intent_bundle.getParcelable("BUY_INTENT");
                // An empty fill-in intent and zero flags launch the PendingIntent unchanged.
                activity.startIntentSenderForResult(pending_intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } else {
                SendMessageToUnity(responseCode);
            }
        } catch (RemoteException e) {
            // The message mapping turns 1009 into the generic "Something wrong. error code = 1009"
            // failure.
            SendMessageToUnity(BILLING_RESPONSE_RESULT_NETWORK_ERROR);
        } catch (IntentSender.SendIntentException e) {
            SendMessageToUnity(BILLING_RESPONSE_RESULT_UNKNOWN_ERROR);
        }

    }

    
	/**
	 * Returns true only for the two request codes set by Purchase, so the caller can tell the
	 * result was handled here. The receipt post starts at retry count 0.
	 */
	public Boolean onActivityCallback(int requestCode, Intent data, Activity activity) {
	    Log.d(tag,"-----onActivityResult " + requestCode);
	    Boolean ret_val = false;
	    if ( (requestCode == 1001) || (requestCode == 2001) ) {
	    	ret_val = true;
	    	PostReceiptToBrilaviaServer(requestCode, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"), 0, activity);
	    }
	    return ret_val;
	}
    
    private void PostReceiptToBrilaviaServer(String purchase_data, String signature_data, Activity activity){
        PostReceiptToBrilaviaServer(1001, purchase_data, signature_data, 0, activity);
    }
    /**
     * Each call runs one HTTP attempt on a new AsyncTask. methodName and methodParams are set only
     * when the server gives a final answer, and mResultCode only when retries run out.
     * onPostExecute, on the UI thread, therefore sends at most one message, and a task that
     * started a retry sends none, leaving the report to the newer task.
     */
    private void PostReceiptToBrilaviaServer(final int requestCode,final String purchase_data, final String signature, final int count, final Activity activity){
        Log.d(tag,"PostReceipt "+requestCode);
        new AsyncTask<Void, Void, Void>(){
            String methodName=null;
            String methodParams=null;
            int mResultCode=-1;
            @Override protected Void doInBackground(Void... params) {
                DefaultHttpClient httpclient = null;
                // count starts at 0, so at most 16 attempts (counts 0 to 15) are made. The 17th
                // call stops without a request and reports 1008 through the generic failure
                // message.
                if(count>15){
                    mResultCode = BILLING_RESPONSE_RESULT_TOO_RETRY;
                    return null;
                }

                try {
                    // purchase_data must be JSON. A parse failure lands in the catch below and
                    // counts as a failed attempt.
                    JSONObject jsonpurchase_data = new JSONObject(purchase_data);
                    JSONObject jSendData=new JSONObject();
                    jSendData.put("session_id",mPlayerID);
                    // The receipt goes out twice: as Base64 of its UTF-8 bytes and as the parsed
                    // object under product_data.
                    jSendData.put("base64receipt", Base64.encodeToString(purchase_data.getBytes("UTF-8"), Base64.DEFAULT));
                    jSendData.put("signature", signature);
                    jSendData.put("product_data", jsonpurchase_data);

                    HttpPost request = new HttpPost(mCallbackURL);
                    request.setHeader("Content-type", "application/json");
                    StringEntity se = new StringEntity(jSendData.toString());

                    request.setEntity(se);

                    httpclient = new DefaultHttpClient();
                    // Any status other than 200 becomes the "error" sentinel. Only a 200 body is
                    // read, as UTF-8.
                    String android_receipt = httpclient.execute(request, new ResponseHandler<String>() {
                        @Override
                        public String handleResponse(HttpResponse httpResponse) throws IOException {
                            switch (httpResponse.getStatusLine().getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                                default:
                                    return "error";
                            }
                        }
                    });
                    Log.i(tag, "android_receipt  : " + android_receipt);
                    // On the sentinel, the task waits one second, then posts again with count + 1.
                    if(android_receipt == "error"){
                        try{
                            Thread.sleep(1000);
                        }catch(InterruptedException e){
                        }
                        PostReceiptToBrilaviaServer(requestCode, purchase_data, signature, count + 1, activity);
                    }else{
                        // Only in-app purchases (1001) are consumed; subscriptions are not.
                        // Consumption happens before the reply's "result" is read, so a reply with
                        // result false still consumes the item.
                        if(requestCode==1001) {
                            mService.consumePurchase(3, activity.getPackageName(), jsonpurchase_data.getString("purchaseToken"));
                        }
                        // The reply must be JSON with a boolean "result". When it is true, its
                        // "product_data" object is forwarded to the success callback. When it is
                        // false, the whole reply goes to the failure callback. A missing key
                        // throws and is retried by the catch.
                        JSONObject json = new JSONObject(android_receipt);
                        if(json.getBoolean("result")) {
                            methodName = paymentSuccessCallback;
                            methodParams = json.getJSONObject("product_data").toString();
                        }else{
                            methodName = paymentFailureCallback;
                            methodParams = android_receipt;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, whether from JSON, encoding, HTTP or consumePurchase, is
                    // logged and then retried with count + 1.
                    Log.e(tag, e.toString());
                    PostReceiptToBrilaviaServer(requestCode, purchase_data, signature, count + 1, activity);
                }
                finally {
                    if (httpclient != null) {
                        // The connection manager is shut down on every exit path that created a
                        // client.
                        httpclient.getConnectionManager().shutdown();
                    }
                }
                return null;
            }
            @Override protected void onPostExecute(Void result) {
                // A server answer takes precedence, and the retry-exhaustion code is sent only
                // when no answer was recorded.
                if(methodName!=null){
                    SendMessageToUnity(methodName, methodParams);
                }else if(mResultCode!=-1) {
                    SendMessageToUnity(mResultCode);
                }
            }        }.execute();
    }

    /**
     * Each entry of the input array needs "product_type" and "product_id". Entries typed "inapp"
     * or "subs" are grouped, and other types are ignored. Each non-empty group is queried
     * separately, and the results are merged into one array with in-app details first. For
     * example,
     * [{"product_type":"inapp","product_id":"a"},{"product_type":"subs","product_id":"b"}] makes
     * two queries and returns a's details, then b's. An empty array sends "[]" as a success.
     */
    public void GetProduct(final String productJsonString,final String packageName) {

        new AsyncTask<Void, Void, Void>(){
            String methodName;
            String methodParams;
            @Override protected Void doInBackground(Void... params) {
                try {
                    JSONArray productsJson = new JSONArray(productJsonString);
                    ArrayList<String> products_inapp=new ArrayList<String>();
                    ArrayList<String> products_subs=new ArrayList<String>();
                    for (int i = 0; i < productsJson.length(); i++) {
                        if (productsJson.getJSONObject(i).getString("product_type").equals("inapp")) {
                            products_inapp.add(productsJson.getJSONObject(i).getString("product_id"));
                        }
                        if (productsJson.getJSONObject(i).getString("product_type").equals("subs")) {
                            products_subs.add(productsJson.getJSONObject(i).getString("product_id"));
                        }
                    }

                    ArrayList<String> details_appended = new ArrayList<String>();
                    JSONArray results=new JSONArray();

                    //アイテム問い合わせ
                    if(products_inapp.size()>0){
                        Bundle querySkus_inapp= new Bundle();
                        querySkus_inapp.putStringArrayList("ITEM_ID_LIST", products_inapp);
                        Bundle details_inapp = mService.getSkuDetails(3, packageName, "inapp", querySkus_inapp);
                        // Each DETAILS_LIST entry is a JSON string, which is parsed and appended
                        // to the result.
                        for (String thisResponse : details_inapp.getStringArrayList("DETAILS_LIST")) {
                            JSONObject object = new JSONObject(thisResponse);
                            results.put(object);
                        }
                    }
                    if(products_subs.size()>0){
                        Bundle querySkus_subs= new Bundle();
                        querySkus_subs.putStringArrayList("ITEM_ID_LIST", products_subs);
                        Bundle details_subs = mService.getSkuDetails(3, packageName, "subs", querySkus_subs);
                        for (String thisResponse : details_subs.getStringArrayList("DETAILS_LIST")) {
                            JSONObject object = new JSONObject(thisResponse);
                            results.put(object);
                        }
                    }

                    methodName=productRequestSuccessCallback;
                    methodParams=results.toString();
                } catch ( RemoteException e) {
                    // A RemoteException is reported as "network error", while a malformed input or
                    // detail string is reported as "invalid request".
                    methodName=productRequestFailureCallback;
                    methodParams="network error";
                } catch (JSONException e){
                    methodName=productRequestFailureCallback;
                    methodParams="invalid request";
                }
                return null;
            }
            @Override protected void onPostExecute(Void result) {
                // Both catch paths and the success path set methodName, so a message is sent
                // whenever the task ends through them.
                SendMessageToUnity(methodName, methodParams);
            }        }.execute();
    }
}
