package com.zalretro.book.giaotieptiengduc.billing;

import android.app.Activity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * In-app purchase of the full version on the anjlab billing library. No licence key is passed.
 * Where Play's billing service is absent, billingHelper stays null and a purchase does nothing.
 */
public class BillingManager implements BillingProcessor.IBillingHandler {
    /** The one product this app sells; the project holds no product id of its own. */
    public static final String PRODUCT_ID = "full_version";
    private static BillingManager instance;
    public BillingProcessor billingHelper;
    private BillingListener listener;

    public interface BillingListener {
        void showUpgradeSuccess();
    }

    public static synchronized BillingManager getInstance() {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public void init(Activity activity) {
        if (billingHelper == null && BillingProcessor.isIabServiceAvailable(activity))
            billingHelper = new BillingProcessor(activity.getApplicationContext(), null, this);
    }

    public void purchase(String productId, Activity activity) {
        if (billingHelper != null) billingHelper.purchase(activity, productId != null ? productId : PRODUCT_ID);
    }

    public void release() {
        if (billingHelper != null) {
            billingHelper.release();
            billingHelper = null;
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (PRODUCT_ID.equals(productId) && listener != null) listener.showUpgradeSuccess();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // the purchase stays unpaid
    }

    @Override
    public void onBillingInitialized() {
    }
}
