package app.log;

import android.database.sqlite.SQLiteStatement;

import com.nortedex.chenyang.videopad.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import app.common.AppContext;
import wxpay.WxPayHelper;

/**
 * The "remove ads" order state, kept in the order file (MainActivity.getStoragePath()): the product, the WeChat AppID
 * and merchant, the current order (orderNo = prepay id, tokenId = out trade number) and its status.
 * Status 2 (paid) is set only by recordCheck, for a SUCCESS answer about an order saved in order_info.
 */
public class OrderStore {
    public static final long SECOND_MILLIS = 1000L;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_PAID = 2;

    public String productId;
    public String appId;
    public String merchant;
    public String orderNo;
    public String tokenId;
    public int status = STATUS_NONE;

    // true when the order file exists (its contents are then loaded)
    public synchronized boolean getStoragePath(String path) {
        if (!new File(path).exists()) return false;
        load(path);
        return true;
    }

    // the status in the order file: 0 none, 1 pending, 2 paid
    public synchronized int getStatus(String path) {
        load(path);
        return status;
    }

    public synchronized boolean isPending(String productId) {
        load(MainActivity.getStoragePath());
        return status == STATUS_PENDING && productId.equals(this.productId);
    }

    // the current order (WxPayHelper.prepayId / outTradeNo) waits for its payment
    public synchronized void setPending(String productId) {
        String path = MainActivity.getStoragePath();
        load(path);
        this.productId = productId;
        appId = MainActivity.getAppId();
        merchant = WxPayHelper.MCH_ID;
        if (WxPayHelper.prepayId != null) orderNo = WxPayHelper.prepayId;
        if (WxPayHelper.outTradeNo != null) tokenId = WxPayHelper.outTradeNo;
        status = STATUS_PENDING;
        save(path);
    }

    // one more answer of the order server about an order: counted in its order_info row; a SUCCESS answer about an
    // order that is in order_info makes the product paid
    public synchronized void recordCheck(String productId, String orderId, String tokenId, String tradeState) {
        if (productId == null || orderId == null || tokenId == null || tradeState == null) return;
        int rows;
        SQLiteStatement statement = AppContext.dbHelper.getWritableDatabase().compileStatement(
                "UPDATE order_info SET check_count = check_count + 1, other_info = ?"
                        + " WHERE product_id = ? AND order_id = ? AND token_id = ?");
        try {
            statement.bindString(1, tradeState);
            statement.bindString(2, productId);
            statement.bindString(3, orderId);
            statement.bindString(4, tokenId);
            rows = statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
        if (rows < 1 || !"SUCCESS".equals(tradeState)) return;

        String path = MainActivity.getStoragePath();
        load(path);
        this.productId = productId;
        orderNo = orderId;
        this.tokenId = tokenId;
        status = STATUS_PAID;
        save(path);
        AppContext.adsEnabled = false;
    }

    private void load(String path) {
        Properties properties = new Properties();
        File file = new File(path);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                properties.clear();
            }
        }
        productId = properties.getProperty("product_id");
        appId = properties.getProperty("app_id");
        merchant = properties.getProperty("mch_id");
        orderNo = properties.getProperty("order_no");
        tokenId = properties.getProperty("token_id");
        try {
            status = Integer.parseInt(properties.getProperty("status", "0"));
        } catch (NumberFormatException e) {
            status = STATUS_NONE;
        }
    }

    private void save(String path) {
        Properties properties = new Properties();
        if (productId != null) properties.setProperty("product_id", productId);
        if (appId != null) properties.setProperty("app_id", appId);
        if (merchant != null) properties.setProperty("mch_id", merchant);
        if (orderNo != null) properties.setProperty("order_no", orderNo);
        if (tokenId != null) properties.setProperty("token_id", tokenId);
        properties.setProperty("status", String.valueOf(status));
        properties.setProperty("check_time", String.valueOf(System.currentTimeMillis() / SECOND_MILLIS));
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, "VideoPad order");
        } catch (IOException e) {
            android.util.Log.w("OrderStore", "can't write the order file: " + e);
        }
    }
}
