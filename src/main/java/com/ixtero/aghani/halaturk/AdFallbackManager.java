/*
 * Holds one instance per fallback ad network in static fields and passes the activity's pause,
 * resume and destroy calls on to each instance that exists. getNextFallbackNetwork moves a shared
 * fallback index forward. When it picks a network, it links that network to this manager, marks it
 * active and shows it in the container the network names inside the given root view.
 * resetFallbackIndex puts the index back at 0, so the following pick starts scanning at 1. The
 * index and the network fields are static, so every instance of this class and the static
 * lifecycle forwarders share the same state.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.view.View;

/**
 * Picks the next fallback ad network and forwards activity lifecycle calls
 * to the fallback networks created so far.
 */
public final class AdFallbackManager implements FallbackCallback {

    /**
     * When false, fallbackLimit comes out as 9 and the LeadBolt branch in getNextFallbackNetwork
     * cannot match.
     */
    private static final boolean debugMode = false;

    private static final boolean testMode = false;

    // Fallback ad network instances
    private static AdNetworkAd adNetworkH;
    private static AdNetworkEd adNetworkI;
    private static AdNetworkGa adNetworkJ;
    private static AdNetworkGb adNetworkK;
    private static BlankAdNetworkAh adNetworkL;
    private static AdNetworkEo adNetworkM;
    private static LeadBoltNetwork leadBoltNetwork;
    private static AdNetworkAb adNetworkO;
    private static BlankAdNetworkAk adNetworkP;
    private static AdNetworkHc adNetworkQ;
    private static BlankAdNetworkAr adNetworkR;
    private static AdNetworkHp adNetworkS;
    private static BlankAdNetworkAj adNetworkT;
    private static BlankAdNetworkAi adNetworkU;
    private static AdNetworkHq adNetworkV;

    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1;
    private static int slotH = -1;
    private static int slotI = 0;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int adNetworkA = -1;
    private static int adNetworkB = -1;
    private static int adNetworkC = -1;
    private static int adNetworkD = -1;
    private static int adNetworkE = -1;
    private static int adNetworkF = -1;

    private static boolean pending = false;

    // Current fallback index
    private static int currentFallbackIndex = 0;
    /**
     * Highest index scanned, inclusive. With debugMode false this is Math.max(0, 9) = 9, so a pick
     * scans from the current index up to 9. Once the index is past 9 the scan does nothing and
     * nothing is shown.
     */
    private static final int fallbackLimit = Math.max(debugMode ? 1 : 0, 9);

    static void noOp() {}

    /**
     * Resets the fallback index.
     */
    @Override
    public void resetFallbackIndex() {
        // Pairs with the increment in getNextFallbackNetwork: after a reset, the next call moves
        // the index to 1 before it scans.
        currentFallbackIndex = 0;
    }

    /**
     * Loads the next ad network in the fallback chain.
     *
     * @param activity The current activity
     * @param rootView The root layout containing the ad containers
     */
    @Override
    public void getNextFallbackNetwork(Activity activity, View rootView) {
        // Returns before the index moves, so a call without a root view does not use up a fallback
        // position.
        if (rootView == null) {
            return;
        }
        
        // Stays null unless the scan picks a network; the two null checks below then skip linking
        // and showing.
        AdNetworkBase nextNetwork = null;
        
        // Advanced before the scan, so each call starts one past the previous start: from 0, the
        // first call scans 1 to 9 and the second scans 2 to 9.
        currentFallbackIndex++;
        
        for (int i = currentFallbackIndex; i <= fallbackLimit; i++) {
            if (AdFallbackManager.debugMode && i == -1) {
                // Reuses the LeadBolt instance if it exists, and otherwise creates it and stores
                // it in the static field so the lifecycle forwarders below reach it.
                nextNetwork = leadBoltNetwork;
                if (nextNetwork == null) {
                    leadBoltNetwork = new LeadBoltNetwork();
                    nextNetwork = leadBoltNetwork;
                }
                // Stops at the first network picked.
                break;
            }
        }
        
        if (nextNetwork != null) {
            // The network is linked and marked active before the container lookup, so both stay
            // set even when no container is found and nothing is shown.
            nextNetwork.owner = this;
            nextNetwork.active = true;
        }
        
        if (nextNetwork != null) {
            // Looks up the container under rootView by the ID the network reports; with no
            // matching view, the network is not shown.
            View containerView = ViewUtils.findView(rootView, nextNetwork.getContainerId());
            if (containerView != null) {
                // Show the new ad network
                nextNetwork.showIn(activity, containerView);
            }
        }
    }

