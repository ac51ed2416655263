/*
 * A track's URL, title, description and source, which are fixed at construction, plus artist,
 * album and year tags filled in later. It is passed between components as a Parcelable. Two items
 * are the same when their source and URL match; titles and tags are not compared. ASSET tracks
 * come from the app's bundled files and every other source counts as remote.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    enum Source {
        ASSET, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    final String url;
    final String title;
    final String description;
    String artist;
    String album;
    String year;
    final Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem createEmpty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item through a == b, but a null never matches a real item.
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && url.equals(other.url);
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isRemote() {
        // Both REMOTE and LIVE count as remote, so live streams are shareable too.
        return source != Source.ASSET;
    }

    /**
     * Only a URL outside the app can be handed to someone else.
     */
    boolean isShareable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR exactly. The source is written
        // last, as its enum name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The fields are read into locals first because the constructor needs the source,
            // which comes last in the parcel.
            String url = in.readString(), title = in.readString(), description = in.readString();
            String artist = in.readString(), album = in.readString(), year = in.readString();
            AudioItem item = new AudioItem(url, title, description, Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
