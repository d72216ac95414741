/*
 * Forwards calls from Unity to the store plugin held by the current activity, passing the activity
 * or its package name where the plugin needs them; Purchase and Subscribe differ only in the
 * subscribe flag.
 */
package com.dralanix.uniwebview;

public class StorePluginObject{
    public void GetProduct(String productJson){
        // The product lookup starts first, then owned in-app items are posted to the receipt
        // server again.
        AndroidPlugin.getActivity().mStorePlugin.GetProduct(productJson,AndroidPlugin.getActivity().getPackageName());
        AndroidPlugin.getActivity().mStorePlugin.CheckAlreadyPurchase(AndroidPlugin.getActivity());
    }
    public void Initialize(String gameObjectName,String playerID, String callbackURL){
        //PlayerIDはPostReceiptToBrilaviaServerで使う。
        AndroidPlugin.getActivity().mStorePlugin.Initialize(gameObjectName,playerID,callbackURL);
    }
    public void Purchase(String productID) {
        AndroidPlugin.getActivity().mStorePlugin.Purchase(productID,AndroidPlugin.getActivity(),false);
    }
    public void Subscribe(String productID) {
        AndroidPlugin.getActivity().mStorePlugin.Purchase(productID,AndroidPlugin.getActivity(),true);
    }
}
