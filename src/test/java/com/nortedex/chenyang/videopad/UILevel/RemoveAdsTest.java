/*
 * Drives the app under Robolectric through the ad-removal purchase and its signing rules. From the
 * home screen the first test goes to the editor, then the preview, then the buy screen, and taps
 * pay. It then checks that the order row stored in order_info matches the prepay id and out trade
 * number held in WxPayHelper. Resuming the buy screen sends an order query, which is first
 * answered NOTPAY (seen as a new log row) and, after WxPayServer marks the order paid, SUCCESS,
 * which turns ads off. The second test checks WxPayHelper's MD5 sign against a fixed example and
 * that checkSign refuses an altered or unsigned answer. Both tests read static state that the app
 * keeps in AppContext and WxPayHelper.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.MainActivity;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.common.AppContext;
import wxpay.WxPayHelper;
import wxpay.server.WxPayServer;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    /**
     * Runs a single-value query, such as a COUNT, on the log database; DatabaseUtils.longForQuery
     * returns the first column of the first row as a long.
     */
    static long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(AppContext.logDatabase.getReadableDatabase(), sql, args);
    }

    /**
     * Polls the condition every 50 ms with AppDriver.idle between checks and fails with "timed
     * out" once 20 seconds have passed; after the condition turns true it calls AppDriver.idle
     * once more before returning.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            AppDriver.idle();
        }
        AppDriver.idle();
    }

    @Test
    public void payingLeavesAdsOnUntilTheOrderServerSaysPaid() throws Exception {
        Activity home = AppDriver.startAndAgree();
        assertTrue(AppContext.adsEnabled);
        AppDriver.tap(home, R.id.home_add_btn);
        Activity editor = AppDriver.next(home);
        AppDriver.tapText(editor, R.string.preview_product_btn);
        // The preview button raises a dialog, and its negative button is the one that leads on to
        // the preview screen, as the class check below confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        Activity preview = AppDriver.next(editor);
        assertEquals(PreviewProductActivity.class, preview.getClass());

        AppDriver.tap(preview, R.id.remove_ad_btn);
        BuyProductActivity buy = AppDriver.next(preview);
        AppDriver.tap(buy, R.id.buy_product_pay_button);
        // Taken once pay is tapped and used below both to match the stored order row and to ask
        // orderStore about the pending order.
        String productId = MainActivity.getProductId();
        // The order is written later than the tap, so the test waits for a row in order_info
        // before reading it.
        waitFor(() -> DatabaseUtils.queryNumEntries(AppContext.dbHelper.getReadableDatabase(), "order_info") > 0);

        // the order sent is the order kept: its out trade number and the prepay id the order server gave
        String[] order;
        try (Cursor cursor = AppContext.dbHelper.getReadableDatabase().rawQuery(
                "SELECT product_id, order_id, token_id FROM order_info", null)) {
            assertTrue(cursor.moveToFirst());
            order = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        }
        // Waited for separately, because a row in order_info alone does not show that orderStore
        // has marked the product pending.
        waitFor(() -> AppContext.orderStore.isPending(productId));
        assertEquals(productId, order[0]);
        assertEquals(WxPayHelper.prepayId, order[1]);
        assertEquals(WxPayHelper.outTradeNo, order[2]);
        assertEquals(order[1], AppContext.orderStore.orderNo);
        assertEquals(order[2], AppContext.orderStore.tokenId);

        // back from WeChat without paying: the pending order is asked about, NOTPAY, ads stay on
        long notPaid = count("SELECT COUNT(*) FROM log_info WHERE log_content='NOTPAY'");
        // The NOTPAY count was taken just before this resume, so the wait only passes on a NOTPAY
        // row logged after it.
        AppDriver.resume(buy);
        waitFor(() -> count("SELECT COUNT(*) FROM log_info WHERE log_content='NOTPAY'") > notPaid);
        AppDriver.idle();
        assertTrue(AppContext.orderStore.isPending(productId));
        // Status 1 at the storage path while the order is unpaid; the same call gives 2 once the
        // SUCCESS answer arrives below.
        assertEquals(1, AppContext.orderStore.getStatus(MainActivity.getStoragePath()));
        assertTrue(AppContext.adsEnabled);
        assertFalse(buy.isFinishing());

        // the user paid in WeChat: the next query answers SUCCESS and ads go off
        WxPayServer.setPaid(order[2]);
        // WxPayServer is told the out trade number (order[2], the token_id column), not the prepay
        // id.
        AppDriver.resume(buy);
        waitFor(() -> !AppContext.adsEnabled);
        assertEquals(2, AppContext.orderStore.getStatus(MainActivity.getStoragePath()));
        // The success dialog can appear after ads turn off, so the test waits until the latest
        // dialog shows the buy_success_text message rather than checking once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(buy.getString(R.string.buy_success_text)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog closes the buy screen, and the activity returned to must
        // be the same preview instance.
        assertEquals(preview, AppDriver.back(buy));

        // paid: "remove ad" opens no buy screen any more
        AppDriver.tap(preview, R.id.remove_ad_btn);
        assertNull(shadowOf(preview).peekNextStartedActivity());
        assertFalse(AppContext.adsEnabled);
    }

    @Test
    public void signIsWeChatsMd5OverSortedKeysAndAForgedAnswerIsRefused() throws Exception {
        // The merchant key is read from a system property; its old value is kept here and restored
        // in the finally block so that other tests see it unchanged.
        String key = System.getProperty(WxPayHelper.MCH_KEY_PROPERTY);
        System.setProperty(WxPayHelper.MCH_KEY_PROPERTY, "192006250b4c09247ec02edce69f6a2d");
        try {
            // WeChat Pay's documented example (keys given out of order; empty values are left out)
            ArrayList<String> keys = new ArrayList<>(Arrays.asList("nonce_str", "mch_id", "device_info", "body", "attach", "appid"));
            ArrayList<String> values = new ArrayList<>(Arrays.asList("ibuaiVcKdpRxkhJA", "10000100", "1000", "test", "", "wxd930ea5d5a258f4f"));
            // The expected digest is written in upper-case hex, so sign must return upper case for
            // the comparison to hold.
            assertEquals("9A0A8659F005D6984697E2CA0A9CF3B7", WxPayHelper.sign(keys, values));

            // an order-query answer is trusted only with its sign: a NOTPAY answer turned into SUCCESS is refused
            Map<String, String> answer = new HashMap<>();
            answer.put("return_code", "SUCCESS");
            answer.put("result_code", "SUCCESS");
            answer.put("out_trade_no", "20240101120000123456");
            answer.put("trade_state", "NOTPAY");
            // Signed over the four fields before sign itself is added, so for the next check to
            // pass, checkSign must leave the sign key out when it recomputes.
            answer.put("sign", WxPayHelper.sign(answer));
            assertTrue(WxPayHelper.checkSign(answer));
            // Changing a signed field after signing must make the check fail.
            answer.put("trade_state", "SUCCESS");
            assertFalse(WxPayHelper.checkSign(answer));
            // An answer with no sign at all is refused as well, not treated as valid.
            answer.remove("sign");
            assertFalse(WxPayHelper.checkSign(answer));
        } finally {
            // An absent property is cleared rather than set, because System.setProperty throws on
            // a null value.
            if (key == null) System.clearProperty(WxPayHelper.MCH_KEY_PROPERTY);
            else System.setProperty(WxPayHelper.MCH_KEY_PROPERTY, key);
        }
    }
}
