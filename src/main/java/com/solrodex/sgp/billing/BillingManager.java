/*
 * Wraps a Google Play BillingClient for one-time ("inapp") products: it connects, loads product
 * details, launches a purchase, receives purchase results, lists owned purchases and consumes
 * them. Callers are expected to run setup or startSetup first; its connection callback sets
 * connected and setupComplete, which lets isReady() pass. A product query then fills
 * skuDetailsMap, which launchPurchaseFlow needs to find the product to buy. Purchase results
 * arrive through onPurchasesUpdated and go to the listener stored by launchPurchaseFlow. dispose
 * ends the connection and drops the activity and listener references.
 */
package com.solrodex.sgp.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.billing2.SkuDetailsInfo;
import com.solrodex.sgp.billing2.SkuOrder;
import com.solrodex.sgp.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener  {
    /*******************************************************************************
     * クラス定義
     *******************************************************************************/
    public interface PurchaseListener {
        /**
         * Receives the codes produced in this class: -1002 for an OK result with no purchases or
         * unparsable purchase data, -1005 for a user cancel, -1000 for other billing failures, or
         * the raw billing response code when launchBillingFlow itself refuses to start.
         */
        void onPurchaseErrow(int errorCode, String errorMessage);
        void onPurchaseFinished(int result, String message, Purchase2 purchase);
    }

    /**
     * For each consumeAsync response, exactly one of these methods is called: success when the
     * response code is 0 (OK), failure otherwise.
     */
    public interface ConsumeListener {
        /**
         * Consume Item Success callback.
         *
         */
        void onItemConsumeListenerSucceeded();

        /**
         * Consume Item Failure callback.
         *
         */
        void onItemConsumeListenerFailure();
    }

    /**
     * Callback interface when Sku Details are being asynchronously loaded.
     * Your main class should implement this interface to get relevant
     * feedback on this async process.
     */
    public interface SkuDetailsListener {
        /**
         * Handle Sku Details request finished.
         */
        void onGetSkuDetailsFinished(String inventory, HashMap<String, SkuDetailsInfo> productMap);

        /**
         * Handle Sku Details request fail.
         */
        void onGetSkuDetailsError(int errorCode, String errorMessage);
    }

    /**
     * Callback interface for the result of the billing setup.
     */
    public interface SetupListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of the setup process.
         */
        void onSetupFinished(int result, String message);

        /**
         * Called to notify setup is failed.
         */
        void onSetupFailed(int result, String message);
    }

    /*******************************************************************************
     * クラス変数の初期化
     *******************************************************************************/
    private static final String TAG = BillingManager.class.getSimpleName();

    // 各種状態保持用変数
    private BillingClient billingClient;
    private Activity activity; // Activityのインスタンス.
    private SgpApplication application = null; // SgpApplicationのインスタンス

    // 各種設定情報保持用変数
    private boolean setupComplete = false;
    /**
     * Set to false when the connection attempt fails; nothing in this class reads it back.
     */
    private boolean billingSupported = false;
    /**
     * True only between a successful onBillingSetupFinished and the next
     * onBillingServiceDisconnected; isReady() needs it together with the client's own isReady().
     */
    private boolean connected;

    // Dispose済みであればtrue
    private boolean disposed = false;

    private long timestamp = 0;

    // インタフェース
    private PurchaseListener purchaseListener;
    /**
     * Set to "inapp" by launchPurchaseFlow and passed to each Purchase2 that handlePurchases
     * builds, so it stays null until a purchase flow has been launched.
     */
    private String itemType;

    // プロダクト(SKU)情報保持用変数
    private HashMap<String, SkuOrder> purchaseMap = null;
    private ArrayList<SkuDetailsInfo> purchaseList = null;
    private HashMap<String, Integer> quantityMap = null;
    /**
     * Replaced as a whole by every successful product query, keyed by product id;
     * launchPurchaseFlow reads the SkuDetails for the requested id from it.
     */
    HashMap<String, SkuDetails> skuDetailsMap = null;
    /**
     * Holds the same products as skuDetailsMap, each wrapped in a SkuDetailsInfo; it is the map
     * that the last successful query handed to its listener.
     */
    HashMap<String, SkuDetailsInfo> productMap = null;
    private String packageName;

    /**
     * The activity is kept so the billing flow can be launched from it. Its application object
     * must be an SgpApplication, otherwise the cast throws ClassCastException.
     */
    public BillingManager(Activity activity) {
        if (activity == null) {
            throw new RuntimeException();
        }

        this.activity = activity;
        this.application = (SgpApplication) activity.getApplication();
        this.packageName = application.getPackageName();
    }

    /**
     * Only logs; callers keep running after a dispose, so it records misuse rather than preventing
     * it.
     */
    private void checkNotDisposed() {
        if (this.disposed) {
            Logger.error(TAG, "checkNotDisposed mDisposed == true ");
        }
    }

    /**
     * Reports a missing setup only through the log; callers continue afterwards.
     */
    private void checkSetupDone(String operation) throws IllegalStateException {
        if (!this.setupComplete) {
            Logger.error(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
        }
    }

    /**
     * Used as the gate for every billing call; it returns false before startSetup has created the
     * client, and after a disconnect.
     */
    private boolean isReady() {
        if (this.billingClient == null){
            return false;
        }
        return (this.billingClient.isReady() && this.connected);
    }

    /**
     * Registered as the client's purchase listener in startSetup, so every purchase update from
     * Play arrives here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        handlePurchases(billingResult, purchases);
    }

    /**
     * Only "inapp" purchases are consumed. The listener gets a result only once consumeAsync has
     * been issued; the early returns before that are reported solely through the log.
     */
    public void consumeItem(final Purchase2 purchase, final BillingManager.ConsumeListener listener) {
        Logger.debug(TAG, "consumeItem purchase = " + purchase.getSku());
        // When not ready, the method returns without calling either listener method.
        if (!isReady()) return;

        checkNotDisposed();
        try {
            checkSetupDone("consume");
        } catch (IllegalStateException ex) {
            Logger.error(TAG, "consumeItem IllegalStateException");
            return;
        }

        if (!purchase.itemType.equals("inapp")) {
            Logger.error(TAG, "consumeItem IabException Items of type '" + purchase.itemType + "' can't be consumed.");
            return;
        }

        String token = purchase.getToken();
        String sku = purchase.getSku();
        // A missing token or sku is only logged; the consume request is still built from the
        // wrapped Purchase's own token.
        if (token == null || token.equals("") || sku == null || sku.equals("")) {
            Logger.error(TAG, "consumeItem is missing token = " + token + " sku = " + sku + " ");
        }

        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchase().getPurchaseToken())
                .build();
        ConsumeResponseListener cl = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String s) {
                // Response code 0 is the billing library's OK code.
                if (result.getResponseCode() == 0) {
                    Logger.debug(TAG, "Successfully consumed sku: " + sku);
                    listener.onItemConsumeListenerSucceeded();
                } else {
                    Logger.debug(TAG, String.format("Failure consumed sku:%s, ResponseCode:%d.", sku, result.getResponseCode()));
                    listener.onItemConsumeListenerFailure();
                }

            }
        };
        billingClient.consumeAsync(params, cl);
    }

    /**
     * setupComplete is cleared first. The finally block marks the object disposed and drops its
     * references even if endConnection throws.
     */
    public void dispose() {
        this.setupComplete = false;

        try {
            // isReady() already returns false for a null client, so endConnection is only called
            // on a connected client.
            if (isReady() && billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Exception ex) {
            Logger.debug(TAG, "dispose Exception");
        } finally {
            this.disposed = true;
            this.application = null;
            this.purchaseListener = null;
            this.activity = null;
        }
    }

    /**
     * Product ids are read from the "entry" array of params, and the results come back through
     * listener.
     */
    public void queryProductList(final BillingManager.SkuDetailsListener listener, JSONObject params) {
        Logger.debug(TAG, "getProductListFromGoogle");
        querySkuDetails(3, packageName, "inapp", listener, params);
        Logger.debug(TAG, "getProductListFromGoogle mPackageName = " + packageName);
    }

    /**
     * purchasesCallback receives null when the client is not ready or the query fails; otherwise
     * it receives every owned "inapp" purchase, each wrapped as a Purchase2.
     */
    public void queryPurchases(PurchasesCallback purchasesCallback) {

        Logger.debug(TAG, "getPurchasesData");
        // This is the only path that reports "not ready" to its caller, and it does so
        // synchronously with null.
        if(!isReady()) {
            purchasesCallback.getPurchasesData(null);
            return;
        }

        // Get purchases list from Google Play Billing
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult responseCode, List<Purchase> list) {
                // Any code other than 0 (OK) counts as failure; the purchase list is not read in
                // that case.
                if (responseCode.getResponseCode() != 0) {
                    Logger.debug(TAG, String.format("getPurchasesData invalid response.BillingResult.ResponseCode:%d", responseCode.getResponseCode()));
                    purchasesCallback.getPurchasesData(null);
                }else{
                    ArrayList<Purchase2> googList = new ArrayList<Purchase2>();
                    for (Purchase purchase : list) {
                        googList.add(new Purchase2("inapp", purchase));
                    }
                    purchasesCallback.getPurchasesData(googList);
                }
            }
        });
    }

    /**
     * Each entry's "productId" becomes a product id to look up. For example,
     * {"entry":[{"productId":"coin_100"}]} queries ["coin_100"]. On success the results are stored
     * in skuDetailsMap and productMap before the listener is told.
     */
    public void querySkuDetails(int billingVersion, String packageName, String itemType, final BillingManager.SkuDetailsListener listener, JSONObject jsonObject) {

      // 商品情報を取得する
        List<String> skuList = new ArrayList <> ();
        // Returns before any callback, so the listener hears nothing if the client is not ready.
        if (!isReady()) return;

        try {
            // A JSONException stops reading entries; the ids collected up to that point (possibly
            // none) are still queried.
            JSONArray entryArray = jsonObject.getJSONArray("entry");
            if(entryArray != null) {
                for (int index=0; index < entryArray.length(); index++) {
                    JSONObject entryJson =entryArray.getJSONObject(index);
                    skuList.add(entryJson.getString("productId"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SkuDetailsParams.Builder skuQueryParams = SkuDetailsParams.newBuilder();
        skuQueryParams.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(
                skuQueryParams.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // A null details list ends the callback without notifying the listener.
                        if (skuDetailsList == null) {
                            return;
                        }
                        Logger.debug(TAG, skuDetailsList.toString());

                        HashMap<String, SkuDetailsInfo> googSkuData = new HashMap<>();
                        HashMap<String, SkuDetails> hashMap = new HashMap<>();
                        try {
                            int code = result.getResponseCode();
                            Logger.debug(TAG, "code = " + code);

                            // Only response code 0 (OK) stores and reports results. Any other code
                            // goes to onGetSkuDetailsError with that code.
                            if (code == 0) {
                                for(SkuDetails skuDetails : skuDetailsList){
                                    hashMap.put(skuDetails.getSku(),skuDetails);
                                    SkuDetailsInfo skuDetailsInfo = new SkuDetailsInfo(skuDetails.getSku(), skuDetails);
                                    googSkuData.put(skuDetails.getSku(), skuDetailsInfo);
                                }
                                Logger.info(TAG,"googSkuData sizes = "+googSkuData.size());
                                // Both maps are swapped in only after the loop finishes, so a
                                // failed query leaves the previous product data in place.
                                skuDetailsMap = hashMap;
                                productMap = googSkuData;
                                listener.onGetSkuDetailsFinished("Successs",googSkuData);
                            } else {
                                Logger.error(TAG,"code その他");
                                listener.onGetSkuDetailsError(code, "Failed");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.debug(TAG, "getProductListFromGoogle Exception");
                            listener.onGetSkuDetailsError(-1000, "Failed");
                        }
                    }
                }
        );
    }

    /**
     * Turns a billing result into calls on purchaseListener. Every call is skipped when no
     * listener has been stored by launchPurchaseFlow.
     */
    public void handlePurchases(BillingResult result, List<Purchase> list) {
        checkNotDisposed();
        if (result.getResponseCode() == 0) {
            // An OK result that carries no purchases is reported as error -1002.
            if (list == null || list.size() == 0) {
                Logger.error(TAG, "handleActivityResult data == null");
                if (this.purchaseListener != null) {
                    this.purchaseListener.onPurchaseErrow(-1002, "Null data in IAB result");
                    Logger.debug(TAG, "mPurchaseListener != null");
                }
                return;
            }

            // Each purchase in the update triggers a separate listener callback.
            for (Purchase p : list) {
                if (result.getResponseCode() == 0) {
                    Purchase2 purchase = null;
                    try {
                        // itemType comes from the last launchPurchaseFlow call.
                        purchase = new Purchase2(itemType, p.getOriginalJson(), p.getSignature(), p);
                        purchase.getSku();
                    } catch (JSONException e) {
                        Logger.error(TAG, "onPurchaseErrow Failed to parse purchase data JSONException.");
                        e.printStackTrace();
                        if (this.purchaseListener != null) {
                            this.purchaseListener.onPurchaseErrow(-1002, "Failed to parse purchase data.");
                        }
                    }
                    if (this.purchaseListener != null) {
                        this.purchaseListener.onPurchaseFinished(0, "Success", purchase);
                        Logger.debug(TAG, "onPurchaseFinished RESULT_OK");
                    }
                } else if (result.getResponseCode() == 1) {
                    if (this.purchaseListener != null) {
                        this.purchaseListener.onPurchaseErrow(-1005, "User canceled.");
                    }
                } else {
                    if (this.purchaseListener != null) {
                        this.purchaseListener.onPurchaseErrow(-1006, "Unknown purchase response.");
                    }
                }
            }
        } else {
            // The billing library uses response code 1 for a user cancel. That code maps to -1005,
            // and every other failing code maps to -1000.
            if (this.purchaseListener != null) {
                // Response code 1 means the user canceled
                int errorCode = result.getResponseCode() != 1 ? -1000 : -1005;
                this.purchaseListener.onPurchaseErrow(errorCode, "Null data in IAB result");
            }
        }
    }

    /**
     * The product must already be in skuDetailsMap from a successful product query. If the client
     * is not ready, the method returns without calling the listener.
     */
    public void launchPurchaseFlow(final PurchaseListener listener,int requestCode, String productId) {
        Logger.debug(TAG, "inAppPurchase productId = " + productId + " requestCode = " + requestCode);

        if (!isReady()){
            return;
        }

        this.itemType = "inapp";
        // The listener is stored on the instance rather than called here, because the purchase
        // result arrives later through onPurchasesUpdated.
        this.purchaseListener = listener;
        BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsMap.get(productId))
                        .build();
        // Launch the billing flow
        BillingResult resultCode = billingClient.launchBillingFlow(this.activity, purchaseParams);
        int responseCode = resultCode.getResponseCode();
        Logger.debug(TAG, "inAppPurchase responseCode = " + responseCode);

        // Only a refusal to start the flow is reported here; the outcome of the purchase itself
        // comes back through handlePurchases.
        if (responseCode != 0) {
            Logger.error(TAG, "Unable to buy item, Error response: " + responseCode);

            if (this.purchaseListener != null) {
                this.purchaseListener.onPurchaseErrow(responseCode, "Unable to buy item, Error response");
            }
        }
    }

    /**
     * Builds a new client that uses this object as its purchase listener and accepts pending
     * purchases, then connects asynchronously. The listener learns the outcome from the connection
     * callback.
     */
    public void startSetup(final SetupListener listener) {

        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup result that arrives after dispose is ignored, so a disposed manager does
                // not become ready again.
                if (disposed) return;

                // Any non-OK setup code goes to onSetupFailed with that code; connected and
                // setupComplete stay unchanged.
                if (billingResult.getResponseCode() != 0) {
                    if (listener != null) {
                        listener.onSetupFailed(billingResult.getResponseCode(), "Error checking for billing v3 support.");
                    }
                    billingSupported = false;
                }else{

                    connected = true;
                    setupComplete = true;

                    disposed = false;
                    if (listener != null) {
                        listener.onSetupFinished(0, "Setup successful.");
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.debug(TAG, "Billing service disconnected.");
                connected = false;
            }
        });
    }

    /**
     * If setup is already complete, the listener first gets onSetupFailed(333, ...), and
     * startSetup then runs anyway and builds a new client.
     */
    public void setup(final SetupListener listener) {
        checkNotDisposed();
        if (setupComplete && listener != null) {
            listener.onSetupFailed(333, "IAB helper is already set up.");
        }
        startSetup(listener);
    }

    /**
     * Gets null when the purchases could not be queried, and otherwise a list that may be empty.
     */
    public interface PurchasesCallback {
        void getPurchasesData(ArrayList<Purchase2> purchases);
    }
}
