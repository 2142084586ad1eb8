/*
 * Opens track info and share from a row's context menu and the options menu, and parses ID3 tags
 * directly. A local HttpServer on a free port serves remote tracks. /7.html returns a
 * comma-separated status line, /missing paths get 404, and every other path gets an ID3 tag built
 * by tag. AsyncTask work goes to a PausedExecutorService and runs only on background.runAll().
 * This lets a test see the progress dialog and cancel it before the task ends. trackInfo drives
 * the whole path: context menu, task, dialog. close then reads the dialog and dismisses it.
 */
package com.ixtero.aghani.halaturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

/**
 * Track info and sharing from a row's context menu and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds the work of every AsyncTask until runAll, and is shut down after each test.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private AppHost host;
    private Audio74269 activity;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        host = new AppHost();
        activity = host.start();
        // Port 0 lets the system choose a free port; url is built from the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // For the live item the expected text shows these fields: 5 listeners, online, peak 9,
            // maximum 100, 7 unique, 128 kbps, then the song text after the sixth comma, which
            // keeps its own commas.
            final byte[] body = path.equals("/7.html")
                    ? "<html><body>5,1,9,100,7,128,Ayla, Deniz, Yol</body></html>".getBytes()
                    : tag(3, "TIT2", 0, "Remote Song", "TPE1", 1, "\uFEFFSinger", "TALB", 0, "Album");
            // A /missing path still gets a body, but its 404 status leaves the item with its title
            // alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        background.shutdown();
    }

    @Test
    public void bundledTrackInfo() throws Exception {
        // No tags: the item's title alone, until OK closes it
        assertEquals("Evening Tone|A short middle tone, good for a ringtone.", close(trackInfo(1)));
        // Closing with OK clears showingTrackInfo, so a rotation does not show the dialog again.
        assertFalse(activity.showingTrackInfo);
        final AssetFileDescriptor afd = activity.getAssets().openFd("Audio74269/track_01.mp3");
        // The shadow keys a descriptor by its identity; each openFd makes a new one
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        final DataSource source =
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, 7, "Sabah");
        ShadowMediaMetadataRetriever.addMetadata(source, 2, "Aghani");
        ShadowMediaMetadataRetriever.addMetadata(source, 1, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, 8, "2020");
        final String expected = "Sabah|Aghani|Tones|2020|A short high tone, good for a notification.";
        // The retriever's values fill title, artist, album and year, in this order, before the
        // item's description.
        assertEquals(expected, texts(trackInfo(0)));
        host.controller.recreate();
        host.run();
        activity = host.controller.get();
        // Robolectric's ShadowActivity restores no managed dialog: show it as Android would
        activity.showDialog(2);
        assertEquals(expected, close(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void remoteTrackInfo() throws Exception {
        // One tagged file, one live stream and one file that answers 404 cover the remote paths.
        use(new AudioItem(url + "/a.mp3", "A", "", null, null, null, AudioSource.FILE),
                new AudioItem(url + "/live", "Radio", "", null, null, null, AudioSource.LIVE),
                new AudioItem(url + "/missing.mp3", "M", "", null, null, null, null));
        assertEquals("Remote Song|Singer|Album", close(trackInfo(0)));
        final String n = System.lineSeparator();
        // The live item's text puts the title and a blank line before the server's status, one
        // field per line with the system line separator.
        assertEquals("Radio" + n + n + "Ayla, Deniz, Yol|Online" + n + "Listeners: 5 (7 unique)" + n
                + "Peak listeners: 9" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbps",
                close(trackInfo(1)));
        assertEquals("M", close(trackInfo(2)));
        // An asset that can't be opened; Back closes the dialog as OK does
        use(new AudioItem("missing.mp3", "N", "", null, null, null, null));
        final Dialog dialog = trackInfo(0);
        assertEquals("N", texts(dialog));
        // cancel stands for Back; its listener clears showingTrackInfo as OK does.
        dialog.cancel();
        AppHost.idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancelTrackInfo() {
        menu(0).clickOnItem(0);
        AppHost.idle();
        // Read before the cancel, since the cancel clears activeTask.
        final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.activeTask;
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idle();
        // The queued work runs after the cancel, so the task ends cancelled and shows no info
        // dialog.
        background.runAll();
        AppHost.idle();
        assertTrue(task.isCancelled());
        assertNull(activity.activeTask);
        assertNull(activity.trackInfoItem);
        assertFalse(activity.showingTrackInfo);
        // The last dialog shown is still the progress dialog, so no info dialog followed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void share() throws Exception {
        // Item 1 of the context menu shares; a bundled track sends only its title, and a remote
        // one adds its URL.
        menu(0).clickOnItem(1);
        assertEquals("Listening to Morning Tone", sent());
        use(new AudioItem(url + "/a.mp3", "A", "", null, null, null, AudioSource.FILE));
        activity.playlist.setCurrentIndex(0);
        menu(0).clickOnItem(1);
        assertEquals("Listening to A " + url + "/a.mp3", sent());
        // The options menu's share item sends the same text for the current track.
        host.optionsMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to A " + url + "/a.mp3", sent());
    }

    @Test
    public void parsesId3Tags() throws Exception {
        // Version 3 with an ISO-8859-1 title, a UTF-16 artist with a byte order mark and trailing
        // NUL, and a genre; the missing album comes back empty.
        ParsedTrackInfo info = new TrackInfoParser().parse(new ByteArrayInputStream(
                tag(3, "TIT2", 0, "Café", "TPE1", 1, "\uFEFFŞarkıcı\0", "TCON", 0, "Pop")));
        assertEquals("Café|Şarkıcı||Pop", info.title + "|" + info.artist + "|" + info.album + "|" + info.genre);
        // Version 4: UTF-8 text is cut at its first NUL, and UTF-16BE is read without a byte order
        // mark.
        info = new TrackInfoParser().parse(new ByteArrayInputStream(
                tag(4, "TIT2", 3, "Gül\0Gece", "TALB", 2, "Albüm")));
        assertEquals("Gül|Albüm", info.title + "|" + info.album);
        // Version 2 uses the three-letter frame ids.
        info = new TrackInfoParser().parse(new ByteArrayInputStream(tag(2, "TT2", 0, "Eski", "TP1", 0, "Ses")));
        assertEquals("Eski|Ses", info.title + "|" + info.artist);
        // Bytes with no ID3 header give empty fields and no tags.
        info = new TrackInfoParser().parse(new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0}));
        assertEquals("|||0", info.title + "|" + info.artist + "|" + info.album + "|" + info.tags.size());
    }

    /**
     * Puts the items in place of the activity's playlist, under the rows it shows.
     */
    private void use(AudioItem... items) {
        // The playlist name and its update policy only make a valid Playlist here.
        activity.playlist = new Playlist("Audio74269/x", null, PlaylistUpdatePolicy.AUTOMATIC);
        for (AudioItem item : items) {
            activity.playlist.add(item);
        }
    }

    /**
     * The row's context menu, shown as a dialog.
     */
    private ShadowAlertDialog menu(int row) {
        final ListView list = activity.getListView();
        // Robolectric shows the context menu as an AlertDialog, which the shadow then clicks.
        list.showContextMenuForChild(list.getChildAt(row));
        AppHost.idle();
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /**
     * Chooses Track info in the row's context menu and shows what the task found.
     */
    private Dialog trackInfo(int row) {
        menu(row).clickOnItem(0);
        AppHost.idle();
        // The task's work runs between two idles: the first shows the progress dialog, the second
        // shows the result.
        background.runAll();
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The track info dialog's texts, read before its OK button closes it.
     */
    private String close(Dialog dialog) {
        final String texts = texts(dialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
        // Robolectric's showDialog prepares only new dialogs; Android prepares each showing
        activity.removeDialog(2);
        return texts;
    }

    private String sent() {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        // Action and type are joined so one assert checks both.
        assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The track info dialog's shown texts, joined by "|".
     */
    private static String texts(Dialog dialog) {
        assertTrue(dialog.isShowing());
        String out = "";
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            final TextView text = dialog.findViewById(id);
            // Hidden or empty views are skipped, so the result lists only what the dialog shows,
            // in the order of the ids.
            if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                out += (out.isEmpty() ? "" : "|") + text.getText();
            }
        }
        return out;
    }

    /**
     * An ID3v2 tag of the version with text frames given as id, encoding, text, and audio after.
     */
    private static byte[] tag(int version, Object... frames) throws java.io.IOException {
        // The index is the ID3 text encoding byte, 0 to 3, that picks how each frame's text is
        // encoded.
        final String[] charsets = {"ISO-8859-1", "UTF-16LE", "UTF-16BE", "UTF-8"};
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // frames is read in triples of id, encoding and text; each frame is its id, size, encoding
        // byte and text.
        for (int i = 0; i < frames.length; i += 3) {
            final byte[] text = ((String) frames[i + 2]).getBytes(charsets[(int) frames[i + 1]]);
            out.write(((String) frames[i]).getBytes("ISO-8859-1"));
            // Version 2 frame headers give a 3-byte size; versions 3 and 4 give a 4-byte size and
            // 2 flag bytes. The size counts the encoding byte plus the text, but only its low byte
            // is written, so the text must stay under 255 bytes.
            out.write(version == 2 ? new byte[]{0, 0, (byte) (text.length + 1)}
                    : new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0});
            out.write((int) frames[i + 1]);
            out.write(text);
        }
        // Eight zero bytes end the frames; they are counted in the tag size.
        out.write(new byte[8]);
        final int size = out.size();
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The header's size takes 7 bits per byte: a size of 300 is written as 0, 0, 2, 44.
        all.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0, (byte) (size >> 21 & 127),
                (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)});
        out.writeTo(all);
        // Audio follows the tag, starting with the 0xFF 0xFB sync bytes of an MPEG frame header.
        all.write(new byte[]{(byte) 0xFF, (byte) 0xFB, 1, 2});
        return all.toByteArray();
    }
}
