// Stand-in for the LeadBolt fallback ad network, whose ad SDK no registry here serves.
package com.ixtero.aghani.halaturk;

/**
 * LeadBolt fallback ad network, never available.
 */
public final class LeadBoltNetwork extends UnavailableAdNetwork {
}
