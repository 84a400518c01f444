/*
 * Shows the Play billing service's in-app products in a list, lets the user buy them and keeps the
 * stored purchase flags in line with what the service reports. onCreate builds the list and binds
 * the billing service. Once the service connects, loadProducts fetches product details and owned
 * purchases, fills the shared products list and grants or revokes flags through AppPreferences.
 * ProductAdapter renders that same list, and its buy button starts the purchase flow, whose
 * outcome returns through onActivityResult with request code 0. Purchase data is accepted only
 * after AppUtils.verifySignature passes against the key built by getPublicKey.
 */
package info.selmevia.usageanalyzer;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends AppCompatActivity {
	private Context context = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroy unbinds only while
     * it is non-null.
     */
    private IInAppBillingService billingService;
    private ListView productList;
	/**
	 * Backing list shared with ProductAdapter: loadProducts refills it and markPurchased changes
	 * entries in place, so the adapter must be notified after each change. AppEntry fields are
	 * reused: versionName holds the SKU, packageName the title, appName the description, path the
	 * price, label the type and selected whether the product is owned.
	 */
	private List<AppEntry> products = new ArrayList<AppEntry>();
    private TextView emptyView;
    private ProductAdapter adapter;

    /**
     * Two encoded halves that getPublicKey decodes with keySalt and joins into the key passed to
     * AppUtils.verifySignature.
     */
    public static String  encodedKeyPartA = "fnt5cHBbdHl7U1hGUV5RcglOBHp4aX11d3h2cnViCnF/cH" +
			"h3dF5/cHZocHlYBXFSaVB7AVlvfEp3DUV4QFN7fE1+Q398bldSUHdEQU4NTW15QUdvElRgZWR4QXVnQ" +
			"WBWRGNRUVhLY3sJc3VaanUAZ2gMdndBfUcBDnYDZhZ8XUMJRAtCWnh+T05TbWI=";
    public static String encodedKeyPartB = "HFoEe2h2U2J+e34Yd0J/A2V0AH0PF1ZYBFAKRhtQ" +
            "WF5oVl0eUXtaAV5JWmoFQF91Vm5ddEBFdV5VXXQACXELa0J8bXdqclsAaVhycXxdeFBCAQN7UVADY" +
			"n5/Q1NQBAJqWGcDQ0FicmBAZnRXb35ffVVBekdxWwZkS15kdAxMVg5beXdbQg9McUgMVHRZbmhVT" +
			"FteRmZhCB4AXmx5AWlPC3d5Y3VcUw0XenJwDl5xVnYJfFB4fkdwWHp+Cn4KBAILTUFLWk9UcwtLaUx" +
			"YZkoAAUJCAgxBXllxX3JZVG1DfFFKVXdPCW5VXlFkdnVufXgGFm0LD3FCcXFxaHV6";
    public static String emptyString = "";
    /**
     * Passed to AppUtils.xorDecodeBase64 for both encoded parts.
     */
    public static String keySalt = "320291579437958509489883699146";

    /**
     * Product IDs sent to getSkuDetails and getBuyIntent and matched against each purchase's
     * productId; buildSkuMap lists all three.
     */
    public static String SKU_REMOVE_AD = "remove_ad";
    public static String SKU_ALL_FEATURE = "all_feature";
    public static String SKU_DONATION_REPEAT = "donation_repeat";

	/**
	 * Product loading waits for this connection, so the list keeps showing the loading text until
	 * onServiceConnected fires.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            loadProducts();
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context must be set first, since setupActivity, recordLaunchTime and the later view
		// setup all read it.
		context = this;

        AppUtils.setupActivity(context, this);

        recordLaunchTime();

		// Binding the views also starts the billing bind, so the adapter exists before
		// loadProducts can run.
		setupLayout();

		setupActionBar();
	}

	/**
	 * Stores the current time in milliseconds as the last time the store was opened; skipped when
	 * context is null.
	 */
	private void recordLaunchTime() {
		if (context != null) {
			AppPreferences pref = AppPreferences.getInstance(context);
			pref.setLastTimeOpenStore(Calendar.getInstance().getTimeInMillis());
		}

	}

	/**
	 * Shows the Up arrow, which onOptionsItemSelected handles by finishing the activity.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(context.getString(R.string.store));
	}


	private void setupLayout() {
		setContentView(R.layout.activity_upgrade);

		bindViews();
	}

    private void bindViews() {
        emptyView = (TextView) findViewById(R.id.emptyView);
        productList = (ListView) findViewById(R.id.lvProduct);
        // The empty view shows the loading text until loadProducts replaces it when no product is
        // found.
        emptyView.setText(context.getString(R.string.loading));
        productList.setEmptyView(emptyView);

        //Create and set the adapter for the ListView.
        adapter = new ProductAdapter(context, R.layout.product_list_row);
        productList.setAdapter(adapter);

        // Bound last so that adapter and emptyView are ready when onServiceConnected calls
        // loadProducts.
        bindBillingService();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (billingService != null) {
			unbindService(serviceConnection);
		}
	}

	private void bindBillingService() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it explicit, so only that app's
        // billing service is bound.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Called on service connection. Requests details for the chosen SKUs and the owned purchases
     * (API version 3, type inapp), rebuilds products, reconciles the stored flags and refreshes
     * the adapter. A RemoteException or JSONException stops the work midway and leaves products as
     * filled so far.
     */
    private void loadProducts() {
        if (billingService != null) {
            products.clear();

            ArrayList<String> productIdList = new ArrayList<String>();
            // remove_ad is always offered. all_feature is offered only when usage access is
            // granted after the refresh, and the donation only when a remove_ad or full-app flag
            // is already set.
            productIdList.add(SKU_REMOVE_AD);

            BGService.refreshUsageAccess(this);
            if (BGService.usageAccessGranted)
                productIdList.add(SKU_ALL_FEATURE);
            if (AppPreferences.buyRemoveAd || AppPreferences.buyFullApp)
                productIdList.add(SKU_DONATION_REPEAT);

            boolean chineseVersion = AppPreferences.isChinese;

            try {
                Bundle skuDetails = new Bundle();
                skuDetails.putStringArrayList("ITEM_ID_LIST", productIdList);
                // Starts with all three SKUs; each verified owned purchase is removed, and
                // whatever remains is revoked afterwards.
                Hashtable<String, Boolean> productTable = buildSkuMap();

                Bundle productDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", skuDetails);
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String) null);

                int response = productDetails.getInt("RESPONSE_CODE");
                // Response code 0 means success; with any other code, products stays empty for
                // this pass because it was cleared above.
                if (response == 0) {
                    ArrayList<String> responseList = productDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject relatedProduct = new JSONObject(thisResponse);
                        String id = relatedProduct.getString("productId");
                        String price = relatedProduct.getString("price");
                        String type = relatedProduct.getString("type");
                        // Titles are cut before the first "(": for example "Remove Ads (Usage
                        // Analyzer)" becomes "Remove Ads " with its trailing space kept, and a
                        // title without "(" is unchanged.
                        String title = relatedProduct.getString("title");

                        // strip the bracketed suffix from the title
                        if (title.contains("("))
                            title = title.substring(0, title.indexOf("("));

                        String description = relatedProduct.getString("description");

                        AppEntry entry = new AppEntry();
                        entry.versionName = id;
                        entry.packageName = title;
                        entry.appName = description;
                        entry.path = price;
                        entry.label = type;
                        products.add(entry);
                    }
                }

                response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // The three lists are parallel, so index i gives the same purchase's data,
                    // signature and SKU.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = responseList.get(i);

                        // An unsigned purchase is skipped, so its SKU stays in productTable and is
                        // revoked below.
                        if (signature == null || signature.equals("")) {
                            continue;
                        }

                        if (AppUtils.verifySignature(getPublicKey(), purchaseData, signature)) {
                            JSONObject o = new JSONObject(purchaseData);
                            int purchaseState = o.getInt("purchaseState");
                            // Only purchaseState 0 counts as owned; any other state also leaves
                            // the SKU in the table to be revoked.
                            if (purchaseState==0) {
                                if (productTable.containsKey(sku)) {
                                    productTable.remove(sku);
                                }

                                // Disables that SKU's buy button and persists its flag;
                                // grantEntitlement has no flag for the donation SKU.
                                markPurchased(sku);
                                grantEntitlement(context, sku);
                            }
                        }
                    }

                    // Example: if only remove_ad is owned, the table still holds all_feature and
                    // donation_repeat, so buyFullApp is set false and the donation key changes
                    // nothing.
                    revokeAllEntitlements(context, productTable);

                    try {
                        // Puts donation_repeat last and the rest in SKU order, so all_feature
                        // comes before remove_ad; the sort runs only when the owned-items query
                        // returned code 0.
                        Collections.sort(products, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareProducts((AppEntry) lhs , (AppEntry) rhs);
                            }

                            public int compareProducts(AppEntry a0, AppEntry a1) {
                                if (a0.versionName.equals(SKU_DONATION_REPEAT)) {
                                    return 1;
                                } else {
                                    if (a1.versionName.equals(SKU_DONATION_REPEAT)) {
                                        return -1;
                                    }
                                    return a0.versionName.compareTo(a1.versionName);
                                }
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        // Reached even when billingService is null; with no product, the loading text is replaced
        // by the no-product message.
        if (products.size() == 0) {
            emptyView.setText(R.string.no_iab_product);
        }
    }
    /**
     * Builds a new table on each call, so callers can remove keys without affecting later calls.
     */
    public static Hashtable<String, Boolean> buildSkuMap() {
        Hashtable<String, Boolean> productList = new Hashtable<String, Boolean> ();
        productList.put(SKU_REMOVE_AD, true);
        productList.put(SKU_ALL_FEATURE, true);
        productList.put(SKU_DONATION_REPEAT, true);

        return productList;
    }

    /**
     * Returns the two parts decoded with keySalt and joined, or an empty string when part A is not
     * 188 characters long.
     */
    public static String getPublicKey() {
        if (encodedKeyPartA.length()!=188) {
            return "";
        } else {
            String obfuscationKey = AppUtils.xorDecodeBase64(encodedKeyPartA, keySalt) +
                    AppUtils.xorDecodeBase64(encodedKeyPartB, keySalt);
            return obfuscationKey;
        }
    }

    /**
     * Persists the flag for remove_ad or all_feature; any other SKU, including the donation, is
     * ignored.
     */
    public static void grantEntitlement(Context context, String sku) {
        if (sku.equals(SKU_REMOVE_AD)) {
            AppPreferences.getInstance(context).setBuyRemoveAd(true);
        } else if (sku.equals(SKU_ALL_FEATURE)) {
            AppPreferences.getInstance(context).setBuyFullApp(true);
        }
    }

    /**
     * Counterpart of grantEntitlement: clears the matching flag and ignores every other SKU.
     */
    public static void revokeEntitlement(Context context, String sku) {
        if (sku.equals(SKU_REMOVE_AD)) {
            AppPreferences.getInstance(context).setBuyRemoveAd(false);
        } else if (sku.equals(SKU_ALL_FEATURE)) {
            AppPreferences.getInstance(context).setBuyFullApp(false);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the one buyProduct passes to startIntentSenderForResult; a
        // missing RESPONSE_CODE reads as -999 and is ignored.
        if (requestCode == 0) {
            int response = data.getIntExtra("RESPONSE_CODE", -999);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String responseSig = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (response == 0) {
                try {
                    if (AppUtils.verifySignature(getPublicKey(), purchaseData, responseSig)) {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");

                        if (sku.equals(SKU_REMOVE_AD)) {
                            AppPreferences.getInstance(context).setBuyRemoveAd(true);
                            Toast.makeText(context, context.getString(R.string.ad_removed), Toast.LENGTH_LONG).show();
                        } else if (sku.equals(SKU_ALL_FEATURE)) {
                            AppPreferences.getInstance(context).setBuyFullApp(true);

                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            };

                            AppUtils.showDialogWithTextSize(context,
                                    context.getString(R.string.store),
                                    context.getString(R.string.all_preimum_feature_unlocked),
                                    context.getString(R.string.ok), onClickListener, 16);
                        } else if (sku.equals(SKU_DONATION_REPEAT)) {
                            // The donation is consumed with its purchase token so it can be bought
                            // again; the consume result is only logged.
                            String token = jo.getString("purchaseToken");

                            try {
                                int consumeResponse = billingService.consumePurchase(3, context.getPackageName(), token);
                                Log.d("usageAnalyzer", "Consume response:" + consumeResponse);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(context, context.getString(R.string.thankyou_donation), Toast.LENGTH_LONG).show();

                        }

                        // Runs for every verified SKU, so its buy button is disabled until
                        // products is rebuilt by loadProducts.
                        markPurchased(sku);

                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, context.getString(R.string.data_signature_verification_failed), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Flags every entry whose SKU matches, which getView shows as a disabled buy button; nothing
     * changes on screen until notifyDataSetChanged.
     */
    private void markPurchased(String sku) {
        if (products!=null) {
            for (int i=0; i!=products.size(); i++) {
                AppEntry product = products.get(i);
                if (product.versionName.equals(sku)) {
                    product.selected = true;
                }
            }
        }
    }

    /**
     * Adapter over the activity's own products list, so counts and rows follow that list's current
     * contents.
     */
    class ProductAdapter extends ArrayAdapter<AppEntry>{
        Context context;
        int layoutId;

        public ProductAdapter(Context context, int layoutId) {
            // Passing products shares the list with ArrayAdapter rather than copying it.
            super(context, layoutId, products);

            this.context = context;

            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ProductViewHolder viewHolder;
            //Check if the row View is recycled or not.
            if(v == null){
                //New view. Create new instance of the ViewHolder and build a row view.
                v = View.inflate(getContext(), layoutId, null);
                viewHolder = new ProductViewHolder(v);
                v.setTag(viewHolder);
            } else {
                //Recycled view. Get the ViewHolder instance and reuse it.
                viewHolder = (ProductViewHolder)v.getTag();
            }
            //Get item for the current position in list.
            AppEntry product = products.get(position);
            //Populate the product properties into the Views defined in the ViewHolder.
            viewHolder.titleView.setText(product.packageName);
            viewHolder.descriptionView.setText(product.appName);
            viewHolder.buyButton.setText(product.path);

            viewHolder.buyButton.setTag(product);
            // Both branches set the state because a recycled row keeps the enabled state of the
            // product it showed before.
            if (product.selected) {
                viewHolder.buyButton.setEnabled(false);
            } else {
                viewHolder.buyButton.setEnabled(true);
            }

            // The listener reads the product from the button's tag, so it buys whichever product
            // the row currently shows.
            viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEntry e = (AppEntry) v.getTag();
                    if (e != null) {
                        buyProduct(e.versionName);
                    }
                }
            });

            return v;
        }

        /**
         * Asks the billing service for a buy intent and launches it with request code 0. A null
         * BUY_INTENT shows an error toast, and every exception is only printed.
         */
        private void buyProduct(String sku) {
            try {
                Bundle buyIntentBundle = billingService.getBuyIntent(3,
                        context.getPackageName(), sku, "inapp", "developer_layload");

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            0, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                }
                else {
                    Toast.makeText(context, context.getString(R.string.cannot_process_request), Toast.LENGTH_SHORT).show();
                }

            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            if (products == null)
                return 0;
            return products.size();
        }
    }

    /**
     * Wrapper class for recycling Views in a ListView.
     */
    static class ProductViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public Button buyButton;

        /**
         * Looks up the row's title, description and buy button once, so a recycled row can reuse
         * them through the tag.
         */
        public ProductViewHolder(View v){
            titleView = (TextView)v.findViewById(R.id.tvName);
            descriptionView = (TextView)v.findViewById(R.id.tvDescription);
            buyButton = (Button)v.findViewById(R.id.btnBuy);
        }
    }

    /**
     * Clears the flag of every key left in the table; a null table does nothing.
     */
    public static void revokeAllEntitlements(Context context, Hashtable<String, Boolean> productTable) {
        if (productTable != null) {
            Enumeration<String> products = productTable.keys();
            while (products.hasMoreElements()) {
                String sku = products.nextElement().toString();
                revokeEntitlement(context, sku);
            }
        }
    }

    @Override
    public void finish() {
        // Logs through AppUtils before the normal finish.
        AppUtils.addLog(this, "usageAnalyzer", "*** UpgradeActivity FINISH");
        super.finish();
    }
}
