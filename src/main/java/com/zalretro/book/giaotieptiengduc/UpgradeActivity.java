/*
 * Upgrade screen that drives the in-app purchase through the BillingManager singleton. In onCreate
 * the activity registers itself as the listener and initializes billing. Purchase flow results go
 * to the manager's billingHelper, and the manager is released in onDestroy. When
 * showUpgradeSuccess runs, the unlock is stored, a broadcast is sent, and a localized dialog
 * closes the screen.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.zalretro.book.giaotieptiengduc.billing.BillingManager;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

public class UpgradeActivity extends AppCompatActivity implements BillingManager.BillingListener {

    Button upgradeButton;
    Button purchaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        initBilling();
        setupButtons();
    }

    private void initBilling() {
        // The listener is set before init, so it is in place when billing work begins.
        BillingManager.getInstance().setListener(this);
        BillingManager.getInstance().init(this);
    }

    private void setupButtons(){
        // add back button listener
        ImageButton btnBack = (ImageButton) findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        upgradeButton = (Button) findViewById(R.id.btn_upgrade);
        purchaseButton = (Button) findViewById(R.id.btn_have_purchase);


        // Both buttons make the same purchase call, with a null first argument.
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BillingManager.getInstance().purchase(null, UpgradeActivity.this);
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BillingManager.getInstance().purchase(null, UpgradeActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no helper the result is dropped, and super.onActivityResult is not called either.
        if (BillingManager.getInstance().billingHelper == null) return;
        // Pass on the activity result to the helper for handling
        if (!BillingManager.getInstance().billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Only results the helper does not claim reach the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Release pairs with init in onCreate; a new UpgradeActivity calls init again.
        BillingManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    public void showUpgradeSuccess() {
        // Save the unlock and notify broadcast receivers
        TranslateUtils.saveUnlock(true, this);
        sendBroadcast(new Intent("UPGRADE_VERSION_BROADCAST_KEY"));

        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        // Both texts are looked up by resource name for the language index held in MyApplication.
        String successMess = getString(TranslateUtils.getStringResourceId(this, "title_upgrade_successfully", selectedLanguage));
        String positiveMess = getString(TranslateUtils.getStringResourceId(this, "title_ok", selectedLanguage));
        new AlertDialog.Builder(this)
                .setMessage(successMess)
                        .setCancelable(false).setPositiveButton(positiveMess, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).show();
    }

}
