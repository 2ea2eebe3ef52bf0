/*
 * Gives the tests their common harness: cli feeds typed text to ReaderCli.main through a swapped
 * System.in and captures everything it prints from a swapped System.out, typedThenLater builds
 * input whose later part arrives only after a pause, and standIn and pty start the reader and the
 * socat bridge the transport tests connect through. Since cli swaps process-wide streams, two cli
 * calls must not overlap.
 */
package com.quavitor.reader;

import com.quavitor.reader.cli.ReaderCli;
import stubs.ReaderStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs the CLI on typed lines, and starts the stand-ins the tests run against. */
final class TestSupport {

    /** The tag file the native-library stand-in reads at each open (set by the build). */
    static final Path NATIVE_FIELD = Path.of(System.getenv("QUAVITOR_SIM_TAGS"));

    private TestSupport() {}

    /** Types the lines into ReaderCli.main and returns what it printed. */
    static String cli(String... lines) {
        // Joins with newlines and ends with one, so the last line is complete too.
        return cli(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
    }

    static String cli(InputStream typed) {
        InputStream in = System.in;
        PrintStream out = System.out;
        var printed = new ByteArrayOutputStream();
        System.setIn(typed);
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            ReaderCli.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    /** The first lines at once, the later ones (such as the ENTER that stops loop) after a pause. */
    static InputStream typedThenLater(String first, long pauseMs, String later) {
        InputStream rest = new InputStream() {
            final InputStream text = new ByteArrayInputStream(later.getBytes());
            boolean waited;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0];
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Sleeps only before the first read, then serves the later text without further
                // delay.
                if (!waited) {
                    waited = true;
                    try {
                        Thread.sleep(pauseMs);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return text.read(b, off, len);
            }
        };
        return new SequenceInputStream(new ByteArrayInputStream(first.getBytes()), rest);
    }

    /** Starts the reader stand-in on a free loopback port with a field of its own. */
    static ReaderStandIn standIn(String field) throws IOException {
        Path file = Files.createTempFile("field", ".txt");
        Files.writeString(file, field);
        // Port 0 has the operating system choose a free port; callers ask the ReaderStandIn for it
        // afterwards.
        return new ReaderStandIn(file, 0);
    }

    /** A socat pty at link that reaches the given loopback port. */
    static Process pty(Path link, int port) throws IOException, InterruptedException {
        Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0,wait-slave",
                "tcp:127.0.0.1:" + port).inheritIO().start();
        // Polls for the link at most 100 times, 50 ms apart, about 5 s; the process is returned
        // even if the link never appeared.
        for (int i = 0; i < 100 && !Files.exists(link); i++) Thread.sleep(50);
        return socat;
    }
}
