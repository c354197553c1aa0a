package br.com.ralronex.multitenant.domain;

import lombok.Value;

/**
 * A tenant (city) of the application, equal to another by its id.
 */
@Value(staticConstructor = "of")
public class Tenant {
    String id;
}
