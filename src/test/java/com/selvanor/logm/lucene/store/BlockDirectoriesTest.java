/*
 * Runs Lucene's IndexWriter and searcher over the compressed and encrypted block directories, each
 * layered on an NIOFSDirectory in a temporary folder. The tests check search results, stored size
 * against logical length, and the absence of plain text on disk. They also check failure with a
 * wrong or missing key, random access through seek and clone, and that a damaged block is
 * detected. The encryption key is a JVM-wide system property, so each test sets it before building
 * outputs, and clearKey removes it afterwards.
 */
package com.selvanor.logm.lucene.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvanor.logm.lucene.store.compressed.CompressedBlockDirectory;
import com.selvanor.logm.lucene.store.encrypted.EncryptedBlockDirectory;
import com.selvanor.logm.lucene.store.transform.encrypt.EncryptedBlockIndexOutput;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockDirectoriesTest {
    /**
     * Small enough that every test file spans several blocks: writeBlocks alone produces 15 header
     * + 1124 data + 16 footer = 1155 logical bytes.
     */
    private static final int BUFFER_SIZE = 256;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The key property is global to the JVM; clearing it keeps a key from one test from leaking
     * into the next, whatever their order.
     */
    @After
    public void clearKey() {
        System.clearProperty(EncryptedBlockIndexOutput.KEY_PROPERTY);
    }

    /**
     * 40 documents: i = 0, 4, …, 36 say lighthouse (10 of them), and the other 30 say harbour;
     * closing the writer commits them.
     */
    private static void indexDocuments(Directory directory) throws IOException {
        try (IndexWriter writer = new IndexWriter(directory,
                new IndexWriterConfig(Version.LUCENE_4_10_4, new StandardAnalyzer()))) {
            for (int i = 0; i < 40; i++) {
                Document document = new Document();
                String word = i % 4 == 0 ? "lighthouse" : "harbour";
                document.add(new TextField("body", "entry " + i + " the " + word + " keeper logged the tide", Field.Store.YES));
                writer.addDocument(document);
            }
        }
    }

    private static int hits(Directory directory, String word) throws IOException {
        try (DirectoryReader reader = DirectoryReader.open(directory)) {
            // totalHits counts every match, even beyond the 100 top documents asked for.
            return new IndexSearcher(reader).search(new TermQuery(new Term("body", word)), 100).totalHits;
        }
    }

    @Test
    public void compressedDirectoryFindsDocumentsAndStoresFewerBytes() throws IOException {
        File location = folder.getRoot();
        Directory directory = new CompressedBlockDirectory(new NIOFSDirectory(location), BUFFER_SIZE);
        indexDocuments(directory);
        assertEquals(10, hits(directory, "lighthouse"));
        boolean smaller = false;
        // Only one file needs to shrink: tiny files can grow from the trailer and metadata. The &&
        // keeps fileLength from being called on write.lock, which has no trailer to read.
        for (String name : directory.listAll()) {
            // write.lock is the nested directory's own, not a transformed file.
            smaller |= !name.equals(IndexWriter.WRITE_LOCK_NAME) && new File(location, name).length() < directory.fileLength(name);
        }
        assertTrue("some file is stored in fewer bytes than its logical length", smaller);
        directory.close();
    }

    @Test
    public void encryptedDirectoryFindsDocumentsAndStoresNoPlainText() throws IOException {
        // Outputs read the key when each is created, so the property must be set before indexing
        // starts.
        System.setProperty(EncryptedBlockIndexOutput.KEY_PROPERTY, "first passphrase");
        File location = folder.getRoot();
        Directory directory = new EncryptedBlockDirectory(new NIOFSDirectory(location), BUFFER_SIZE);
        indexDocuments(directory);
        assertEquals(30, hits(directory, "harbour"));
        // Scans every file in the folder; ISO-8859-1 maps each byte to exactly one char, so
        // contains finds the ASCII words wherever they sit.
        for (File file : location.listFiles()) {
            String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            for (String word : new String[] {"lighthouse", "harbour", "keeper", "tide"}) {
                assertFalse(file.getName() + " holds " + word, stored.contains(word));
            }
        }
        directory.close();
    }

    @Test
    public void encryptedDirectoryWithAnotherOrNoKeyGivesNoDocuments() throws IOException {
        System.setProperty(EncryptedBlockIndexOutput.KEY_PROPERTY, "first passphrase");
        Directory directory = new EncryptedBlockDirectory(new NIOFSDirectory(folder.getRoot()), BUFFER_SIZE);
        indexDocuments(directory);
        // Inputs read the key when each is opened, so switching the property affects reads from
        // this same directory without building a new one.
        System.setProperty(EncryptedBlockIndexOutput.KEY_PROPERTY, "second passphrase");
        // AES/CTR decrypts under any key without error and keeps the length, so the cipher itself
        // raises nothing here.
        try {
            hits(directory, "harbour");
            fail("read with another key");
        } catch (IOException expected) {
            // Lucene's header or checksum check rejects the wrongly decrypted bytes.
        }
        // With no property, readKey gives null and initCipher throws an IOException naming
        // KEY_PROPERTY, which the catch below checks.
        System.clearProperty(EncryptedBlockIndexOutput.KEY_PROPERTY);
        try {
            hits(directory, "harbour");
            fail("read with no key");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(EncryptedBlockIndexOutput.KEY_PROPERTY));
        }
        directory.close();
    }

    /**
     * Three blocks of text around a random one, which deflate cannot shrink and so is stored raw.
     */
    private static byte[] writeBlocks(Directory directory, String name) throws IOException {
        // A repeating cycle of the seven letters a to g over 4 * 256 + 100 = 1124 bytes, which
        // deflate shrinks well.
        byte[] data = new byte[4 * BUFFER_SIZE + 100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 7);
        }
        // Fixed seed 42 makes the noise repeatable; it overwrites data[512..767].
        byte[] noise = new byte[BUFFER_SIZE];
        new Random(42).nextBytes(noise);
        System.arraycopy(noise, 0, data, 2 * BUFFER_SIZE, BUFFER_SIZE);
        try (IndexOutput output = directory.createOutput(name, IOContext.DEFAULT)) {
            // The header and footer let checksumEntireFile verify the file's CRC after it is read
            // back through the transforming input.
            CodecUtil.writeHeader(output, "blocks", 1);
            output.writeBytes(data, data.length);
            CodecUtil.writeFooter(output);
        }
        return data;
    }

    @Test
    public void blocksReadBackAfterSeekAndThroughClone() throws IOException {
        Directory directory = new CompressedBlockDirectory(new NIOFSDirectory(folder.getRoot()), BUFFER_SIZE);
        byte[] data = writeBlocks(directory, "blocks.tim");
        try (IndexInput input = directory.openInput("blocks.tim", IOContext.DEFAULT)) {
            long header = CodecUtil.headerLength("blocks");
            // 15 + 1124 + 16 = 1155 logical bytes, taken from the trailer because the output is
            // closed.
            assertEquals(header + data.length + CodecUtil.footerLength(), directory.fileLength("blocks.tim"));
            assertEquals(directory.fileLength("blocks.tim"), input.length());
            // Reads every logical byte, crossing each block, including the raw noise block; the
            // seek below resets the position.
            CodecUtil.checksumEntireFile(input);

            byte[] read = new byte[data.length];
            input.seek(header);
            input.readBytes(read, 0, read.length);
            assertArrayEquals(data, read);

            // Logical offset 15 + 768 + 10 = 793, which is data[778], past the noise block.
            long later = header + 3 * BUFFER_SIZE + 10;
            input.seek(later);
            // The clone is taken at 793 and gets its own nested input; moving the original
            // afterwards must not move it.
            IndexInput clone = input.clone();
            // The original reads 793 and moves to 794; the clone is still at 793 and reads the
            // same byte.
            assertEquals(data[3 * BUFFER_SIZE + 10], input.readByte());
            input.seek(header);
            assertEquals(data[3 * BUFFER_SIZE + 10], clone.readByte());
            assertEquals(data[0], input.readByte());
        }
        directory.close();
    }

    @Test
    public void damagedCompressedBlockFailsInsteadOfReadingWrongBytes() throws IOException {
        File location = folder.getRoot();
        Directory directory = new CompressedBlockDirectory(new NIOFSDirectory(location), BUFFER_SIZE);
        byte[] data = writeBlocks(directory, "blocks.tim");
        // Writes to the stored file directly, past the directory, so the reader meets altered
        // bytes.
        try (RandomAccessFile file = new RandomAccessFile(new File(location, "blocks.tim"), "rw")) {
            file.seek(20);
            file.write(file.read() ^ 0x55);
        }
        try (IndexInput input = directory.openInput("blocks.tim", IOContext.DEFAULT)) {
            byte[] read = new byte[data.length];
            input.seek(CodecUtil.headerLength("blocks"));
            // Reads the whole payload, so the damaged block is loaded whichever one it is.
            input.readBytes(read, 0, read.length);
            fail("damaged block read back");
        } catch (IOException expected) {
            // The inflater rejects the block, or it inflates to another length.
        }
        directory.close();
    }
}
