// Stand-in for the WeChat Pay order server (api.mch.weixin.qq.com, API v2: pay/unifiedorder and pay/orderquery), a
// billing service no registry serves. A small HTTP server on this machine (127.0.0.1; port: system property
// "wxpay.server.port", any free port when unset) that checks each request's MD5 sign with the merchant key (system
// property "wxpay.mch_key"), answers a unified order with a prepay id, and answers EVERY order query with NOTPAY:
// no payment is ever made here. Only a test's own call to setPaid(outTradeNo) makes it answer SUCCESS for an order
// it has received.
package wxpay.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WxPayServer {
    public static final String HOST = "127.0.0.1";
    public static final String PORT_PROPERTY = "wxpay.server.port";
    public static final String KEY_PROPERTY = "wxpay.mch_key";

    private static ServerSocket serverSocket;
    // out_trade_no -> prepay_id of every unified order received
    private static final Map<String, String> orders = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();

    private WxPayServer() {
    }

    // the order API's address, starting the server on first use
    public static synchronized String baseUrl() {
        if (serverSocket == null) {
            try {
                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
                serverSocket = new ServerSocket(port, 50, InetAddress.getByName(HOST));
            } catch (IOException e) {
                throw new IllegalStateException("WeChat Pay stand-in can't listen on " + HOST, e);
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve();
                }
            }, "wxpay-server");
            thread.setDaemon(true);
            thread.start();
        }
        return "http://" + HOST + ":" + serverSocket.getLocalPort();
    }

    // for tests only: the user paid this order in WeChat
    public static synchronized void setPaid(String outTradeNo) {
        paid.add(outTradeNo);
    }

    static synchronized boolean hasPrepay(String prepayId) {
        return prepayId != null && orders.containsValue(prepayId);
    }

    private static void serve() {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (serverSocket.isClosed()) return;
            }
        }
    }

    private static void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        int contentLength = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                contentLength = Integer.parseInt(header.substring(colon + 1).trim());
        }
        byte[] body = new byte[contentLength];
        for (int read = 0; read < contentLength; ) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) break;
            read += n;
        }
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        Map<String, String> request = parseXml(new String(body, StandardCharsets.UTF_8));

        String answer;
        int code = 200;
        if (parts.length > 1 && parts[0].equals("POST") && path.equals("/pay/unifiedorder")) {
            answer = unifiedOrder(request);
        } else if (parts.length > 1 && parts[0].equals("POST") && path.equals("/pay/orderquery")) {
            answer = orderQuery(request);
        } else {
            code = 404;
            answer = "";
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/xml; charset=UTF-8\r\n"
                + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    private static String unifiedOrder(Map<String, String> request) {
        // The real server also rejects an appid or mch_id that does not belong to the merchant;
        // this stub checks only the sign and that the required fields are non-empty.
        if (!sign(request).equals(request.get("sign"))) return fail("签名错误");
        String outTradeNo = request.get("out_trade_no");
        String[] required = {"appid", "mch_id", "nonce_str", "body", "out_trade_no", "total_fee", "spbill_create_ip",
                "notify_url", "trade_type"};
        for (String key : required) {
            if (request.get(key) == null || request.get(key).isEmpty()) return fail("缺少参数" + key);
        }
        String prepayId;
        synchronized (WxPayServer.class) {
            prepayId = orders.get(outTradeNo);
            if (prepayId == null) {
                // A real prepay id is valid for two hours; here it stays in orders for as long as
                // the process runs, and a repeated out_trade_no gets its first id back.
                prepayId = "wx" + new SimpleDateFormat("ddHHmmss", Locale.US).format(new Date()) + hex(12);
                orders.put(outTradeNo, prepayId);
            }
        }
        Map<String, String> answer = success(request);
        answer.put("result_code", "SUCCESS");
        answer.put("prepay_id", prepayId);
        answer.put("trade_type", request.get("trade_type"));
        return toXml(answer);
    }

    private static String orderQuery(Map<String, String> request) {
        if (!sign(request).equals(request.get("sign"))) return fail("签名错误");
        String outTradeNo = request.get("out_trade_no");
        if (outTradeNo == null || outTradeNo.isEmpty()) return fail("缺少参数out_trade_no");
        boolean isPaid;
        synchronized (WxPayServer.class) {
            // For an out_trade_no it never received, the real server answers result_code FAIL with
            // err_code ORDERNOTEXIST; this stub answers SUCCESS with trade_state NOTPAY.
            isPaid = orders.containsKey(outTradeNo) && paid.contains(outTradeNo);
        }
        Map<String, String> answer = success(request);
        answer.put("result_code", "SUCCESS");
        answer.put("out_trade_no", outTradeNo);
        answer.put("trade_state", isPaid ? "SUCCESS" : "NOTPAY");
        answer.put("trade_state_desc", isPaid ? "支付成功" : "订单未支付");
        return toXml(answer);
    }

    private static Map<String, String> success(Map<String, String> request) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("return_code", "SUCCESS");
        answer.put("return_msg", "OK");
        answer.put("appid", request.get("appid"));
        answer.put("mch_id", request.get("mch_id"));
        answer.put("nonce_str", hex(16));
        return answer;
    }

    private static String fail(String message) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("return_code", "FAIL");
        answer.put("return_msg", message);
        return toXml(answer);
    }

    private static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getKey().equals("sign") || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("key=").append(System.getProperty(KEY_PROPERTY, ""));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02X", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toXml(Map<String, String> answer) {
        if ("SUCCESS".equals(answer.get("return_code"))) answer.put("sign", sign(answer));
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            xml.append('<').append(entry.getKey()).append("><![CDATA[").append(value).append("]]></")
                    .append(entry.getKey()).append('>');
        }
        return xml.append("</xml>").toString();
    }

    private static final Pattern FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))</\\1>", Pattern.DOTALL);

    private static Map<String, String> parseXml(String xml) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(xml);
        while (matcher.find()) {
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3)
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            fields.put(matcher.group(1), value);
        }
        return fields;
    }

    private static String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }
}
