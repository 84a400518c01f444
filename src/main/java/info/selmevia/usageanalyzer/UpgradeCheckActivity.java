/*
 * Checks which in-app products the Play billing service reports as owned, and decides whether to
 * ask the user to rate the app or to upgrade. onCreate sets up the activity, starts binding the
 * billing service, and then shows at most one prompt. The purchase check runs later, once
 * billingConnection reports the service as connected. Owned items whose signature verifies and
 * whose purchase state is 0 are granted, and every product from UpgradeActivity.buildSkuMap that
 * was not granted is revoked. The binding is released in onDestroy through the same connection
 * object.
 */
package info.selmevia.usageanalyzer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeCheckActivity extends AppCompatActivity
{
    /**
     * Set when the activity is constructed and used as the Context for dialogs, preferences and
     * entitlement calls; it is the activity itself.
     */
    private Context context = this;
    /**
     * Set only from the connection callbacks, so it is non-null between onServiceConnected and
     * onServiceDisconnected. It is checked before querying and before unbinding.
     */
    private IInAppBillingService billingService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this.context, this);

        // Binding is asynchronous, so the prompt below is shown without waiting for the purchase
        // query to finish.
        initBilling();

        showPromptIfDue();
    }

    private void initBilling()
    {
        bindBillingService();
    }

    /*
    This opens the billing Service to communicate with Google Play Store
     */
    private void bindBillingService()
    {
        try
        {
            // The explicit package limits the bind to the Play Store app. Any exception is printed
            // and ignored; without a connection, onServiceConnected never runs and no entitlement
            // is granted or revoked.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * queryPurchases runs on every connect, so a reconnect after onServiceDisconnected repeats the
     * whole grant and revoke pass.
     */
    private ServiceConnection billingConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // Wraps the raw binder in the AIDL proxy before queryPurchases reads
                // billingService.
                billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);

                queryPurchases();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        private void queryPurchases()
        {
            if ( billingService != null )
            {
                try
                {
                    // Reset here and then filled below with each granted sku followed by "; ". For
                    // example, granting A and then B leaves "A; B; ".
                    UpgradeActivity.emptyString = "";
                    // Asks for owned one-time products ("inapp") with billing API version 3 and a
                    // null continuation token.
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                    // Starts as the full set of known products. Every sku confirmed below is
                    // removed, and whatever remains is revoked after the loop.
                    Hashtable<String, Boolean> skuMap = UpgradeActivity.buildSkuMap();
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // A response code other than 0 skips the whole pass, so entitlements are
                    // neither granted nor revoked.
                    if ( response == 0 )
                    {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // The three lists are read with the same index i, so entry i of each list
                        // describes the same purchase.
                        for(int i = 0; i < purchaseDataList.size(); ++i)
                        {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);

                            // verify signature matches
                            if ( signature == null || signature.equals("") == true )
                            {
                                continue;
                            }
                            // Only purchase data whose signature verifies against
                            // UpgradeActivity.getPublicKey() is parsed. A failed check also leaves
                            // the sku in skuMap.
                            if ( AppUtils.verifySignature(UpgradeActivity.getPublicKey(), purchaseData, signature) == true )
                            {
                                try
                                {
                                    JSONObject jo = new JSONObject(purchaseData);
                                    int purchaseState = jo.getInt("purchaseState");
                                    // A purchaseState of 0 counts as purchased. Any other state
                                    // grants nothing and leaves the sku to be revoked.
                                    if ( purchaseState == 0 )
                                    {
                                        // purchased
                                        if ( skuMap.containsKey(sku) == true )
                                        {
                                            // Example: skuMap holds A and B, and only A is
                                            // verified as purchased. A is removed here and
                                            // granted, and only B reaches revokeAllEntitlements.
                                            skuMap.remove(sku);
                                        }
                                        // Runs whether or not sku was in skuMap, so an owned
                                        // product missing from the map is still granted.
                                        UpgradeActivity.grantEntitlement(context, sku);
                                        UpgradeActivity.emptyString += sku + "; ";
                                    }
                                }
                                catch(JSONException e)
                                {
                                    // Malformed purchase JSON is printed and the item is skipped,
                                    // leaving its sku for revocation.
                                    e.printStackTrace();
                                }
                            }
                        }

                        // revoke for the remaining skuList
                        UpgradeActivity.revokeAllEntitlements(context, skuMap);
                    }
                }
                catch(RemoteException e)
                {
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // unbindService is skipped while billingService is null, which is the case before the
        // first connect and after onServiceDisconnected.
        unbindBillingService();
    }

    private void unbindBillingService()
    {
        try
        {
            if ( billingService != null )
            {
                unbindService(billingConnection);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asking user to rate
     * or
     * asking user to buy full version
     */
    private void showPromptIfDue()
    {
        // Both prompts depend on the days between first install and now, as computed by
        // AppUtils.daysBetween.
        long installTime = AppUtils.getPackageFirstInstallTime(this.context, this.context.getPackageName());
        Calendar currentCal = Calendar.getInstance();
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTimeInMillis(installTime);
        long daysSinceInstall = AppUtils.daysBetween(currentCal.getTime(), fromCal.getTime());

        // rate
        if ( AppPreferences.askRate == true )
        {
            if ( daysSinceInstall >= 1 )
            {
                showRateDialog();
            }
        }
        // upgrade
        else
        {
            // The upgrade prompt is only for users who bought neither ad removal nor the full app.
            // Example: installed 20 days ago, askRate false, no purchase flags and askUpgrade true
            // shows the dialog with 20 days; at 13 days nothing is shown.
            if ( AppPreferences.buyRemoveAd == false && AppPreferences.buyFullApp == false )
            {
                if ( AppPreferences.askUpgrade == true )
                {
                    if ( daysSinceInstall >= 14 )
                    {
                        // The long day count is narrowed to int for the message format argument.
                        showUpgradeDialog((int)daysSinceInstall);
                    }
                }
            }
        }
    }

    private void showUpgradeDialog(int days)
    {
        String title = this.context.getString(R.string.upgrade_now);
        String message = this.context.getString(R.string.app_urge_upgrade, days);
        String button_upgrade = this.context.getString(R.string.yes);
        String button_close = this.context.getString(R.string.no);

        DialogInterface.OnClickListener onClickListener_upgrade = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Upgrade, close and dismiss each call setAskUpgrade(false), so the choice is
                // recorded however the dialog ends.
                AppPreferences.getInstance(UpgradeCheckActivity.this.context).setAskUpgrade(false);
                Intent intent = new Intent();
                intent.setClass(UpgradeCheckActivity.this.context, UpgradeActivity.class);
                startActivity(intent);
            }
        };

        DialogInterface.OnClickListener onClickListener_close = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                AppPreferences.getInstance(UpgradeCheckActivity.this.context).setAskUpgrade(false);
            }
        };

        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                AppPreferences.getInstance(UpgradeCheckActivity.this.context).setAskUpgrade(false);
            }
        };

        AppUtils.showTwoButtonDialogWithDismiss(this.context, title, message, button_upgrade, button_close, onClickListener_upgrade, onClickListener_close, onDismissListener);
    }

    private void showRateDialog()
    {
        String title = this.context.getString(R.string.rate);
        String message = this.context.getString(R.string.do_you_rate);
        String button_yes = this.context.getString(R.string.yes);
        String button_no = this.context.getString(R.string.no);

        DialogInterface.OnClickListener onClickListener_yes = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Opens this package's Play Store page through the market scheme. If no app
                // handles it, the exception is swallowed and askRate is still cleared.
                Uri uri = Uri.parse("market://details?id=" + UpgradeCheckActivity.this.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    UpgradeCheckActivity.this.startActivity(goToMarket);
                }
                catch(ActivityNotFoundException e)
                {
                }
                AppPreferences.getInstance(UpgradeCheckActivity.this.context).setAskRate(false);
            }
        };

        DialogInterface.OnClickListener onClickListener_no = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                AppPreferences.getInstance(UpgradeCheckActivity.this.context).setAskRate(false);
            }
        };

        // Only the two buttons clear askRate. No dismiss listener is passed here, so closing the
        // dialog any other way leaves askRate unchanged.
        AppUtils.showTwoButtonDialog(this.context, title, message, button_yes, button_no, onClickListener_yes, onClickListener_no);
    }
}
