/*
 * Fakes the Play billing service for Robolectric tests: install binds it, the data file's product
 * lines fill it, and own is the only way to make purchases appear.
 */
package info.selmevia.usageanalyzer.device;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Play store's billing service (in-app billing v3), not app code. It is bound
 * where the app binds "com.android.vending.billing.InAppBillingService.BIND" in the package
 * com.android.vending, sells the products of the data file's "product" lines and answers unpaid:
 * getSkuDetails lists the asked products it sells, getPurchases owns none, getBuyIntent and
 * consumePurchase refuse (billing unavailable). Only a test's own call to {@link #own(String)} makes
 * it list a product as owned; it holds no signing key, so what it sends in the signature's place
 * is not a signature and the app's check refuses it.
 */
public final class BillingStore extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static BillingStore current;

    private final Map<String, String[]> products = new LinkedHashMap<String, String[]>(); // title, description, price
    private final List<String> owned = new ArrayList<String>();

    /** Binds a new store, empty until its products are added, for the app of this test. */
    static BillingStore install() {
        current = new BillingStore();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), current);
        return current;
    }

    // product | sku | title | description | price
    void addProduct(String[] f) {
        products.put(f[1], new String[] {f[2], f[3], f[4]});
    }

    /** A test's own call: the store lists the product as owned (with no valid signature). */
    public static void own(String sku) {
        current.owned.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // Ignores apiVersion and echoes the asked type for every product it sells, unlike the Play
        // service, which answers only with products of that type.
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] p = products.get(sku);
            if (p != null) {
                details.add(json("productId", sku, "type", type, "price", p[2], "title", p[0], "description", p[1]));
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Ignores type and continuationToken and returns every owned product in one answer with no
        // INAPP_CONTINUATION_TOKEN, unlike the Play service, which pages long purchase lists.
        for (String sku : owned) {
            String purchase = json("packageName", packageName, "productId", sku, "purchaseState", 0,
                    "purchaseToken", "token-" + sku);
            data.add(purchase);
            signatures.add(digest(purchase));
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... namesAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                o.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    // A SHA-1 digest of the data, unsigned: without a key the store cannot sign.
    private static String digest(String data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
