package com.ixtero.aghani.halaturk;

public final class ConstructorTokenAs {
    /**
     * Private, so instances come only through the byte overload below.
     */
    private ConstructorTokenAs() {}

    ConstructorTokenAs(byte unused) {
        this();
    }
}
