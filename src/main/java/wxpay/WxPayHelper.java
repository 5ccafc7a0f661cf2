/*
 * Builds WeChat Pay v2 requests as parallel key and value lists, signs them with an MD5 over the
 * sorted fields and the merchant key, posts them as flat XML, and parses and verifies the flat XML
 * answers. PayRequestTask uses post, parseXml and checkSign for the unified order and stores the
 * prepay id in the static prepayId. startPay then hands that id to the WeChat app, and
 * queryPayment or register asks pay/orderquery for the trade state. query stores its ids in the
 * shared statics before starting its thread, and it calls onPayResult once, with an empty state on
 * any failure.
 */
package wxpay;

import android.app.Activity;
import android.util.Xml;

import com.nortedex.chenyang.videopad.MainActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.log.OrderStore;
import wxpay.server.WeChatApp;
import wxpay.server.WxPayServer;

/**
 * WeChat Pay (APP pay, API v2) for the "remove ads" product: nonce, out trade number and MD5 signature of the
 * requests, the order query, and the hand-over of a prepaid order to the WeChat app.
 */
public class WxPayHelper {
    /**
     * Sent as mch_id in order queries and as partnerid in the request that startPay builds.
     */
    public static final String MCH_ID = "YOUR_MCH_ID";

    // the merchant API key the requests are signed with: a setting, not in the code
    public static final String MCH_KEY_PROPERTY = "wxpay.mch_key";

    // the current order: prepay id from the unified order, and our out trade number
    public static String prepayId;
    /**
     * Both fields are static, so the last PayRequestTask.run or query call that sets one
     * overwrites it for every WxPayHelper user.
     */
    public static String outTradeNo;

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Shared by createNonceStr, generateOutTradeNo and nothing else; each character or digit comes
     * from this generator.
     */
    private static final SecureRandom random = new SecureRandom();

    public final Activity activity;

    public WxPayHelper(Activity activity) {
        this.activity = activity;
    }

    // the WeChat Pay order API (api.mch.weixin.qq.com); this build points it at the order server's stand-in
    public static String apiBase() {
        return WxPayServer.baseUrl();
    }

    public static String createNonceStr() {
        StringBuilder nonce = new StringBuilder();
        // Always 32 characters, each drawn uniformly from the 62 in CHARS.
        for (int i = 0; i < 32; i++) nonce.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return nonce.toString();
    }

    // yyyyMMddHHmmss + 6 random digits
    public static String generateOutTradeNo() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // The default time zone sets the 14 time digits, and %06d zero-pads the random part, so a
        // draw of 42 gives the suffix 000042 and the result is always 20 digits; two numbers made
        // in the same second differ only in this suffix.
        return time + String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    // MD5 over the non-empty key=value pairs sorted by key (sign left out), then &key=<merchant key>; upper-case hex
    public static String sign(ArrayList<String> keys, ArrayList<String> values) {
        TreeMap<String, String> sorted = new TreeMap<>();
        // The lists are paired by index, so values must be at least as long as keys; a duplicate
        // key keeps its last value.
        for (int i = 0; i < keys.size(); i++) sorted.put(keys.get(i), values.get(i));
        return sign(sorted);
    }

