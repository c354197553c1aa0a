/*
 * Picks the Keycloak deployment for each incoming request by deriving a tenant id from the request
 * host and the X-FORWARDED-HOST header, then handing lookup and caching to KeycloakResolver.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import br.com.ralronex.multitenant.util.TenantUtils;

import java.net.URI;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.spi.HttpFacade;

@Slf4j
@RequiredArgsConstructor
public class TenantKeycloakConfigResolver implements KeycloakConfigResolver {

    private final KeycloakResolver keycloakResolver;

    @SneakyThrows
    @Override
    public KeycloakDeployment resolve(HttpFacade.Request facade) {
        // A null request falls back to the tenant currently in the tenant context.
        if (Objects.isNull(facade)) {
            return this.keycloakResolver.getKeycloakDeployment();
        }
        log.debug("Resolving uri from {}", facade.getURI());

        // A malformed URI throws URISyntaxException, which @SneakyThrows rethrows without a
        // checked declaration.
        URI uri = new URI(facade.getURI());

        var tenantId = TenantUtils.getTenantId(uri.getHost(), facade.getHeader("X-FORWARDED-HOST"));
        log.debug("Tenant resolved {}", tenantId);

        return this.keycloakResolver.getKeycloakDeployment(tenantId);
    }
}
