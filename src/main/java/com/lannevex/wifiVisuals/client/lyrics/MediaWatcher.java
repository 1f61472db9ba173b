/*
 * Runs one hidden Windows PowerShell helper that polls the system media session and prints one
 * compact JSON line per poll, turning each line into a Track snapshot the HUD reads through
 * current(). keepRunning() spawns the helper with a backoff and three daemon threads per process:
 * read() parses stdout into the volatile track and problem fields, readErrors() keeps a short
 * stderr tail, and stopWhenUnused() ends the helper once callers stop asking. Media keys go the
 * other way as text lines on the helper's stdin via send(). All state lives in one shared
 * instance; process, commands and nextStart change under its monitor, while track, lastLine and
 * problem are volatile so the HUD thread reads them without locking.
 */
package com.lannevex.wifiVisuals.client.lyrics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.hud.CoverArt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reads whatever Windows reports as playing (Spotify, a browser, ...) by driving the Windows Runtime
 * media API from a {@code powershell.exe} helper. There is one shared helper.
 *
 * <p>Failures are logged as warnings and the watcher then stays quiet; the helper is only started
 * lazily (see {@link #keepRunning()}).</p>
 */
@Environment(EnvType.CLIENT)
public final class MediaWatcher {
    /** One snapshot of what is playing. */
    @Environment(EnvType.CLIENT)
    public record Track(String app, String title, String artist, String album,
                        boolean playing, long posMs, long durMs, long stampMs,
                        /** path of a temp file with the cover, or "" when there is none */
                        String art) {
        /**
         * Identity of a song for change detection: artist and title joined by a NUL character, so
         * the two parts cannot run into each other the way a plain concatenation could, e.g.
         * "ab"+"c" and "a"+"bc".
         */
        public String key() { return artist + "\0" + title; }
        /**
         * Matches on the helper's app id, lowercased with Locale.ROOT so the check does not depend
         * on the user's locale; the helper puts that app's session first when it is present.
         */
        public boolean isSpotify() { return app.toLowerCase(Locale.ROOT).contains("spotify"); }
        /** Position right now, extrapolated from the reported timeline. */
        public long positionNow() {
            // Adds wall-clock time since stampMs only while playing; e.g. posMs 30000, stamped
            // 1500 ms ago and playing, gives 31500, while a paused track stays at 30000.
            long p = posMs + (playing ? System.currentTimeMillis() - stampMs : 0);
            // A duration of 0 means the player reported none, so only then is the value left
            // unclamped; otherwise the extrapolation stops at the end, e.g. 31500 with durMs 31000
            // yields 31000.
            return durMs > 0 ? Math.min(p, durMs) : p;
        }
    }

    /**
     * Single instance for the whole client, so every caller shares one helper process and one set
     * of reader threads.
     */
    private static final MediaWatcher SHARED = new MediaWatcher();

    /**
     * The running helper, or null; replaced on each start, and compared by identity in the worker
     * threads to tell whether they still belong to the current one.
     */
    private Process process;
    /**
     * The helper's stdin; send() writes commands here, and it is cleared whenever the helper is
     * stopped or fails to start.
     */
    private OutputStream commands;
    /**
     * Latest parsed snapshot; written by the reader thread and by send(), read without locking by
     * current().
     */
    private volatile Track track;
    /**
     * Time the reader last got any line from the helper; current() treats the track as stale 5 s
     * after it, and stopWhenUnused() uses it to detect a silent helper.
     */
    private volatile long lastLine;
    /**
     * Earliest time keepRunning() may try another start; set by the backoff and reset to 0 by
     * stop().
     */
    private long nextStart;
    /**
     * Starts since the helper last printed a line; it grows the backoff and is reset to 0 by every
     * line read() gets and by stop().
     */
    private volatile int failures;

    public static MediaWatcher shared() { return SHARED; }

    public static boolean supported() {
        // The empty default guards against a missing os.name property; the helper depends on the
        // Windows media API, so on any other system keepRunning() does nothing.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Full path of Windows PowerShell when it can be found, otherwise the bare {@code powershell.exe}.
     */
    private static String powershell() {
        // Tries SystemRoot first and then windir, so the executable comes from the Windows
        // directory instead of whatever comes first on PATH.
        for (String name : new String[]{"SystemRoot", "windir"}) {
            String root = System.getenv(name);
            if (root != null && !root.isBlank()) {
                // Sysnative is the alias a 32-bit process on 64-bit Windows uses to reach the
                // native System32; it is tried when System32 has no PowerShell.
                for (String dir : new String[]{"System32", "Sysnative"}) {
                    Path p = Path.of(root, dir, "WindowsPowerShell", "v1.0", "powershell.exe");
                    if (Files.isRegularFile(p)) return p.toString();
                }
            }
        }
        // Last guess at the default install location before falling back to a bare name that the
        // process launcher resolves through PATH.
        Path p = Path.of("C:\\Windows", "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        return Files.isRegularFile(p) ? p.toString() : "powershell.exe";
    }

    /** Why there is no music shown, or null when nothing is wrong. */
    public String problem() { return problem; }

    /**
     * Current reason no music is shown; set by report(), and cleared by read() when the helper
     * first speaks or a usable track arrives.
     */
    private volatile String problem;
    /**
     * Set once the first track has been logged, so the info line naming the app being read appears
     * only once.
     */
    private volatile boolean announced;
    /**
     * Set after the first "none" line was logged; nothing in this class resets it, so that notice
     * appears at most once.
     */
    private volatile boolean toldNone;
    /**
     * Last message actually logged, used by report() to suppress repeats; read() clears it when
     * the helper first speaks, so a later failure with the same text is logged again.
     */
    private String lastLogged;

    /**
     * Synchronized so the compare and the update of lastLogged happen together; problem is set on
     * every call, e.g. the 15 s silence warning raised every 2 s is logged only once.
     */
    private synchronized void report(String what, Throwable error) {
        problem = what;
        if (what.equals(lastLogged)) return; // say it once, then only when something changes
        lastLogged = what;
        if (error != null) WifiVisualsClient.LOGGER.warn("Media watcher: {}", what, error);
        else WifiVisualsClient.LOGGER.warn("Media watcher: {}", what);
    }

    public Track current() {
        // Reads the volatile field once so the null check and the return use the same snapshot.
        Track t = track;
        // Too old means the helper has stopped talking; the last track is then stale.
        return t != null && System.currentTimeMillis() - lastLine < 5000 ? t : null;
    }

    /** Current track only if it matches the given rule. */
    public Track current(boolean onlySpotify) {
        // Staleness is checked first, so a filtered result is never older than 5 s either.
        Track t = current();
        return t != null && (!onlySpotify || t.isSpotify()) ? t : null;
    }

    // Last time someone asked for the helper to keep running.
    private volatile long lastWanted;

    /**
     * Make sure the helper is running; the first call spawns it, later ones only stamp it as wanted.
     * It is stopped again when nobody has called {@link #keepRunning} for a while
     * (see {@link #stopWhenUnused(Process)}).
     */
    public synchronized void keepRunning() {
        // Checked before stamping lastWanted, so on other systems nothing is recorded or started.
        if (!supported()) return;
        // Stamped even when the helper already runs; this stamp is what keeps stopWhenUnused()
        // from ending it.
        lastWanted = System.currentTimeMillis();
        if (process != null && process.isAlive()) return;
        long now = System.currentTimeMillis();
        // Within the backoff window a dead helper is not restarted; since callers keep calling,
        // the retry happens on the first call after nextStart.
        if (now < nextStart) return;
        // The backoff doubles with each start that brought no output: 2 s after the first attempt,
        // then 4, 8, 16 and 32 s, and 64 s capped to 60 s from the sixth on; failures is bumped
        // before the attempt.
        nextStart = now + Math.min(60_000, 2_000L << Math.min(5, failures));
        failures++;
        try {
            // The placeholder becomes this JVM's process id, which the script checks each round
            // and exits once that process is gone, so the helper does not outlive the game.
            String script = SCRIPT.replace("__PID__", String.valueOf(ProcessHandle.current().pid()));
            // -EncodedCommand takes Base64 of UTF-16LE text, which avoids quoting the multi-line
            // script on the command line.
            String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            String exe = powershell();
            // No profile and non-interactive mode keep startup predictable and keep the helper
            // from waiting on prompts; Bypass lets the encoded script run regardless of the local
            // execution policy.
            process = new ProcessBuilder(exe,
                    "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                    "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded)
                    .start();
            commands = process.getOutputStream();
            // Captured in a local so each thread stays tied to this exact process even after the
            // field is replaced by a later start or cleared by stop().
            Process p = process;
            // Shared by the stderr drainer and the reader, which joins it into the exit warning;
            // both lock on the deque itself.
            Deque<String> errors = new ArrayDeque<>();
            // stderr gets its own thread so a full error pipe cannot block the helper while the
            // reader waits on stdout.
            Thread err = new Thread(() -> readErrors(p, errors), "wifi-media-watcher-err");
            // Daemon threads do not keep the JVM alive at shutdown.
            err.setDaemon(true);
            err.start();
            Thread reader = new Thread(() -> read(p, errors, exe), "wifi-media-watcher");
            reader.setDaemon(true);
            reader.start();
            Thread idle = new Thread(() -> stopWhenUnused(p), "wifi-media-watcher-idle");
            idle.setDaemon(true);
            idle.start();
        } catch (Exception e) {
            // Any start failure, such as a missing executable, is reported and both fields cleared
            // so the next attempt after the backoff begins from scratch.
            report("could not start Windows PowerShell (" + e.getMessage() + ")", e);
            process = null;
            commands = null;
        }
    }

    /** The argument is ignored; there is one helper. */
    public void keepRunning(boolean onlySpotify) {
        // Delegates so both kinds of caller stamp the same lastWanted and share the one helper.
        keepRunning();
    }

    /** Media keys, sent to the helper over its standard input. */
    public void togglePlay() { send("toggle"); }
    public void next() { send("next"); }
    public void previous() { send("prev"); }

    /**
     * Synchronized with keepRunning() and stop() so commands and process are not swapped in the
     * middle of a write.
     */
    private synchronized void send(String command) {
        // Without a live helper the command is dropped; nothing is queued for a later start.
        if (commands == null || process == null || !process.isAlive()) return;
        try {
            // One command per line in UTF-8, matching the script's StreamReader, which takes a
            // line at a time.
            commands.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            // Flushed at once because the script only sees the line when it reaches the pipe; it
            // acts on it in its next 250 ms round.
            commands.flush();
        } catch (Exception e) {
            // A failed write, e.g. a closed pipe from a helper that just died, is only logged at
            // debug level; the optimistic update below still runs.
            WifiVisualsClient.LOGGER.debug("Media command {} failed", command, e);
        }
        // Optimistic update so the HUD reacts this frame instead of waiting for the next poll.
        Track t = track;
        // Only toggle has a result that can be guessed locally; next and prev wait for the
        // helper's next line to bring the new song.
        if (t != null && command.equals("toggle")) {
            // Rebases the timeline at the current extrapolated position with a fresh stamp, so the
            // position freezes or resumes from where it is: playing at posMs 10000 stamped 2 s ago
            // becomes paused at 12000. The next helper line replaces this guess.
            track = new Track(t.app(), t.title(), t.artist(), t.album(), !t.playing(),
                    t.positionNow(), t.durMs(), System.currentTimeMillis(), t.art());
        }
    }

    // The helper script: polls the Windows media session every 250 ms, prints one JSON line per poll,
    // takes toggle/next/prev commands on stdin and exits when the game's process is gone.
    private static final String SCRIPT = """
            $ErrorActionPreference = 'Stop'
            trap { [Console]::Error.WriteLine('wifi-media: ' + $_.Exception.Message + ' ' + $_.InvocationInfo.PositionMessage); exit 2 }
            [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
            Add-Type -AssemblyName System.Runtime.WindowsRuntime
            Add-Type -AssemblyName System.Drawing
            $asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
                $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
            function Await($op, [Type]$type) { $t = $asTask.MakeGenericMethod($type).Invoke($null, @($op)); $t.Wait(-1) | Out-Null; $t.Result }
            [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime] | Out-Null
            [Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
            $mgr = Await ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])
            $propsType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties]
            $streamType = [Windows.Storage.Streams.IRandomAccessStreamWithContentType]
            $parent = __PID__
            # not [Console]::In: on Windows PowerShell its ReadLineAsync waits for a line, so the helper would hang
            # here until the game sends a command. A plain reader over the input stream really reads in the background.
            $commands = New-Object System.IO.StreamReader -ArgumentList @([Console]::OpenStandardInput(), [System.Text.Encoding]::UTF8)
            $stdin = $commands.ReadLineAsync()
            [Windows.Storage.Streams.DataReader, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
            $md5 = $null; try { $md5 = [System.Security.Cryptography.SHA1]::Create() } catch { }
            function Fingerprint($b) {
                if ($md5) { return [Convert]::ToBase64String($md5.ComputeHash($b)) }
                return [string]$b.Length + ':' + [string]$b[[int]($b.Length / 3)] + ':' + [string]$b[[int]($b.Length * 2 / 3)] + ':' + [string]$b[$b.Length - 1]
            }
            $lastKey = ''; $art = ''; $artHash = ''; $artErr = ''; $artUntil = [DateTime]::MinValue; $artNext = [DateTime]::MinValue; $n = 0
            # the cover's bytes. The player's stream comes from another process and PowerShell then sees a bare COM
            # object without any of its methods, so they are called through their interfaces (reflection), which works
            # either way: first as a .NET stream, then with a DataReader in chunks (also when the size is not known).
            # When both fail the reasons go back to the game.
            # (a failure here must not stop the music: the cover then reports why)
            $asStream = $null; $readerNew = $null; $toArray = $null; $seek = $null; $dispose = $null
            try {
                [Windows.Storage.Streams.IInputStream, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
                [Windows.Storage.Streams.IRandomAccessStream, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
                [Windows.Storage.Streams.IBuffer, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
                [Windows.Storage.Streams.InputStreamOptions, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
                $iInput = [Windows.Storage.Streams.IInputStream]
                $iRandom = [Windows.Storage.Streams.IRandomAccessStream]
                $asStream = [System.IO.WindowsRuntimeStreamExtensions].GetMethod('AsStreamForRead', [Type[]]@($iInput))
                $readerNew = [Windows.Storage.Streams.DataReader].GetConstructor([Type[]]@($iInput))
                $toArray = [System.Runtime.InteropServices.WindowsRuntime.WindowsRuntimeBufferExtensions].GetMethod('ToArray', [Type[]]@([Windows.Storage.Streams.IBuffer]))
                $seek = $iRandom.GetMethod('Seek')
                $dispose = [System.IDisposable].GetMethod('Dispose')
            } catch { }
            function Raw($o) { if ($o -is [System.Management.Automation.PSObject]) { return $o.psobject.BaseObject } return $o }
            function ReadArt($p) {
                $ras = Raw (Await ($p.Thumbnail.OpenReadAsync()) $streamType)
                $why = @()
                try {
                    try {
                        $st = $asStream.Invoke($null, [object[]]@($ras))
                        $ms = New-Object System.IO.MemoryStream
                        $st.CopyTo($ms)
                        if ($ms.Length -gt 0) { return ,$ms.ToArray() }
                        $why += 'stream: empty'
                    } catch { $why += ('stream: ' + $_.Exception.InnerException.Message + ' ' + $_.Exception.Message) }
                    try {
                        try { $seek.Invoke($ras, [object[]]@([uint64]0)) | Out-Null } catch { }
                        $reader = $readerNew.Invoke([object[]]@($ras))
                        $reader.InputStreamOptions = [Windows.Storage.Streams.InputStreamOptions]::Partial
                        $all = New-Object System.IO.MemoryStream
                        for ($k = 0; $k -lt 400; $k++) {
                            $got = Await ($reader.LoadAsync(65536)) ([uint32])
                            if ($got -eq 0) { break }
                            $buf = Raw ($reader.ReadBuffer($got))
                            $chunk = $toArray.Invoke($null, [object[]]@($buf))
                            $all.Write($chunk, 0, $chunk.Length)
                        }
                        try { $dispose.Invoke($reader, $null) | Out-Null } catch { }
                        if ($all.Length -gt 0) { return ,$all.ToArray() }
                        $why += 'reader: empty'
                    } catch { $why += ('reader: ' + $_.Exception.InnerException.Message + ' ' + $_.Exception.Message) }
                    throw ('could not read the cover stream (' + ($why -join ' | ') + ')')
                } finally {
                    # closing it must never throw the cover that was just read away
                    try { $dispose.Invoke($ras, $null) | Out-Null } catch { }
                }
            }
            # the cover made a 128 x 128 PNG cut square from its middle, here with Windows' own decoder (any JPEG, PNG,
            # BMP or GIF the player gives); the game reads PNG itself. Unchanged when that does not work.
            function ToPng($bytes) {
                try {
                    $ms = [System.IO.MemoryStream]::new($bytes)
                    $img = [System.Drawing.Image]::FromStream($ms)
                    try {
                        $side = [Math]::Min($img.Width, $img.Height)
                        $sx = [int](($img.Width - $side) / 2); $sy = [int](($img.Height - $side) / 2)
                        $bmp = New-Object System.Drawing.Bitmap 128, 128
                        $g = [System.Drawing.Graphics]::FromImage($bmp)
                        $g.InterpolationMode = [System.Drawing.Drawing2D.InterpolationMode]::HighQualityBicubic
                        $g.PixelOffsetMode = [System.Drawing.Drawing2D.PixelOffsetMode]::HighQuality
                        $g.CompositingQuality = [System.Drawing.Drawing2D.CompositingQuality]::HighQuality
                        $ia = New-Object System.Drawing.Imaging.ImageAttributes
                        $ia.SetWrapMode([System.Drawing.Drawing2D.WrapMode]::TileFlipXY)
                        $g.DrawImage($img, (New-Object System.Drawing.Rectangle 0, 0, 128, 128), $sx, $sy, $side, $side, [System.Drawing.GraphicsUnit]::Pixel, $ia)
                        $g.Dispose()
                        $out = New-Object System.IO.MemoryStream
                        $bmp.Save($out, [System.Drawing.Imaging.ImageFormat]::Png)
                        $bmp.Dispose()
                        return ,$out.ToArray()
                    } finally { $img.Dispose(); $ms.Dispose() }
                } catch { return ,$bytes }
            }
            while ($true) {
                if (-not (Get-Process -Id $parent -ErrorAction SilentlyContinue)) { exit }
                $s = $null
                foreach ($x in $mgr.GetSessions()) { if ($x.SourceAppUserModelId -match 'Spotify') { $s = $x; break } }
                if (-not $s) { $s = $mgr.GetCurrentSession() }
                if ($stdin.IsCompleted) {
                    $cmd = $stdin.Result
                    if ($cmd -eq $null) { exit }
                    if ($s) {
                        try {
                            switch ($cmd.Trim()) {
                                'toggle' { Await ($s.TryTogglePlayPauseAsync()) ([bool]) | Out-Null }
                                'next' { Await ($s.TrySkipNextAsync()) ([bool]) | Out-Null }
                                'prev' { Await ($s.TrySkipPreviousAsync()) ([bool]) | Out-Null }
                            }
                        } catch { }
                    }
                    $stdin = $commands.ReadLineAsync()
                }
                if ($s) {
                    try {
                        $p = Await ($s.TryGetMediaPropertiesAsync()) $propsType
                        $tl = $s.GetTimelineProperties(); $pb = $s.GetPlaybackInfo()
                        $key = [string]$p.Title + '|' + [string]$p.Artist
                        if ($key -ne $lastKey) { $lastKey = $key; $art = ''; $artHash = ''; $artUntil = [DateTime]::Now.AddSeconds(12); $artNext = [DateTime]::Now }
                        # the cover often comes (or changes from the last song's) a moment after the title: look every
                        # second for a while, then now and then; a new file only when the picture really changed
                        if ([DateTime]::Now -ge $artNext) {
                            $wait = 5000; if ([DateTime]::Now -lt $artUntil) { $wait = 900 }
                            $artNext = [DateTime]::Now.AddMilliseconds($wait)
                            try {
                                if ($p.Thumbnail) {
                                    $bytes = ReadArt $p
                                    if (($null -ne $bytes) -and $bytes.Length -gt 0) {
                                        $h = Fingerprint $bytes
                                        if ($h -ne $artHash) {
                                            $global:n++
                                            # a new name every time (also after the helper was restarted), so the game
                                            # never takes a new cover for one it has already shown
                                            $path = Join-Path ([System.IO.Path]::GetTempPath()) ('wifi-visuals-cover-' + $parent + '-' + [DateTime]::Now.Ticks + '-' + $global:n + '.img')
                                            [System.IO.File]::WriteAllBytes($path, (ToPng $bytes))
                                            $artHash = $h; $art = $path
                                        }
                                        $artErr = ''
                                    } else { $artErr = 'the cover is empty' }
                                } elseif ([DateTime]::Now -ge $artUntil -and $art -eq '') { $artErr = 'the player gives no cover (no thumbnail)' } else { $artErr = '' }
                            } catch { $artErr = [string]$_.Exception.Message }
                        }
                        $o = [ordered]@{ app = $s.SourceAppUserModelId; title = $p.Title; artist = $p.Artist; album = $p.AlbumTitle
                            status = [string]$pb.PlaybackStatus; pos = [long]$tl.Position.TotalMilliseconds
                            dur = [long]$tl.EndTime.TotalMilliseconds; ago = [long]([DateTimeOffset]::Now - $tl.LastUpdatedTime).TotalMilliseconds
                            art = $art; arterr = $artErr }
                        [Console]::Out.WriteLine(($o | ConvertTo-Json -Compress))
                    } catch { [Console]::Out.WriteLine((@{ error = [string]$_.Exception.Message } | ConvertTo-Json -Compress)) }
                } else { [Console]::Out.WriteLine('{"none":1}') }
                [Console]::Out.Flush()
                Start-Sleep -Milliseconds 250
            }
            """;

    /**
     * Watches the helper and ends it once nobody has asked for data for a few seconds; a fresh
     * {@link #keepRunning} starts it again.
     */
    private void stopWhenUnused(Process p) {
        // The silence check measures from this thread's own start, since lastLine may still hold a
        // stamp from an earlier helper.
        long started = System.currentTimeMillis();
        // The loop also ends by itself once the helper exits, e.g. after the script sees the
        // game's process is gone.
        while (p.isAlive()) {
            try {
                // Checks every 2 s, so an unused helper lives roughly 6 to 8 s past the last
                // keepRunning() call.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            // Running, but not talking: the reader stamps every line it reads, so this quiet is the signal.
            if (lastLine < started && now - started > 15_000) {
                report("the PowerShell helper is running but has not answered for 15 s", null);
            }
            // Someone asked within the last 6 s, so the helper keeps running.
            if (now - lastWanted <= 6_000) continue;
            synchronized (this) {
                // Only stops the process this thread was started for; a newer helper that replaced
                // it has its own idle thread.
                if (process == p) stop();
            }
            return;
        }
    }

    /**
     * Consumes the helper's stdout until it closes, one JSON line at a time, and afterwards
     * reports an unexpected exit with the exit code and the stderr tail.
     */
    private void read(Process p, Deque<String> errors, String exe) {
        // Whether this helper printed anything at all; it picks the wording of the exit warning.
        boolean any = false;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                long now = System.currentTimeMillis();
                // Any line, even an error or "none" line, counts as a sign of life for current()
                // and stopWhenUnused().
                lastLine = now;
                // A helper that answers counts as a good start, so a restart after a later crash
                // waits only 2 s.
                failures = 0;
                // Clearing lastLogged lets report() log a complaint again if the same text comes
                // back later.
                if (!any) { any = true; problem = null; lastLogged = null; } // it spoke - forget old complaints
                Track t = parse(line, now);
                track = t; // null while nothing plays anywhere — that must clear the last track
                // Runs on every line, track or not, because the cover error travels in the same
                // JSON object as the title.
                coverProblem(line);
                // A line without a track may carry an error or the "none" marker, which note()
                // turns into a message; a real track clears any previous reason.
                if (t == null) note(line); else problem = null;
                if (t != null && !announced) {
                    announced = true; // logged once
                    WifiVisualsClient.LOGGER.info("Media watcher: reading {} ({})", t.app(), exe);
                }
            }
        } catch (Exception ignored) {
        }
        // Only an unexpected death is worth a warning; stop() clears the process first.
        synchronized (this) { if (process != p) return; }
        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException e) {
            return;
        }
        // The error stream is drained by its own thread, which may not be done yet.
        try { Thread.sleep(200); } catch (InterruptedException ignored) { }
        String why;
        String s;
        synchronized (errors) {
            // Up to the last six stderr lines joined with " | ", e.g. the script's trap line with
            // the exception message and its position.
            why = errors.isEmpty() ? "" : String.join(" | ", errors);
            s = any ? "" : ", it never answered";
        }
        // Reads like "the PowerShell helper stopped (exit code 2, it never answered): ..." where 2
        // is the exit code the script's trap uses.
        report("the PowerShell helper stopped (exit code " + code + s + ")" + (why.isEmpty() ? "" : ": " + why), null);
    }

    /** Collects the last few lines the helper writes on stderr. */
    private static void readErrors(Process p, Deque<String> errors) {
        // Drains stderr for the helper's whole life so that pipe never fills up.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty()) continue;
                synchronized (errors) {
                    // Each line is capped at 300 characters and only the newest six are kept, so a
                    // noisy helper cannot grow the deque without bound.
                    errors.addLast(line.length() > 300 ? line.substring(0, 300) : line);
                    while (errors.size() > 6) errors.removeFirst();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Explains a line that produced no track: a reported error becomes the current problem, and a
     * "none" marker is logged as info the first time.
     */
    private void note(String line) {
        try {
            // A leading byte order mark would otherwise make the line fail to parse as JSON.
            JsonObject o = JsonParser.parseString(line.replace("\ufeff", "").trim()).getAsJsonObject();
            if (o.has("error")) {
                // Each poll repeats the error, but report() logs the text only once while it stays
                // the same.
                report("Windows could not read the player: " + str(o, "error"), null);
            } else if (o.has("none") && !toldNone) {
                toldNone = true;
                WifiVisualsClient.LOGGER.info("Media watcher: running, but Windows shows no player right now (start music in Spotify or a browser)");
            }
        } catch (RuntimeException ignored) {
            // the same not-JSON lines that parse() quietly drops
        }
    }

    /**
     * Turns one helper line into a Track, or null for the "none" marker, an error object, a blank
     * title or anything that is not a JSON object.
     */
    private static Track parse(String line, long now) {
        try {
            JsonObject o = JsonParser.parseString(line.replace("\ufeff", "").trim()).getAsJsonObject();
            // Lines without a title field are the error and "none" objects; returning null there
            // clears the track in read().
            if (!o.has("title")) return null;
            String title = str(o, "title");
            // A session that reports an empty title is treated like no session at all.
            if (title.isBlank()) return null;
            // ago is how long before this poll the player last updated its timeline; missing means
            // 0.
            long ago = o.has("ago") ? o.get("ago").getAsLong() : 0;
            // stampMs is moved back by ago so positionNow() counts from when pos was true: pos
            // 40000 with ago 800 gives stampMs now-800 and an immediate 40800 while playing. A
            // negative ago is clamped to 0 so the stamp never lies in the future; only a status of
            // "Playing" in any case counts as playing.
            return new Track(
                    str(o, "app"), title, str(o, "artist"), str(o, "album"),
                    "Playing".equalsIgnoreCase(str(o, "status")),
                    o.has("pos") ? o.get("pos").getAsLong() : 0,
                    o.has("dur") ? o.get("dur").getAsLong() : 0,
                    now - Math.max(0, ago),
                    str(o, "art"));
        } catch (RuntimeException e) {
            return null; // not a usable line; the next one comes shortly
        }
    }

    /**
     * Last cover error passed on to CoverArt, so each distinct reason is forwarded once.
     */
    private String lastCoverProblem = "";

    /**
     * Forwards a non-empty arterr field from a helper line to the cover display.
     */
    private void coverProblem(String line) {
        // Only parse the lines that really report a cover problem.
        if (!line.contains("\"arterr\":\"") || line.contains("\"arterr\":\"\"")) return;
        // The substring test relies on the compact JSON the helper prints, which has no spaces
        // around colons; an empty arterr is skipped without parsing.
        try {
            String why = str(JsonParser.parseString(
                    line.replace("\ufeff", "").trim()).getAsJsonObject(), "arterr");
            // lastCoverProblem is only replaced by another non-blank reason, so an error that goes
            // away and returns with the same text is not forwarded again.
            if (!why.isBlank() && !why.equals(lastCoverProblem)) {
                lastCoverProblem = why;
                CoverArt.report("Windows nie dał okładki od odtwarzacza: " + why);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static String str(JsonObject o, String k) {
        // Missing keys and JSON nulls both give an empty string; numbers and booleans come back as
        // text, while an object or array throws, which every caller catches.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Ends the helper deliberately and resets the backoff, so the next keepRunning() may start a
     * new one at once.
     */
    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            // Cleared before the reader notices the closed stream, so read() sees a different
            // process and skips the crash warning.
            process = null;
        }
        commands = null;
        // Dropping the track makes current() return null at once instead of after the 5 s
        // staleness window.
        track = null;
        failures = 0;
        nextStart = 0;
    }
}