    public static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts the keys; for example appid=a, mch_id empty and nonce_str=n
        // give the text appid=a&nonce_str=n&key=<merchant key>, with the empty mch_id left out.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping sign lets the same method check a signed answer by recomputing over
            // everything else.
            if ("sign".equals(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        // The key is read from the system property on each call, so this client and the order
        // server must see the same property value for signatures to match.
        text.append("key=").append(System.getProperty(MCH_KEY_PROPERTY, ""));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // The & 0xff turns the signed byte into 0..255, so -1 prints as FF; 16 digest bytes
            // give 32 upper-case hex characters.
            for (byte b : digest) hex.append(String.format("%02X", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    // an answer of the order server is good only when its sign is ours
    public static boolean checkSign(Map<String, String> answer) {
        String sign = answer.get("sign");
        // An answer with no sign is rejected; otherwise every field the server added, apart from
        // sign itself, goes into the recomputed signature.
        return sign != null && sign.equals(sign(answer));
    }

    public static String toXml(ArrayList<String> keys, ArrayList<String> values) {
        StringBuilder xml = new StringBuilder("<xml>");
        // Elements are written in list order, not sorted, and the key names are not escaped.
        for (int i = 0; i < keys.size(); i++) {
            String value = values.get(i) == null ? "" : values.get(i);
            // The & replacement must run first, or the &lt; and &gt; it produces would become
            // &amp;lt; and &amp;gt;.
            value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append('<').append(keys.get(i)).append('>').append(value).append("</").append(keys.get(i)).append('>');
        }
        return xml.append("</xml>").toString();
    }

    public static Map<String, String> parseXml(String xml) throws Exception {
        Map<String, String> fields = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String name = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Only children of the root (depth 2) are kept; text of deeper elements and
                // whitespace between elements is dropped because name is null then, and a repeated
                // element keeps its last text.
                name = parser.getDepth() == 2 ? parser.getName() : null;
            } else if (event == XmlPullParser.TEXT && name != null) {
                fields.put(name, parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                name = null;
            }
        }
        return fields;
    }

    public static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so it streams with a fixed Content-Length and
            // is not buffered by the connection.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // Any status other than 200 becomes an IOException without reading the error body;
            // PayRequestTask reports that as ERROR_NETWORK.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read only returns 0 here for an empty buffer, so the loop ends at end of stream,
            // which it reports as -1.
            for (int n; (n = in.read(buffer)) > 0; ) response.write(buffer, 0, n);
            in.close();
            return new String(response.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    // asks the order server for the order's trade_state (pay/orderquery), on a thread; the answer goes to onPayResult
    public static void queryPayment(String productId, String prepayId, String outTradeNo, PayCallback callback) {
        // The order is queried with the app id from MainActivity and MCH_ID.
        query(MainActivity.getAppId(), MCH_ID, prepayId, outTradeNo, callback);
    }

    private static void query(final String appId, final String merchant, final String prepayId, final String outTradeNo,
                              final PayCallback callback) {
        // Empty or null ids leave the statics unchanged, so a query without an id keeps the
        // previous order's values.
        if (prepayId != null && !prepayId.isEmpty()) WxPayHelper.prepayId = prepayId;
        if (outTradeNo != null && !outTradeNo.isEmpty()) WxPayHelper.outTradeNo = outTradeNo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays empty unless every check below passes, so a network failure, a bad sign
                // and an unknown order all reach the callback as "".
                String tradeState = "";
                try {
                    ArrayList<String> keys = new ArrayList<>();
                    ArrayList<String> values = new ArrayList<>();
                    keys.add("appid");
                    values.add(appId);
                    keys.add("mch_id");
                    values.add(merchant);
                    keys.add("nonce_str");
                    values.add(createNonceStr());
                    keys.add("out_trade_no");
                    // A null outTradeNo is left out of the signature and sent as an empty element,
                    // and outTradeNo.equals then throws inside the try; that is logged and
                    // reported as "".
                    values.add(outTradeNo);
                    keys.add("sign_type");
                    values.add("MD5");
                    // The signature is computed before sign is appended; sign_type is non-empty,
                    // so it is part of the signed text.
                    String sign = sign(keys, values);
                    keys.add("sign");
                    values.add(sign);
                    Map<String, String> answer = parseXml(post(apiBase() + "/pay/orderquery", toXml(keys, values)));
                    // The echoed out_trade_no must equal ours, so a signed answer about another
                    // order is not taken as this order's state.
                    if ("SUCCESS".equals(answer.get("return_code")) && checkSign(answer)
                            && "SUCCESS".equals(answer.get("result_code")) && outTradeNo.equals(answer.get("out_trade_no"))
                            && answer.get("trade_state") != null) {
                        tradeState = answer.get("trade_state");
                    }
                } catch (Exception e) {
                    android.util.Log.w("WxPayHelper", "order query failed: " + e);
                }
                // Runs on the worker thread, not the caller's, once per query whether or not the
                // request failed.
                callback.onPayResult(appId, prepayId, outTradeNo, tradeState);
            }
        }).start();
    }

    // at start-up: ask again about an order left pending; a paid answer is recorded in the order store
    public static void register(String path, String appId, String merchant, final OrderStore orderStore) {
        // Only an order the store marks pending is queried again; any other status returns without
        // a request.
        if (orderStore.getStatus(path) != OrderStore.STATUS_PENDING) return;
        final String productId = orderStore.productId;
        // The store's orderNo goes in as the prepay id and its tokenId as the out trade number
        // sent to the server.
        query(appId, merchant, orderStore.orderNo, orderStore.tokenId, new PayCallback() {
            @Override
            public boolean onPayError(int errorCode) {
                // query only ever calls onPayResult, so this method and saveOrder are not reached
                // from register.
                return false;
            }

            @Override
            public boolean onPayResult(String appId, String prepayId, String outTradeNo, String tradeState) {
                // Every answer is recorded, including NOTPAY and the empty state of a failed
                // query.
                orderStore.recordCheck(productId, prepayId, outTradeNo, tradeState);
                return true;
            }

            @Override
            public boolean saveOrder(String productId, String orderId, String tokenId) {
                return false;
            }
        });
    }

    // hands the prepaid order to the WeChat app (OpenSDK PayReq); false when WeChat does not take it
    public boolean startPay(String prepayId) {
        // An empty or missing id returns false without contacting WeChat.
        if (prepayId == null || prepayId.isEmpty()) return false;
        Map<String, String> request = new HashMap<>();
        request.put("appid", MainActivity.getAppId());
        request.put("partnerid", MCH_ID);
        request.put("prepayid", prepayId);
        request.put("package", "Sign=WXPay");
        request.put("noncestr", createNonceStr());
        request.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign is computed after all six fields are in the map; HashMap order does not matter
        // because sign sorts the keys.
        request.put("sign", sign(request));
        return WeChatApp.sendPayReq(activity, request);
    }
}
