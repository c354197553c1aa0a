/*
 * Supplies Keycloak deployment settings and client_credentials admin clients per tenant. The
 * tenant comes either from TenantContextHolder or from an explicit tenant id. Both kinds of object
 * are built lazily from one shared configuration byte array. They are cached in two concurrent
 * maps keyed by Tenant, so each tenant's objects are created once and then reused. An admin client
 * is built from its tenant's deployment, so the deployment lookup runs first.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;

@Slf4j
@RequiredArgsConstructor
public class TenantKeycloak implements KeycloakResolver {
    private static final String CAMPINAGRANDEDOSUL = "campinagrandedosul";
    private static final String OXY_RALRONEX = "OxyRalronex";
    /**
     * Adapter configuration bytes; each deployment parses a new ByteArrayInputStream over them, so
     * the array is never consumed.
     */
    private final byte[] keycloakConfigurationFile ;
    private final ConcurrentHashMap<Tenant, KeycloakDeployment> deployments = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Tenant, Keycloak> keycloakConfigs = new ConcurrentHashMap<>();

    public Keycloak getKeycloak() {
        KeycloakDeployment deployment = getKeycloakDeployment();
        // Without a tenant in context there is no deployment, so no client is created or cached.
        if (deployment == null) {
            return null;
        }

        log.debug("init keycloak realm -> " + deployment.getRealm());
        return keycloakConfigs.computeIfAbsent(
            TenantContextHolder.getTenant(), tenant -> createKeycloak(deployment));
    }

    public Keycloak getKeycloak(String tenantId) {
        KeycloakDeployment deployment = getKeycloakDeployment(tenantId);

        // Caches one client per tenant id, even when ids share a realm; for example, ids "a" and
        // "b" each get their own OxyRalronex client.
        return keycloakConfigs.computeIfAbsent(Tenant.of(tenantId), tenant -> createKeycloak(deployment));
    }
    public KeycloakDeployment getKeycloakDeployment() {
        if (!TenantContextHolder.hasTenant()) {
            log.warn("Ignorando criação do KeycloakDeployment pois nenhum Tenant está definido.");
            return null;
        }

        return deployments.computeIfAbsent(TenantContextHolder.getTenant(), this::createDeployment);
    }

    public KeycloakDeployment getKeycloakDeployment(String tenantId) {
        return deployments.computeIfAbsent(Tenant.of(tenantId), this::createDeployment);
    }

    public Keycloak getKeycloakOxyRalronex() {
        return this.getKeycloak(OXY_RALRONEX);
    }

    public KeycloakDeployment getKeycloakDeploymentOxyRalronex() {
        return this.getKeycloakDeployment(OXY_RALRONEX);
    }

    private KeycloakDeployment createDeployment(Tenant tenant) {
        // Each tenant parses its own deployment because setRealm below changes the object.
        KeycloakDeployment deployment = KeycloakDeploymentBuilder.build(new ByteArrayInputStream(keycloakConfigurationFile));
        // Only the tenant "campinagrandedosul" gets its own realm. Every other tenant id is mapped
        // to the OxyRalronex realm.
        deployment.setRealm(CAMPINAGRANDEDOSUL.equals(tenant.getId()) ?
            CAMPINAGRANDEDOSUL : OXY_RALRONEX);
        return deployment;
    }

    private Keycloak createKeycloak(KeycloakDeployment deployment){
        // Authenticates as the client itself, using the deployment's client id and its "secret"
        // credential against the deployment's realm; a missing "secret" entry makes toString
        // throw.
        return KeycloakBuilder.builder()
            .clientId(deployment.getResourceName())
            .clientSecret(deployment.getResourceCredentials().get("secret").toString())
            .realm(deployment.getRealm())
            .grantType("client_credentials")
            .serverUrl(deployment.getAuthServerBaseUrl()).build();
    }
}
