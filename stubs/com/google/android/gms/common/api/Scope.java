// Stand-in for the Play services client library (play-services-basement):
// Scope, an OAuth scope string. Carried only; nothing checks it.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
