package wxpay;

import com.nortedex.chenyang.videopad.MainActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Sends a signed unified order (WeChat Pay API v2, pay/unifiedorder) and hands the prepay id to the callback.
 */
public class PayRequestTask implements Runnable {
    public static final int ERROR_NETWORK = 1;  // no answer from the order server
    public static final int ERROR_RETURN = 2;   // return_code FAIL (bad request or signature)
    public static final int ERROR_RESULT = 3;   // result_code FAIL, no prepay id, or an answer not signed by the merchant key

    private final ArrayList<String> keys;
    private final ArrayList<String> values;
    private final PayCallback callback;

    public PayRequestTask(ArrayList<String> keys, ArrayList<String> values, PayCallback callback) {
        this.keys = keys;
        this.values = values;
        this.callback = callback;
    }

    @Override
    public void run() {
        Map<String, String> answer;
        try {
            String response = WxPayHelper.post(WxPayHelper.apiBase() + "/pay/unifiedorder", WxPayHelper.toXml(keys, values));
            answer = WxPayHelper.parseXml(response);
        } catch (Exception e) {
            callback.onPayError(ERROR_NETWORK);
            return;
        }
        if (!"SUCCESS".equals(answer.get("return_code"))) {
            callback.onPayError(ERROR_RETURN);
            return;
        }
        String prepayId = answer.get("prepay_id");
        if (!WxPayHelper.checkSign(answer) || !"SUCCESS".equals(answer.get("result_code"))
                || prepayId == null || prepayId.isEmpty()) {
            callback.onPayError(ERROR_RESULT);
            return;
        }
        WxPayHelper.prepayId = prepayId;
        callback.saveOrder(MainActivity.getProductId(), prepayId, values.get(keys.indexOf("out_trade_no")));
    }
}
