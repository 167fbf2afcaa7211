/*
 * Tests InAppsAndroid against the stub BillingClient, which connects through a task posted on the
 * main looper, ends every purchase flow as cancelled by the user, and reports only purchases a
 * test has added. Results reach the test as InAppsOperation objects, collected in arrival order by
 * the client callback. Owned purchases are static in the stub, so they are cleared after each
 * test.
 */
package com.belberex.inapps;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class InAppsAndroidTest {
    /**
     * The tests read this by index, so each call's answer must arrive in the expected order.
     */
    private final List<InAppsOperation> answers = new ArrayList<>();
    private final InAppsClientInterface client = answers::add;

    @After
    public void forgetPurchases() {
        // Without this, static owned purchases would carry over into the next test.
        BillingClient.clearOwnedPurchases();
    }

    private static InAppsAndroid newStore() {
        // The store is built on an Activity that has been fully set up.
        return new InAppsAndroid(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * runWhenReady defers its task until the posted connection answer runs, runs it at once while
     * connected, and reconnects first if setup has been marked as failed.
     */
    @Test
    public void runWhenReadyWaitsForTheConnectionThenRunsAtOnce() {
        InAppsAndroid store = newStore();
        int[] runs = new int[1];

        store.runWhenReady(() -> runs[0]++);
        assertFalse(store.isSetupSuccessful());
        assertEquals(0, runs[0]);
        // Running the looper delivers the stub's OK, which marks setup successful and runs the
        // queued task.
        shadowOf(getMainLooper()).idle();
        assertTrue(store.isSetupSuccessful());
        assertEquals(BillingClient.BillingResponse.OK, store.setupResponseCode);
        assertEquals(1, runs[0]);

        store.runWhenReady(() -> runs[0]++);
        assertEquals(2, runs[0]);

        // Clearing this flag makes the next call connect again instead of running at once.
        store.setupSuccessful = false; // as after onBillingServiceDisconnected: reconnect first
        store.runWhenReady(() -> runs[0]++);
        assertEquals(2, runs[0]);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, runs[0]);
    }

    @Test
    public void storeAnswersAreMappedToOperations() {
        InAppsAndroid store = newStore();
        shadowOf(getMainLooper()).idle();
        store.clientCallback = client;

        // a purchase update: OK with its purchase, a refusal without purchases
        store.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("o1", "pkg", "pkg.noads", 5L, "tok", false)));
        // A null purchase list becomes an empty list in the operation.
        store.onPurchasesUpdated(BillingClient.BillingResponse.USER_CANCELED, null);
        InAppsOperation bought = answers.get(0), refused = answers.get(1);
        assertEquals(InAppsOperation.INAPPS_PURCHASE, bought.operation);
        assertTrue(bought.isOk);
        assertEquals("pkg.noads", bought.purchases.get(0).sku);
        assertEquals("o1", bought.purchases.get(0).orderID);
        assertEquals("tok", bought.purchases.get(0).purchaseToken);
        assertFalse(refused.isOk);
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, refused.billingCode);
        assertTrue(refused.purchases.isEmpty());

        // a flow that cannot start (no sku) is reported at once with its code
        store.doPurchase(InAppsInterface.TYPE_ENTITLEMENT, null, client);
        // The stub returns DEVELOPER_ERROR synchronously for a null sku, so the failure is already
        // in answers without running the looper.
        assertFalse(answers.get(2).isOk);
        assertEquals(BillingClient.BillingResponse.DEVELOPER_ERROR, answers.get(2).billingCode);

        // owned in-app items and subscriptions are listed together
        BillingClient.addOwnedPurchase(new Purchase("pkg.noads", "t1"));
        BillingClient.addOwnedPurchase(BillingClient.SkuType.SUBS, new Purchase("pkg.pro", "t2"));
        // The query is synchronous; its in-app items come before its subscriptions.
        store.doQueryPurchases(client);
        InAppsOperation owned = answers.get(3);
        assertEquals(InAppsOperation.INAPPS_PURCHASES, owned.operation);
        assertTrue(owned.isOk);
        assertEquals(2, owned.purchases.size());
        // Index 1 is the subscription, listed after the in-app item.
        assertEquals("pkg.pro", owned.purchases.get(1).sku);

        // once destroyed, an update is a failure
        store.destroy();
        // After destroy, even an OK update is reported as a failure.
        store.onPurchasesUpdated(BillingClient.BillingResponse.OK, null);
        assertFalse(answers.get(4).isOk);
    }
}
