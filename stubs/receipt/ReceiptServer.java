// Stand-in for the game's receipt server, on 127.0.0.1 at a free port. It accepts a receipt when
// session_id names a player and base64receipt decodes to the same purchase as product_data.
package receipt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ReceiptServer {
    private final HttpServer server;

    public ReceiptServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/receipt", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/receipt";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String answer = "{\"result\":false}";
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject productData = request.getJSONObject("product_data");
            String receipt = new String(Base64.getMimeDecoder().decode(request.getString("base64receipt")), StandardCharsets.UTF_8);
            if (!request.optString("session_id").isEmpty() && new JSONObject(receipt).toString().equals(productData.toString())) {
                answer = "{\"result\":true,\"product_data\":" + productData + "}";
            }
        } catch (JSONException | IllegalArgumentException e) {
            // a malformed receipt is refused
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
