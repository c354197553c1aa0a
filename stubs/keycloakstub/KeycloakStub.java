/*
 * A stand-in for a Keycloak server (not run here), for tests and tries: per realm, the discovery
 * document and client_credentials tokens that name realm and client. It checks no secret.
 */
package keycloakstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeycloakStub {
    private static final Pattern PATH = Pattern.compile("/realms/([^/]+)/(.+)");

    /** Starts it on 127.0.0.1 at the port, 0 for a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", KeycloakStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Keycloak stand-in on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8180).getAddress());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String call = exchange.getRequestMethod() + " " + (path.matches() ? path.group(2) : "");
        if (call.equals("GET .well-known/openid-configuration")) {
            // The issuer is built from the request's Host header plus the realm taken from the
            // path.
            String issuer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/realms/" + path.group(1);
            send(exchange, 200, String.format("{\"issuer\":\"%s\",\"authorization_endpoint\":\"%2$sauth\","
                + "\"token_endpoint\":\"%2$stoken\",\"end_session_endpoint\":\"%2$slogout\",\"jwks_uri\":\"%2$scerts\"}",
                issuer, issuer + "/protocol/openid-connect/"));
        } else if (call.equals("POST protocol/openid-connect/token")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String basic = exchange.getRequestHeaders().getFirst("Authorization");
            if (basic != null && basic.startsWith("Basic ")) {
                form.put("client_id", new String(Base64.getDecoder().decode(basic.substring(6))).split(":")[0]);
            }
            boolean granted = "client_credentials".equals(form.get("grant_type"));
            // The token is the plain text realm:client rather than a signed JWT, which is what
            // Keycloak issues.
            send(exchange, granted ? 200 : 400, granted ? "{\"access_token\":\"" + path.group(1) + ":" + form.get("client_id")
                + "\",\"expires_in\":300,\"token_type\":\"Bearer\"}" : "{\"error\":\"unsupported_grant_type\"}");
        } else {
            // Every other path, including the jwks_uri certs endpoint that discovery advertises,
            // gets 404 here, whereas Keycloak serves those endpoints.
            send(exchange, 404, "{}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
