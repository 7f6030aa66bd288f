/*
 * Robolectric tests of the upgrade screen and the billing manager's purchase callback, judged only
 * by what gets stored and sent: the unlock flag in shared preferences, the recording setting, an
 * UPGRADE_VERSION_BROADCAST_KEY broadcast and a success dialog. One test presses the purchase
 * buttons and delivers an activity result with no billing helper, and expects none of these. The
 * other feeds purchases of another product and of PRODUCT_ID straight to the manager, and expects
 * the unlock only for the latter.
 */
package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalretro.book.giaotieptiengduc.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the unlock flag from the SETING_TRANSLATE_KEY preferences in mode 0 (private), and
     * gives false when the key was never written.
     */
    private boolean unlockStored() {
        return app.getSharedPreferences("SETING_TRANSLATE_KEY", 0).getBoolean("SETING_UNLOCK_KEY", false);
    }

    @Test
    public void purchaseWithoutBillingServiceEndsUnpaid() {
        UpgradeActivity upgrade = SideScreensTest.start(UpgradeActivity.class);
        assertNull(BillingManager.getInstance().billingHelper);
        upgrade.findViewById(R.id.btn_upgrade).performClick();
        upgrade.findViewById(R.id.btn_have_purchase).performClick();
        // Delivered by hand: request code 1001, RESULT_OK and no data intent.
        upgrade.onActivityResult(1001, Activity.RESULT_OK, null);
        assertFalse(unlockStored());
        assertFalse(MyApplication.getInstance().isRecordingEnabled());
        // No broadcast with the upgrade action may exist at all, so every recorded broadcast is
        // checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("UPGRADE_VERSION_BROADCAST_KEY", sent.getAction());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlyTheCompletedPurchaseOfTheProductUnlocks() {
        // Language 0 is set before the screen starts, and the dialog text is later compared with
        // the _en string.
        MyApplication.getInstance().setSelectedLanguage(0);
        UpgradeActivity upgrade = SideScreensTest.start(UpgradeActivity.class);
        // A purchase of any other product id leaves the flag unset.
        BillingManager.getInstance().onProductPurchased("other_product", null);
        assertFalse(unlockStored());

        BillingManager.getInstance().onProductPurchased(BillingManager.PRODUCT_ID, null);
        assertTrue(unlockStored());
        assertTrue(MyApplication.getInstance().isRecordingEnabled());
        assertEquals("UPGRADE_VERSION_BROADCAST_KEY", SideScreensTest.lastBroadcast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(upgrade.getString(R.string.title_upgrade_successfully_en), shadowOf(dialog).getMessage().toString());
        // Clicking the positive button and idling lets the screen finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upgrade.isFinishing());
    }
}
