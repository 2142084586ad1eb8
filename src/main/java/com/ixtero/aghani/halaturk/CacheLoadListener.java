/*
 * Reuses CacheMapListener, taking its service from the loader's receiver.
 */
package com.ixtero.aghani.halaturk;

/**
 * The listener set on a cache freshly loaded by AudioCacheLoader; same as CacheMapListener.
 */
final class CacheLoadListener extends CacheMapListener {
    CacheLoadListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
