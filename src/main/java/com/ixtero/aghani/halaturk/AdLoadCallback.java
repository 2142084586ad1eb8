package com.ixtero.aghani.halaturk;

/**
 * Passed to AdNetworkBase.showInGroup to hear of an ad's load.
 */
public interface AdLoadCallback {
}
