package com.ixtero.aghani.halaturk;

/**
 * An AudioService that says it is playing the given item, for the ads code to hold.
 */
final class PlayingAudioService extends AudioService {
    boolean playing = true;
    AudioItem item;

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public AudioItem getCurrentItem() {
        return item;
    }
}
