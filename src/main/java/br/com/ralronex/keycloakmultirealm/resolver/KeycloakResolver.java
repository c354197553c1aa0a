package br.com.ralronex.keycloakmultirealm.resolver;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.admin.client.Keycloak;

/**
 * The no-argument methods use the tenant in the current context. The overloads with a tenant id
 * ignore that context.
 */
public interface KeycloakResolver {
    /**
     * Retorna configuracao do Keycloak configurada para o Tenant atual
     * @return Keycloak para o Tenant atual
     */
    Keycloak getKeycloak();

    Keycloak getKeycloakOxyRalronex();
    /**
     * Retorna configuracao do KeycloakDeployment configurado para o Tenant atual
     * @return KeycloakDeployment para o Tenant atual
     */
    KeycloakDeployment getKeycloakDeployment();

    KeycloakDeployment getKeycloakDeploymentOxyRalronex();

    Keycloak getKeycloak(String tenantId);

    KeycloakDeployment getKeycloakDeployment(String tenantId);
}
