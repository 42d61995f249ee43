package example;

import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A plain application: one connection from a HikariCP pool over an in-process H2 database, and
 * one OkHttp call to a local server. Started under the stand-in agent, the agent's reports show.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The agent's own response header, as a monitored server would answer it.
            exchange.getResponseHeaders().add("X-Agent-Data", "answered");
            byte[] body = ("request header X-Agent-Id: " + exchange.getRequestHeaders().getFirst("X-Agent-Id")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:h2:mem:example");
        config.setMinimumIdle(1);
        config.setMaximumPoolSize(2);
        try (HikariDataSource dataSource = new HikariDataSource(config);
             Connection connection = dataSource.getConnection()) {
            System.out.println("example: connected to " + connection.getMetaData().getURL());
        }

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            System.out.println("example: " + url + " answered " + response.code() + ", " + response.body().string());
        }
        server.stop(0);
    }
}
