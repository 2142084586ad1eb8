package com.ixtero.aghani.halaturk;

final class ConstructorTokenAtHolder {
    /**
     * Created once, when this holder class is first initialized.
     */
    public static final ConstructorTokenAs token = new ConstructorTokenAs((byte) 0);
}
