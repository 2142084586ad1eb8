// Stand-in for the fallback ad network AdNetworkAb, whose ad SDK no registry here serves.
package com.ixtero.aghani.halaturk;

/**
 * Fallback ad network that is never available.
 */
public final class AdNetworkAb extends UnavailableAdNetwork {
}
