package wxpay;

/**
 * Answers of the WeChat Pay order requests (PayRequestTask, WxPayHelper.queryPayment).
 */
public interface PayCallback {
    // the unified order failed (no prepay id)
    boolean onPayError(int errorCode);

    // an order query answered: tradeState is WeChat's trade_state (SUCCESS, NOTPAY, ...), "" when there is no answer
    boolean onPayResult(String appId, String prepayId, String outTradeNo, String tradeState);

    // the unified order gave a prepay id (orderId) for our out trade number (tokenId): keep it and start paying
    boolean saveOrder(String productId, String orderId, String tokenId);
}
