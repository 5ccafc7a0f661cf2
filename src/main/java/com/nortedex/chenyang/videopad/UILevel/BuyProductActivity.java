/*
 * Runs a purchase screen for one product paid through WeChat Pay. The pay button builds and signs
 * a parameter list and sends it on a worker thread, with this activity as the callback. Results
 * come back through the PayCallback methods, which save and start the order, report errors or
 * handle payment-query results. onPayError and onPayResult report to the UI thread as an app-local
 * "Pay State" broadcast. The receiver registered in onCreate turns its integer payState into
 * dialogs, progress changes, analytics events or a follow-up query. State is shared through
 * WxPayHelper's static prepayId and outTradeNo, AppContext's helper, order store and order_info
 * table, and retryPending.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.videopad.MainActivity;
import com.nortedex.chenyang.videopad.R;
import com.umeng.analytics.MobclickAgent;

import app.common.AppContext;
import app.common.DismissClickListener;
import app.common.LayoutUtils;
import app.log.OrderStore;
import wxpay.PayCallback;
import wxpay.PayRequestTask;
import wxpay.WxPayHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes itself as the PayCallback to PayRequestTask, WxPayHelper and queryPayment, so request and
 * query results arrive on this instance.
 */
public class BuyProductActivity extends AppCompatActivity implements PayCallback {

    // set when the pay-state receiver started a payment query
    public boolean retryPending = false;

    /**
     * Drops the shared pay helper and returns RESULT_OK with an empty intent whether or not
     * anything was bought. Cancel, back and the success dialog all call it before finish().
     */
    public void resetOrderState() {
        AppContext.wxPayHelper = null;
        Intent dataInput = new Intent();
        setResult(RESULT_OK, dataInput);
    }

    /**
     * Same path as onBackPressed: reset, log a buy_cancel analytics event tagged with this screen,
     * then close.
     */
    public void OnClickedLeftButton(View view) {
        resetOrderState();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("pos", "BuyProduct");
        MobclickAgent.onEventObject(this, "buy_cancel", data);
        finish();
    }

