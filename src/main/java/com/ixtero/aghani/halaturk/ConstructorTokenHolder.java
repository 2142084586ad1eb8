package com.ixtero.aghani.halaturk;

/**
 * Holder for singleton token.
 */
final class ConstructorTokenHolder {
    /**
     * Created once, when this holder class is first initialized.
     */
    public static final ConstructorToken token = new ConstructorToken();
}
