package com.renromex.buyuangstudio;

/**
 * A SHOUTcast server's status, as its 7.html page gives it:
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE inside
 * html and body tags. The song title is everything after the sixth comma, commas included.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] figures, String songTitle) {
        currentListeners = figures[0];
        status = figures[1];
        peakListeners = figures[2];
        maxListeners = figures[3];
        uniqueListeners = figures[4];
        bitrate = figures[5];
        this.songTitle = songTitle;
    }

    /** The one instance that means "no status"; callers compare against it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html body. Anything that is not six whole numbers and a title gives empty().
     */
    static ShoutcastInfo parse(String html) {
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return EMPTY;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                figures[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        String title = parts[6].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return new ShoutcastInfo(figures, title.trim());
    }
}
