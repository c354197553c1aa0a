package br.com.ralronex.keycloakmultirealm.resolver;

import static org.junit.Assert.*;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.util.TenantUtils;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import keycloakstub.KeycloakStub;
import org.junit.After;
import org.junit.Test;
import org.keycloak.adapters.spi.HttpFacade;

public class TenantKeycloakTest {
    private static final String CITY = "campinagrandedosul";
    /**
     * Port 0 takes a free port, so url below reads the real port back from the server.
     */
    private final HttpServer server = KeycloakStub.start(0);
    private final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    /**
     * The config names realm x, yet the tests expect realms named from the tenant, such as CITY.
     */
    private final TenantKeycloak keycloak = new TenantKeycloak(("{\"realm\":\"x\",\"auth-server-url\":\"" + url
        + "\",\"resource\":\"app\",\"credentials\":{\"secret\":\"s\"}}").getBytes());
    private final TenantKeycloakConfigResolver resolver = new TenantKeycloakConfigResolver(keycloak);

    public TenantKeycloakTest() throws Exception {
    }

    @After
    public void tearDown() {
        TenantContextHolder.clear();
        server.stop(0);
    }

    private String realmOf(String uri, String forwardedHost) {
        // The proxy returns uri for getURI, forwardedHost for a call whose first argument is
        // X-FORWARDED-HOST, and null for anything else.
        return resolver.resolve((HttpFacade.Request) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpFacade.Request.class}, (proxy, method, args) -> method.getName().equals("getURI")
                ? uri : "X-FORWARDED-HOST".equals(args[0]) ? forwardedHost : null)).getRealm();
    }

    @Test
    public void resolveNamesTheRealmFromTheHost() {
        assertEquals(CITY, realmOf("http://" + CITY + ".example.com/a", null));
        // Host outra.example.com is expected to give OxyRalronex, not outra.
        assertEquals("OxyRalronex", realmOf("http://outra.example.com/a", null));
        // The forwarded host wins over proxy.local from the URI.
        assertEquals(CITY, realmOf("http://proxy.local/a", CITY + ".example.com"));
        TenantContextHolder.setTenant(Tenant.of(CITY));
        // With a tenant set, resolve(null) is expected to give that tenant's cached deployment
        // without reading any request.
        assertSame(keycloak.getKeycloakDeployment(CITY), resolver.resolve(null));
    }

    @Test
    public void tenantIsFirstLabelOfForwardedOrRequestHost() {
        // "a.example.com:8443" is cut at its first dot or colon, giving "a"; the request host
        // localhost is ignored.
        assertEquals("a", TenantUtils.getTenantId("localhost", "a.example.com:8443"));
        // A blank forwarded host falls back to "a:8080", which is cut at the colon, giving "a".
        assertEquals("a", TenantUtils.getTenantId("a:8080", " "));
        assertNull(TenantUtils.getTenantId(null, null));
    }

    @Test
    public void contextDeploymentIsNullWithoutTenant() {
        assertNull(keycloak.getKeycloakDeployment());
        assertNull(keycloak.getKeycloak());
        TenantContextHolder.setTenant(Tenant.of(CITY));
        // The stub's discovery sets token_endpoint to its issuer plus
        // /protocol/openid-connect/token, so this URL shows that CITY was used as the realm.
        assertEquals(url + "realms/" + CITY + "/protocol/openid-connect/token",
            keycloak.getKeycloakDeployment().getTokenUrl());
    }

    @Test
    public void deploymentIsBuiltOncePerTenant() {
        assertEquals("OxyRalronex", keycloak.getKeycloakDeploymentOxyRalronex().getRealm());
        assertSame(keycloak.getKeycloakDeployment("outra"), keycloak.getKeycloakDeployment("outra"));
    }

    @Test
    public void adminClientGetsTokenOfTheTenantRealm() {
        TenantContextHolder.setTenant(Tenant.of(CITY));
        // The stub's token is "realm:client", so CITY:app shows the client app got its token from
        // the CITY realm.
        assertEquals(CITY + ":app", keycloak.getKeycloak().tokenManager().getAccessTokenString());
        assertSame(keycloak.getKeycloak(), keycloak.getKeycloak(CITY));
        assertEquals("OxyRalronex:app", keycloak.getKeycloakOxyRalronex().tokenManager().getAccessTokenString());
    }
}
