package br.com.ralronex.multitenant.util;

/**
 * Names the tenant from the host that a request was made to.
 */
public final class TenantUtils {

    private TenantUtils() {
    }

    /**
     * @param host the request's own host
     * @param forwardedHost the X-Forwarded-Host value, used instead of host when not blank
     * @return the first label of the host name, without any port; null when neither is given
     */
    public static String getTenantId(String host, String forwardedHost) {
        String name = forwardedHost != null && !forwardedHost.isBlank() ? forwardedHost : host;
        if (name == null) {
            return null;
        }
        return name.split("[.:]", 2)[0];
    }
}
