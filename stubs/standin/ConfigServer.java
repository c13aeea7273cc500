// Stand-in for the config server that tells the client where its game server is. It serves HTTP
// on loopback and answers a GET with "<index>#127.0.0.1:<port>", the address of the game-server
// stand-in, with a Content-Length; under /act/ it serves the game's activity page, a plain HTML
// page that the client's web view (WebViewActivity) opens.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ConfigServer {
    private final HttpServer server;

    public ConfigServer(final int index, final int gamePort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (index + "#127.0.0.1:" + gamePort).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/act/", exchange -> {
            byte[] body = ("<html><head><meta charset=\"utf-8\"><title>活动</title></head><body>"
                    + "<h1>本周活动</h1><p>每天登录游戏，领取活动奖励。</p></body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL to hand to ConfigFetcher.setUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?cmd=102";
    }

    /** The activity page's URL, for CGame.pageUrl. */
    public String pageUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/act/index.html";
    }

    public void stop() {
        server.stop(0);
    }
}