    /**
     * Calls onActivityPause on all created fallback networks.
     */
    static void onActivityPause(Activity activity) {
        // Each field is checked for null, so only networks created so far get the call, always in
        // the same order, adNetworkH first and adNetworkV last.
        if (adNetworkH != null) {
            adNetworkH.onActivityPause(activity);
        }
        if (adNetworkI != null) {
            adNetworkI.onActivityPause(activity);
        }
        if (adNetworkJ != null) {
            adNetworkJ.onActivityPause(activity);
        }
        if (adNetworkK != null) {
            adNetworkK.onActivityPause(activity);
        }
        if (adNetworkL != null) {
            adNetworkL.onActivityPause(activity);
        }
        if (adNetworkM != null) {
            adNetworkM.onActivityPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityPause(activity);
        }
        if (adNetworkO != null) {
            adNetworkO.onActivityPause(activity);
        }
        if (adNetworkP != null) {
            adNetworkP.onActivityPause(activity);
        }
        if (adNetworkQ != null) {
            adNetworkQ.onActivityPause(activity);
        }
        if (adNetworkR != null) {
            adNetworkR.onActivityPause(activity);
        }
        if (adNetworkS != null) {
            adNetworkS.onActivityPause(activity);
        }
        if (adNetworkT != null) {
            adNetworkT.onActivityPause(activity);
        }
        if (adNetworkU != null) {
            adNetworkU.onActivityPause(activity);
        }
        if (adNetworkV != null) {
            adNetworkV.onActivityPause(activity);
        }
    }

    /**
     * Calls onActivityResume on all created fallback networks.
     */
    static void onActivityResume(Activity activity) {
        // Same null checks and order as onActivityPause.
        if (adNetworkH != null) {
            adNetworkH.onActivityResume(activity);
        }
        if (adNetworkI != null) {
            adNetworkI.onActivityResume(activity);
        }
        if (adNetworkJ != null) {
            adNetworkJ.onActivityResume(activity);
        }
        if (adNetworkK != null) {
            adNetworkK.onActivityResume(activity);
        }
        if (adNetworkL != null) {
            adNetworkL.onActivityResume(activity);
        }
        if (adNetworkM != null) {
            adNetworkM.onActivityResume(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityResume(activity);
        }
        if (adNetworkO != null) {
            adNetworkO.onActivityResume(activity);
        }
        if (adNetworkP != null) {
            adNetworkP.onActivityResume(activity);
        }
        if (adNetworkQ != null) {
            adNetworkQ.onActivityResume(activity);
        }
        if (adNetworkR != null) {
            adNetworkR.onActivityResume(activity);
        }
        if (adNetworkS != null) {
            adNetworkS.onActivityResume(activity);
        }
        if (adNetworkT != null) {
            adNetworkT.onActivityResume(activity);
        }
        if (adNetworkU != null) {
            adNetworkU.onActivityResume(activity);
        }
        if (adNetworkV != null) {
            adNetworkV.onActivityResume(activity);
        }
    }

    /**
     * Empty: the fallback networks receive no stop or start calls.
     */
    static void onActivityStop() {
    }

    static void onActivityStart() {
    }

    /**
     * Calls onActivityDestroy on all created fallback networks.
     */
    static void onActivityDestroy(Activity activity) {
        // Same null checks and order as onActivityPause; the fields keep their instances after the
        // call.
        if (adNetworkH != null) {
            adNetworkH.onActivityDestroy(activity);
        }
        if (adNetworkI != null) {
            adNetworkI.onActivityDestroy(activity);
        }
        if (adNetworkJ != null) {
            adNetworkJ.onActivityDestroy(activity);
        }
        if (adNetworkK != null) {
            adNetworkK.onActivityDestroy(activity);
        }
        if (adNetworkL != null) {
            adNetworkL.onActivityDestroy(activity);
        }
        if (adNetworkM != null) {
            adNetworkM.onActivityDestroy(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityDestroy(activity);
        }
        if (adNetworkO != null) {
            adNetworkO.onActivityDestroy(activity);
        }
        if (adNetworkP != null) {
            adNetworkP.onActivityDestroy(activity);
        }
        if (adNetworkQ != null) {
            adNetworkQ.onActivityDestroy(activity);
        }
        if (adNetworkR != null) {
            adNetworkR.onActivityDestroy(activity);
        }
        if (adNetworkS != null) {
            adNetworkS.onActivityDestroy(activity);
        }
        if (adNetworkT != null) {
            adNetworkT.onActivityDestroy(activity);
        }
        if (adNetworkU != null) {
            adNetworkU.onActivityDestroy(activity);
        }
        if (adNetworkV != null) {
            adNetworkV.onActivityDestroy(activity);
        }
    }
}
