/*
 * Holds one shared ConstructorTokenAs; class initialization runs once even across threads, so
 * every reader of token gets the same instance.
 */
package com.ixtero.aghani.halaturk;

final class ConstructorTokenAsHolder {
    /**
     * Created once, when this holder class is first initialized.
     */
    public static final ConstructorTokenAs token = new ConstructorTokenAs();
}
