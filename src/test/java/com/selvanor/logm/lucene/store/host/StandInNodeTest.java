/*
 * Calls StandInNode.main in the same JVM, with standard input replaced by generated lines and
 * standard output captured. The tests check the printed hit count and the printed listing of
 * logical and on-disk sizes, then scan the raw files on disk. A final test checks that a second
 * run finds what the first one stored.
 */
package com.selvanor.logm.lucene.store.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvanor.logm.lucene.store.transform.encrypt.EncryptedBlockIndexOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandInNodeTest {
    /**
     * Passed as the index.store.type setting, the first argument of StandInNode.
     */
    private static final String COMPRESSED = "com.selvanor.logm.lucene.store.compressed.CompressedFsDirectoryStoreModule";
    private static final String ENCRYPTED = "com.selvanor.logm.lucene.store.encrypted.EncryptedFsDirectoryStoreModule";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 200 lines: i = 0, 4, …, 196 say lighthouse (50 lines), and the other 150 say harbour. Each
     * ends in a newline, so each becomes one document.
     */
    private static String lines() {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            lines.append("entry ").append(i).append(i % 4 == 0 ? " the lighthouse" : " the harbour")
                .append(" keeper logged the tide\n");
        }
        return lines.toString();
    }

    /** Runs the stand-in as the README does, with input as standard input; returns what it printed. */
    private String run(String input, String... args) throws Exception {
        // The real streams are restored in finally, so a failing run cannot leave later tests
        // reading the replaced input.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            StandInNode.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void compressedStoreFindsLinesAndShrinksRoutedFiles() throws Exception {
        String printed = run(lines(), COMPRESSED, folder.getRoot().getPath(), "lighthouse");
        assertTrue(printed, printed.startsWith("hits: 50\n  entry 0 the lighthouse keeper logged the tide\n"));
        boolean smaller = false;
        // Also splits the hit and heading lines; the extension match rejects them before parseLong
        // runs, thanks to &&. The fields are name, logical length and size on disk.
        for (String line : printed.split("\n")) {
            String[] file = line.trim().split(" ");
            smaller |= file[0].matches(".*\\.(tim|doc|pos|fdt)") && Long.parseLong(file[2]) < Long.parseLong(file[1]);
        }
        assertTrue(printed, smaller);
    }

    @Test
    public void encryptedStoreFindsLinesAndStoresNoWordOfThem() throws Exception {
        // Set before the run, because outputs read the key when each is created.
        System.setProperty(EncryptedBlockIndexOutput.KEY_PROPERTY, "stand-in passphrase");
        try {
            String printed = run(lines(), ENCRYPTED, folder.getRoot().getPath(), "harbour");
            assertTrue(printed, printed.startsWith("hits: 150\n"));
        } finally {
            System.clearProperty(EncryptedBlockIndexOutput.KEY_PROPERTY);
        }
        List<Path> files;
        // Walks the whole home folder, since the shard files sit in nested folders under
        // path.data; the stream is closed by the try.
        try (Stream<Path> walk = Files.walk(folder.getRoot().toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // ISO-8859-1 maps each byte to one char, so contains can find the ASCII words.
            String stored = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            for (String word : new String[] {"lighthouse", "harbour", "keeper", "tide"}) {
                assertFalse(file + " holds " + word, stored.contains(word));
            }
        }
    }

    @Test
    public void nioStoreFindsOnASecondRunWhatTheFirstStored() throws Exception {
        String home = folder.getRoot().getPath();
        run(lines(), COMPRESSED, home, "lighthouse", "index.store.transform.usemmap=false");
        // Empty input adds no documents, so the 50 hits must come from the files the first run
        // committed and left on disk.
        String printed = run("", COMPRESSED, home, "lighthouse", "index.store.transform.usemmap=false");
        assertTrue(printed, printed.startsWith("hits: 50\n"));
    }
}
