/*
 * Keeps one Tenant per thread in a static ThreadLocal, so each request thread sees only its own
 * value; callers set it, read it, then call clear, because a reused thread would otherwise keep
 * the last tenant.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

/**
 * Holds the tenant of the current thread (request).
 */
public final class TenantContextHolder {
    private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

    private TenantContextHolder() {
    }

    public static Tenant getTenant() {
        return TENANT.get();
    }

    public static boolean hasTenant() {
        return TENANT.get() != null;
    }

    public static void setTenant(Tenant tenant) {
        TENANT.set(tenant);
    }

    public static void clear() {
        TENANT.remove();
    }
}
