/*
 * Checks LyricsProvider against a local LyricsServer that serves files from a temporary folder.
 * Synced LRC text must come back as timed lines, plain text as lines with estimated times, and a
 * missing or instrumental entry as NONE. The folder and server are set up once before any test.
 * The base URL property must be in place before TestGame.start. Each check goes through fetch,
 * because the provider keeps answering LOADING until its request finishes.
 */
package com.lannevex.wifiVisuals.client.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.lyrics.LyricsProvider.Lyrics;
import com.lannevex.wifiVisuals.client.lyrics.LyricsProvider.State;
import host.LyricsServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LyricsProviderTest {
    @BeforeAll
    static void serveLyrics() throws Exception {
        Path dir = Files.createTempDirectory("lyrics");
        // The [ar:Band] tag yields no line, and a line with two stamps yields one line per stamp,
        // so two lyric lines give the three times 1000, 3500 and 9000.
        Files.writeString(dir.resolve("Band - Song.lrc"), "[ar:Band]\n[00:01.00]First line\n[00:03.50][00:09.00]Chorus\n");
        Files.writeString(dir.resolve("Band - Quiet.txt"), "One\n\nTwo\n");
        Files.writeString(dir.resolve("Band - Hum.instrumental"), "");
        // Port 0 lets the system pick a free port, and the one it chose is read back for the URL.
        int port = LyricsServer.start(0, dir).getAddress().getPort();
        // LyricsProvider reads its base URL when its class loads, which the game start does.
        System.setProperty("wifi.lyrics.url", "http://127.0.0.1:" + port + "/api/");
        TestGame.start();
    }

    private static Lyrics fetch(String artist, String title) throws InterruptedException {
        // Only the title and artist vary between calls. The plain-lyrics check expects its first
        // line at 12_000 ms, which is 6% of the 200_000 passed here.
        MediaWatcher.Track t = new MediaWatcher.Track("Spotify.exe", title, artist, "", true, 0, 200_000, 0, "");
        Lyrics l = LyricsProvider.shared().get(t);
        // Polls every 50 ms for up to 200 rounds, about 10 s, and then returns whatever state it
        // has. A request stuck in LOADING therefore fails the caller's state check instead of
        // hanging.
        for (int i = 0; i < 200 && l.state() == State.LOADING; i++) {
            Thread.sleep(50);
            l = LyricsProvider.shared().get(t);
        }
        return l;
    }

    @Test
    void syncedAndPlainLyricsComeBackAsLinesAndAMissingTrackGivesNone() throws Exception {
        Lyrics synced = fetch("Band", "Song");
        assertEquals(State.SYNCED, synced.state());
        assertEquals(List.of(1000L, 3500L, 9000L), synced.lines().stream().map(LyricsProvider.Line::timeMs).toList());
        // indexAt(9500) lands on the line stamped 9000, the last one that starts at or before 9.5
        // s.
        assertEquals("Chorus", synced.lines().get(synced.indexAt(9500)).text());

        Lyrics plain = fetch("Band", "Quiet");
        assertEquals(State.ESTIMATED, plain.state());
        // The blank line in the file is kept as an empty line, and the trailing newline adds no
        // line.
        assertEquals(List.of("One", "", "Two"), plain.lines().stream().map(LyricsProvider.Line::text).toList());
        assertEquals(12_000, plain.lines().get(0).timeMs(), "lines start after a 6% intro");

        assertEquals(State.NONE, fetch("Band", "Nowhere").state());
        assertEquals(State.NONE, fetch("Band", "Hum").state(), "instrumental");
    }

    @Test
    void creditsAndTitleSuffixesFallBackToTheSearch() throws Exception {
        // The exact lookup sends the whole credit and title; the searches use the first artist and the cleaned title.
        Lyrics l = fetch("Band feat. Guest", "Song (feat. Guest)");
        assertEquals(State.SYNCED, l.state());
        assertTrue(l.lines().get(0).text().startsWith("First"));
        assertEquals(State.SYNCED, fetch("Band", "Song - Remastered 2019").state());
        assertEquals(State.SYNCED, fetch("Band", "Song (Live)").state());
    }
}
