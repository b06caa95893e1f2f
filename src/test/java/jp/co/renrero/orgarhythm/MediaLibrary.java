/*
 * Registers a MediaLibraryProvider under the "media" authority and fills it through the
 * ContentResolver, as a device's media scan would. Each non-comment line of a tab-separated file
 * becomes one audio row, and an optional fifth field adds that song to a named playlist. Playlists
 * are created the first time a name appears. register must run before load and close, because
 * close shuts down the provider that register stored.
 */
package jp.co.renrero.orgarhythm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import medialibrary.MediaLibraryProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registers the media library stand-in and fills it from a songs file, as a device's scan would. */
final class MediaLibrary {

    /**
     * Relative path, resolved against the working directory of the test run.
     */
    static final String SONGS = "src/test/resources/songs.tsv";

    /**
     * Set by register; close uses it, so close before any register throws.
     */
    private static MediaLibraryProvider provider;

    private MediaLibrary() {
    }

    static ContentResolver register() {
        ProviderInfo info = new ProviderInfo();
        // "media" is the authority of the MediaStore URIs, so inserts and queries through them
        // reach this provider.
        info.authority = "media";
        provider = Robolectric.buildContentProvider(MediaLibraryProvider.class).create(info).get();
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static void close() {
        provider.shutdown();
    }

    /** Lines: title, artist, album, path and an optional playlist, tab-separated; # starts a comment. */
    static int load(ContentResolver resolver, String songsFile) throws IOException {
        Map<String, Uri> playlists = new HashMap<>();
        int songs = 0;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(songsFile), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A line with fewer than four fields throws ArrayIndexOutOfBoundsException; fields
                // past the fifth are ignored.
                String[] f = line.split("\t");
                ContentValues song = new ContentValues();
                song.put("title", f[0]);
                song.put("artist", f[1]);
                song.put("album", f[2]);
                song.put("_data", f[3]);
                // Songs are counted before the insert, so the first line gets 1001 and the fourth
                // 1004.
                song.put("date_added", 1000 + ++songs);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
                if (f.length > 4) {
                    Uri playlist = playlists.get(f[4]);
                    // The map keeps one playlist per name: the second song in "Favourites" is
                    // added to the playlist made for the first.
                    if (playlist == null) {
                        ContentValues values = new ContentValues();
                        values.put("name", f[4]);
                        playlist = resolver.insert(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        playlists.put(f[4], playlist);
                    }
                    ContentValues member = new ContentValues();
                    // The song's id is the last segment of the URI the insert returned.
                    member.put("audio_id", Long.parseLong(uri.getLastPathSegment()));
                    // play_order is the song's line count, so members keep the order of the file.
                    member.put("play_order", songs);
                    resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external",
                            Long.parseLong(playlist.getLastPathSegment())), member);
                }
            }
        }
        // Counts the songs inserted; playlists are not counted.
        return songs;
    }
}
