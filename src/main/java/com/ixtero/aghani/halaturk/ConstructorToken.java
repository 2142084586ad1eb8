package com.ixtero.aghani.halaturk;

public final class ConstructorToken {
    /**
     * Package-private, so instances come only from this package.
     */
    ConstructorToken() {}
}
