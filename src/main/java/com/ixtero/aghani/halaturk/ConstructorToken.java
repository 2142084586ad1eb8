package com.ixtero.aghani.halaturk;

public final class ConstructorToken {
    /**
     * Private, so instances come only through the byte overload below.
     */
    private ConstructorToken() {}

    ConstructorToken(byte unused) {
        this();
    }
}
