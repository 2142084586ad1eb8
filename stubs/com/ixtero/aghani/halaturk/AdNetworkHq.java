// Stand-in for the fallback ad network AdNetworkHq, whose ad SDK no registry here serves.
package com.ixtero.aghani.halaturk;

/**
 * Fallback ad network that is never available.
 */
public final class AdNetworkHq extends UnavailableAdNetwork {
}
