package com.ixtero.aghani.halaturk;

public final class ConstructorTokenAs {
    /**
     * Package-private, so instances come only from this package.
     */
    ConstructorTokenAs() {}
}
