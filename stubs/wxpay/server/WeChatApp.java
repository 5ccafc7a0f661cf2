// Stand-in for the WeChat app as the OpenSDK reaches it (IWXAPI.sendReq of a PayReq), which no registry serves. It
// takes a pay request whose prepay id the order server (WxPayServer) issued; the user never pays in it, so the
// order stays NOTPAY.
package wxpay.server;

import android.content.Context;

import java.util.Map;

public final class WeChatApp {
    private WeChatApp() {
    }

    // true when WeChat takes the request
    public static boolean sendPayReq(Context context, Map<String, String> request) {
        String[] required = {"appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"};
        for (String key : required) {
            if (request.get(key) == null || request.get(key).isEmpty()) return false;
        }
        return WxPayServer.hasPrepay(request.get("prepayid"));
    }
}
