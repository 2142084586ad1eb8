/*
 * An immutable track whose fields are fixed at construction, with a source that defaults to FILE
 * when null. isAsset, isDownloadable and isUriShareable all derive from the URI's http or https
 * prefix, together with whether the source is live. The Parcel form writes the six strings and
 * then the source's name, in the order AudioItemCreator reads them.
 */
package com.ixtero.aghani.halaturk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The URI is either a bundled file's name inside the playlist folder of
 * the assets, or an http(s) URL of a remote file or live stream.
 */
public final class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String subtitle;
    private final String album;
    private final String author;
    private final String narrator;
    private final AudioSource source;

    public AudioItem(String uri, String title, String subtitle, String album, String author,
                     String narrator, AudioSource source) {
        this.uri = uri;
        this.title = title;
        this.subtitle = subtitle;
        this.album = album;
        this.author = author;
        this.narrator = narrator;
        this.source = source != null ? source : AudioSource.FILE;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The track's description.
     */
    public String getSubtitle() {
        return subtitle;
    }

    public String getAlbum() {
        return album;
    }

    public String getAuthor() {
        return author;
    }

    public String getNarrator() {
        return narrator;
    }

    public AudioSource getSource() {
        return source;
    }

    /**
     * A URI with no http(s) scheme names a file bundled in the assets.
     */
    public boolean isAsset() {
        // A null URI is neither an asset nor shareable; a bare name such as song.mp3 is an asset.
        return uri != null && !isUriShareable();
    }

    /**
     * Remote files can be downloaded into the cache; bundled files and live streams can't.
     */
    public boolean isDownloadable() {
        // An http URL with a live source gives false here, while the same URL with a non-live
        // source gives true.
        return isUriShareable() && !source.isLive();
    }

    /**
     * True for an http(s) URL, which means something outside the app.
     */
    public boolean isUriShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Two items are the same track when both have the same URI and title, or both are null.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Only URI and title count, so two items that differ in album or narrator are still the
        // same track.
        return equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(album);
        out.writeString(author);
        out.writeString(narrator);
        // The source is written by name, so renaming an AudioSource constant breaks reading older
        // parcels.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new AudioItemCreator();
}
