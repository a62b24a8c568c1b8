package com.renromex.buyuangstudio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. For an asset the url is a file name relative to the playlist's folder;
 * otherwise it is an http(s) address of a file, a live stream or a remote M3U playlist.
 */
public class AudioItem implements Parcelable {
    public String title, artist, album, year, url, description;
    public TrackType trackType = TrackType.ASSET;

    /** Where a track comes from; the resource strings are the lower-case names. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A remote M3U playlist whose entries become tracks when the playlist is expanded. */
        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** "asset", "file", "stream" or "playlist" in any case; anything else is a plain FILE. */
        public static TrackType fromName(String s) {
            try {
                return valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item whose every text field is "", used as a placeholder that matches no track. */
    public static AudioItem empty() {
        AudioItem item = new AudioItem("", "", "", TrackType.ASSET);
        item.artist = item.album = item.year = "";
        return item;
    }

    public boolean isRemote() {
        String u = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only a remote address means anything to someone the track is shared with. */
    public boolean shouldShareUrl() {
        return isRemote();
    }

    /** Same address (after normalizeUrl, ignoring case) and same title; false when either is null. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        String ua = normalizeUrl(a.url), ub = normalizeUrl(b.url);
        return (ua == null ? ub == null : ua.equalsIgnoreCase(ub)) && Objects.equals(a.title, b.title);
    }

    /**
     * Brings trivially different forms of one address together: trims it, lower-cases the scheme
     * and host, drops the default port (:80 for http, :443 for https) and a trailing slash of the
     * path. A string without a scheme (an asset name) is only trimmed and loses a trailing slash.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        int schemeEnd = s.indexOf("://");
        if (schemeEnd <= 0) {
            return stripSlash(s);
        }
        String scheme = s.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        int start = schemeEnd + 3, end = start;
        while (end < s.length() && "/?#".indexOf(s.charAt(end)) < 0) {
            end++;
        }
        String authority = s.substring(start, end);
        int at = authority.lastIndexOf('@');
        String host = authority.substring(at + 1).toLowerCase(Locale.ROOT);
        if (("http".equals(scheme) && host.endsWith(":80")) || ("https".equals(scheme) && host.endsWith(":443"))) {
            host = host.substring(0, host.lastIndexOf(':'));
        }
        int tail = end;
        while (tail < s.length() && "?#".indexOf(s.charAt(tail)) < 0) {
            tail++;
        }
        return scheme + "://" + authority.substring(0, at + 1) + host
                + stripSlash(s.substring(end, tail)) + s.substring(tail);
    }

    private static String stripSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(url, other.url) && Objects.equals(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, url, description, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            String type = in.readString();
            item.trackType = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