    /**
     * Each of the three selection handlers gives its own button the b3_4_d background and the
     * other two b3_4_2. The choice is not stored in any field, so it only changes appearance.
     */
    public void OnClickedWechatSelectButton(View view) {
        Button zfbButton = (Button)findViewById(R.id.zfb_select_button);
        Button wechatButton = (Button)findViewById(R.id.wechat_select_button);
        Button bankButton = (Button)findViewById(R.id.bank_select_button);
        wechatButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_d));
        zfbButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_2));
        bankButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_2));

    }

    public void OnClickedBankSelectButton(View view) {
        Button zfbButton = (Button)findViewById(R.id.zfb_select_button);
        Button wechatButton = (Button)findViewById(R.id.wechat_select_button);
        Button bankButton = (Button)findViewById(R.id.bank_select_button);
        wechatButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_2));
        zfbButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_2));
        bankButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_d));
    }

    public void OnClickedZfbSelectButton(View view) {
        Button zfbButton = (Button)findViewById(R.id.zfb_select_button);
        Button wechatButton = (Button)findViewById(R.id.wechat_select_button);
        Button bankButton = (Button)findViewById(R.id.bank_select_button);
        wechatButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_2));
        zfbButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_d));
        bankButton.setBackground(ContextCompat.getDrawable(this, R.drawable.b3_4_2));
    }

    /**
     * Replaces the shared helper and then starts payment only if an earlier request left a
     * non-empty prepay id. Otherwise the new helper is created and nothing else happens.
     */
    public void OnClickPayButton_1(View view) {
        AppContext.wxPayHelper = new WxPayHelper(this);
        if (null != WxPayHelper.prepayId && !WxPayHelper.prepayId.isEmpty()) {
            AppContext.wxPayHelper.startPay(WxPayHelper.prepayId);
        }
    }

    /**
     * Without an action bar it returns before showing progress or sending any request. The
     * progress shown here is hidden again by the -2 branch of the receiver or by onResume.
     */
    public void OnClickPayButton(View view) {
        ImageView progressImage = (ImageView)findViewById(R.id.progress_image);
        ViewGroup rootLayout = (ViewGroup)findViewById(R.id.buy_product_activity_100000);
        ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }
        LayoutUtils.showProgress(this, progressImage, rootLayout, null, null);
        View addTextBarButton = actionBar.getCustomView().findViewById(R.id.add_text_bar_100001);
        addTextBarButton.setEnabled(true);

        // 请求prepay id
        ArrayList<String> keyList = new ArrayList<String>();
        // keyList and valueList are parallel, so the value at index i belongs to the key at index
        // i, and every key must be added together with its value.
        ArrayList<String> valueList = new ArrayList<String>();
        // Keys are added in ascending alphabetical order, and sign() receives them in exactly that
        // order.
        keyList.add("appid");
        valueList.add(MainActivity.getAppId());
        keyList.add("body");
        valueList.add(getString(R.string.text_wechat_product_name));
        keyList.add("mch_id");
        valueList.add("YOUR_MCH_ID");
        keyList.add("nonce_str");
        valueList.add(WxPayHelper.createNonceStr());
        keyList.add("notify_url");
        valueList.add("https://wxpay.wxutil.com/pub_v2/pay/notify.v2.php");
        // A fresh trade number is made on every press and stored statically before the request
        // goes out. OnClickQueryButton and the -3 branch later query with it, and a second press
        // overwrites the first.
        WxPayHelper.outTradeNo = WxPayHelper.generateOutTradeNo();
        keyList.add("out_trade_no");
        valueList.add(WxPayHelper.outTradeNo);
        keyList.add("sign_type");
        valueList.add("MD5");
        keyList.add("spbill_create_ip");
        valueList.add("127.0.0.1");
        keyList.add("total_fee");
        valueList.add(MainActivity.getTotalFee());
        keyList.add("trade_type");
        valueList.add("APP");

        // The signature is computed over the ten pairs before "sign" itself is appended, so it
        // never covers its own value.
        String sign = WxPayHelper.sign(keyList, valueList);
        keyList.add("sign");
        valueList.add(sign);

        // The request runs on its own thread to keep network work off the UI thread. Its outcome
        // comes back through this activity's PayCallback methods, which is why they post UI work
        // with runOnUiThread.
        PayRequestTask payRequestTask = new PayRequestTask(keyList, valueList, this);
        Thread thread = new Thread(payRequestTask);
        thread.start();

        // The want_buy event is logged as soon as the request starts, before any result is known.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("pos", "BuyProduct");
        MobclickAgent.onEventObject(this, "want_buy", data);
    }

    /**
     * Both the prepay id and the trade number must be non-empty, otherwise the button does
     * nothing. It does not set retryPending, so an empty result is ignored and a non-success
     * result only marks the product pending.
     */
    public void OnClickQueryButton(View view) {
        if (null == WxPayHelper.prepayId || WxPayHelper.prepayId.isEmpty()) {
            return;
        }
        if (null == WxPayHelper.outTradeNo || WxPayHelper.outTradeNo.isEmpty()) {
            return;
        }
        WxPayHelper.queryPayment(MainActivity.getProductId(), WxPayHelper.prepayId, WxPayHelper.outTradeNo, this);
    }

    /**
     * errorCode is not inspected: every error becomes payState -2, which hides the progress image
     * and shows the failure-reason dialog.
     */
    @Override
    public boolean onPayError(int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent dataInput = new Intent();
                dataInput.putExtra("payState", -2);
                dataInput.setAction("Pay State");
                dataInput.setPackage(getPackageName());
                sendBroadcast(dataInput);
            }
        });
        AppContext.logDatabase.LOGD("BuyProductActivity", "Request Prepay Error!");
        return true;
    }

    @Override
    public boolean onPayResult(String appId, String prepayId, String outTradeNo, String tradeState) {
        Runnable runnable;
        boolean bFound = false;
        AppContext.logDatabase.LOGD("BuyProductActivity", tradeState);

        // An empty or null state is ignored unless a retry query is in progress, in which case it
        // counts as a failure.
        if (null == tradeState || tradeState.isEmpty()) {
            if (!retryPending) {
                return true;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    Intent dataInput = new Intent();
                    dataInput.putExtra("payState", -1);
                    dataInput.setAction("Pay State");
                    dataInput.setPackage(getPackageName());
                    sendBroadcast(dataInput);
                    finish();
                }
            };
        } else if (tradeState.contentEquals("SUCCESS")){
            // 成功后，更新数据库的订单信息
            String[] columns = {"product_id", "order_id", "token_id", "check_count", "buy_time"};
            String[] selectionArgs = {MainActivity.getProductId()};
            // Checks whether order_info already holds a row for the current product. The check is
            // recorded in the order store either way, but the success broadcast goes out only when
            // a row exists.
            Cursor cursor = AppContext.dbHelper.getReadableDatabase()
                    .query("order_info", columns, "product_id=?", selectionArgs, null, null, null);
            if (cursor.getCount() >= 1) {
                bFound = true;
            }
            // The cursor is closed before recordCheck, so the read handle is not held during the
            // store update.
            cursor.close();
            AppContext.orderStore.recordCheck(MainActivity.getProductId(), prepayId, outTradeNo, tradeState);

            if (!bFound) {
                return true;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    Intent dataInput = new Intent();
                    dataInput.putExtra("payState", 0);
                    dataInput.setAction("Pay State");
                    dataInput.setPackage(getPackageName());
                    sendBroadcast(dataInput);
                }
            };
        } else {
            // Any state other than SUCCESS outside a retry leaves the order pending so onResume
            // can ask again later.
            if (!retryPending) {
                AppContext.orderStore.setPending(MainActivity.getProductId());
                return true;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    Intent dataInput = new Intent();
                    dataInput.putExtra("payState", -1);
                    dataInput.setAction("Pay State");
                    dataInput.setPackage(getPackageName());
                    sendBroadcast(dataInput);
                    finish();
                }
            };
        }

        // Each path that reaches here has assigned runnable, so the broadcast, and any finish(),
        // always run on the UI thread.
        runOnUiThread(runnable);
        return true;
    }

    @Override
    public boolean saveOrder(String productId, String orderId, String tokenId) {
        AppContext.logDatabase.LOGD("BuyProductActivity", "Save order");
        AppContext.wxPayHelper = new WxPayHelper(this);
        AppContext.orderStore.setPending(productId);

        // insert order into local database
        long buyTime = System.currentTimeMillis() / OrderStore.SECOND_MILLIS;
        ContentValues values = new ContentValues();
        values.put("product_id", productId);
        values.put("order_id", orderId);
        values.put("token_id", tokenId);
        values.put("check_count", 0);
        values.put("buy_time", buyTime);
        values.put("other_info", " ");
        // A failed insert is only logged, and payment still starts with orderId.
        try {
            AppContext.dbHelper.getWritableDatabase().insert("order_info", null, values);
        } catch (SQLException e) {
            AppContext.logDatabase.LOGD("BuyProductActivity", "Insert into table failed - " + e.getLocalizedMessage());
        }
        // startPay returning false shows a short failure toast, posted to the UI thread because
        // this callback may run on the request thread.
        if (!AppContext.wxPayHelper.startPay(orderId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(BuyProductActivity.this, getString(R.string.buy_fail_text) +
                                    "(" + getString(R.string.text_wechat_pay) + ")", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
        return true;
    }

    /**
     * Assigned in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver payStateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_product);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0f);
            actionBar.setCustomView(R.layout.activity_add_text_action_bar_custom_view);
            TextView navTitleText = (TextView)actionBar.getCustomView().findViewById(R.id.mid_title);
            navTitleText.setText(getString(R.string.buy_product_nav));

            View rightButton = actionBar.getCustomView().findViewById(R.id.add_text_bar_100003);
            rightButton.setVisibility(View.INVISIBLE);
        }

        payStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to -1, so it is handled as a failure. Values other than
                // -1, -2, -3 and 0 are ignored.
                int payState = intent.getIntExtra("payState", -1);
                AppContext.logDatabase.LOGD("BuyProductActivity", "payState = " + payState);
                if (-1 == payState) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);

                    // 定义消息对话框
                    builder.setMessage(getString(R.string.buy_fail_text));
                    builder.setPositiveButton(getString(R.string.OK_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 关闭消息对话框
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("pos", "BuyProduct");
                    MobclickAgent.onEventObject(BuyProductActivity.this, "buy_cancel", data);
                } else if (-2 == payState) {
                    ImageView progressImage = (ImageView)findViewById(R.id.progress_image);
                    ViewGroup rootLayout = (ViewGroup)findViewById(R.id.buy_product_activity_100000);
                    LayoutUtils.hideProgress(BuyProductActivity.this, progressImage, rootLayout, null, null);

                    // 定义消息对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
                    builder.setMessage(getString(R.string.buy_fail_reason_text));
                    builder.setPositiveButton(getString(R.string.OK_btn), new DismissClickListener());
                    builder.show();
                } else if (-3 == payState) {
                    // A -3 query needs both ids from an earlier request. If either is missing, a
                    // failure dialog is shown and no query is made.
                    if (null == WxPayHelper.prepayId || WxPayHelper.prepayId.isEmpty()) {
                        // 定义消息对话框
                        AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
                        builder.setMessage(getString(R.string.buy_fail_text));
                        builder.setPositiveButton(getString(R.string.OK_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭消息对话框
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        return;
                    }
                    if (null == WxPayHelper.outTradeNo || WxPayHelper.outTradeNo.isEmpty()) {
                        // 定义消息对话框
                        AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
                        builder.setMessage(getString(R.string.buy_fail_text));
                        builder.setPositiveButton(getString(R.string.OK_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭消息对话框
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        return;
                    }
                    // Set before querying so that onPayResult treats an empty or non-success
                    // answer as final: it shows failure and finishes instead of just marking the
                    // order pending. It also makes the next onResume clear the flag instead of
                    // querying again.
                    retryPending = true;
                    WxPayHelper.queryPayment(MainActivity.getProductId(), WxPayHelper.prepayId, WxPayHelper.outTradeNo, BuyProductActivity.this);
                } else if (0 == payState) {
                    // 定义消息对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
                    builder.setMessage(getString(R.string.buy_success_text));
                    builder.setPositiveButton(getString(R.string.OK_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 关闭消息对话框
                            dialog.dismiss();
                            // The result is set before finish() so the caller receives RESULT_OK.
                            resetOrderState();
                            finish();
                        }
                    });
                    builder.show();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("pay_type", "wechat");
                    MobclickAgent.onEventObject(BuyProductActivity.this, "buy_feature", data);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Pay State");
        // From API 33 a context-registered receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which also target this
        // package with setPackage.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(payStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payStateReceiver, intentFilter);
        }

        // Every new instance starts with no retry in progress.
        retryPending = false;
    }

    @Override
    public void onResume() {
        // Progress is hidden on every resume, for example when returning from the payment client.
        super.onResume();
        ImageView progressImage = (ImageView)findViewById(R.id.progress_image);
        ViewGroup rootLayout = (ViewGroup)findViewById(R.id.buy_product_activity_100000);
        LayoutUtils.hideProgress(BuyProductActivity.this, progressImage, rootLayout, null, null);

        // While a -3 query is in flight, the flag is cleared and no second query is made.
        // Otherwise a pending product is queried with the order number and token saved in the
        // order store.
        if (retryPending) {
            retryPending = false;
        } else if (!AppContext.orderStore.isPending(MainActivity.getProductId())) {
            return;
        } else {
            OrderStore orderStore = AppContext.orderStore;
            WxPayHelper.queryPayment(MainActivity.getProductId(), orderStore.orderNo,
                    orderStore.tokenId, this);
            AppContext.logDatabase.LOGD("BuyProductActivity", "Query pending order");
        }
    }

    @Override
    public void onBackPressed() {
        resetOrderState();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("pos", "BuyProduct");
        MobclickAgent.onEventObject(this, "buy_cancel", data);
        finish();
    }

    @Override
    public void onDestroy() {
        if (null != payStateReceiver) {
            unregisterReceiver(payStateReceiver);
        }
        super.onDestroy();
    }
}
