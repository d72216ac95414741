/*
 * Drives StorePluginObject against the simulated device. Each test builds a fresh PluginHost and
 * initializes the store with game object Store, a player and the receipt server's URL, then checks
 * the message Unity's script receives. PlayStore cancels any purchase unless pay was called first,
 * so tests pay to reach the receipt check. owned reads what PlayStore still holds, which tells
 * consumed items apart from kept ones.
 */
package com.dralanix.uniwebview;

import static com.dralanix.uniwebview.PluginHost.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final String PRODUCTS = "[{\"product_id\":\"coins_100\",\"product_type\":\"inapp\"},"
            + "{\"product_id\":\"premium_month\",\"product_type\":\"subs\"}]";
    private final StorePluginObject store = new StorePluginObject();
    private PluginHost host;

    @Before
    public void start() throws Exception {
        host = new PluginHost();
        store.Initialize("Store", "player-1", host.receiptServer.url());
    }

    @After
    public void stop() {
        host.receiptServer.stop();
    }

    private List<String> owned(String type) throws Exception {
        // Asks PlayStore directly with API version 3 and gets the purchase data of each item of
        // that type that has not been consumed.
        return host.store.getPurchases(3, host.app.getPackageName(), type, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void productQuerySendsDetailsOfBothTypes() throws Exception {
        store.GetProduct(PRODUCTS);
        JSONArray details = new JSONArray(awaitMessage("Store.CallFromSKRequestSuccess"));
        assertEquals(2, details.length());
        assertEquals("coins_100", details.getJSONObject(0).getString("productId"));
        assertEquals("inapp", details.getJSONObject(0).getString("type"));
        assertEquals("premium_month", details.getJSONObject(1).getString("productId"));
        assertEquals("subs", details.getJSONObject(1).getString("type"));
    }

    @Test
    public void productListThatIsNotJsonIsAnInvalidRequest() throws Exception {
        // A bare product id is not a JSON array, and the test expects an invalid-request error
        // rather than a query.
        store.GetProduct("coins_100");
        assertEquals("invalid request", awaitMessage("Store.CallFromSKRequestError"));
    }

    @Test
    public void ownedItemIsRestoredByTheNextProductQuery() throws Exception {
        // Purchasing without returnPurchaseResult leaves the item owned but unreported, as if the
        // result were lost; the next product query is expected to find and complete it.
        host.store.pay("coins_100");
        store.Purchase("coins_100");
        assertEquals(1, owned("inapp").size());
        store.GetProduct(PRODUCTS);
        assertEquals("coins_100", new JSONObject(awaitMessage("Store.CallFromPaymentTransactionSuccess")).getString("productId"));
        // The restored consumable is expected to be consumed once the server accepts it.
        assertTrue(owned("inapp").isEmpty());
    }

    @Test
    public void paidPurchaseSucceedsAndIsConsumed() throws Exception {
        host.store.pay("coins_100");
        store.Purchase("coins_100");
        host.returnPurchaseResult();
        assertEquals("coins_100", new JSONObject(awaitMessage("Store.CallFromPaymentTransactionSuccess")).getString("productId"));
        assertTrue(owned("inapp").isEmpty());
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        store.Purchase("coins_100");
        assertEquals("Cancel", awaitMessage("Store.CallFromPaymentTransactionCancel"));
    }

    @Test
    public void paidSubscriptionSucceedsAndIsNotConsumed() throws Exception {
        host.store.pay("premium_month");
        store.Subscribe("premium_month");
        host.returnPurchaseResult();
        assertEquals("premium_month", new JSONObject(awaitMessage("Store.CallFromPaymentTransactionSuccess")).getString("productId"));
        // A subscription stays owned after success; only the inapp item in the tests above is
        // consumed.
        assertEquals(1, owned("subs").size());
    }

    @Test
    public void receiptWithoutPlayerIsRefusedByTheServer() throws Exception {
        // Re-initializes with an empty player, and the test expects the server's refusal to reach
        // Unity unchanged.
        store.Initialize("Store", "", host.receiptServer.url());
        host.store.pay("coins_100");
        store.Purchase("coins_100");
        host.returnPurchaseResult();
        assertEquals("{\"result\":false}", awaitMessage("Store.CallFromPaymentTransactionFail"));
    }

    @Test
    public void unreachableReceiptServerFailsOnceRetriesRunOut() throws Exception {
        // Stopping the server first makes every receipt post fail, so the message that ends the
        // retries is expected to end with error code 1008.
        host.receiptServer.stop();
        host.store.pay("coins_100");
        store.Purchase("coins_100");
        host.returnPurchaseResult();
        assertTrue(awaitMessage("Store.CallFromPaymentTransactionFail").endsWith("error code = 1008"));
    }
}
