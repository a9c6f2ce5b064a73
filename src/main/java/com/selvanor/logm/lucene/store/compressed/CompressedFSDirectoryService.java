/*
 * Builds one composed Lucene directory per shard data path, so that chosen index file types are
 * stored deflate-compressed and the rest are stored plainly. Routing is a tree of three
 * FileSwitchDirectory levels keyed on file extension. For example, "_0.tim" goes to the primary
 * branch and is compressed, "_0.tip" goes to the primary branch and is memory-mapped or read with
 * NIO uncompressed, "_0.fdt" goes to the secondary branch and is compressed over NIO, and "_0.si"
 * ends in plain NIO. Two index settings, the block size and the mmap switch, are read once in the
 * constructor and fixed for the life of the service.
 */
package com.selvanor.logm.lucene.store.compressed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FileSwitchDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RateLimitedFSDirectory;
import org.elasticsearch.common.collect.Sets;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.settings.IndexSettings;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.index.store.IndexStore;
import org.elasticsearch.index.store.fs.FsDirectoryService;

public class CompressedFSDirectoryService extends FsDirectoryService {

    /**
     * These extensions go to the primary branch, and any other extension goes to the secondary
     * branch.
     */
    private static final Set<String> PRIMARY_EXTENSIONS;

    /**
     * This is the subset of the primary extensions whose files are wrapped with
     * CompressedBlockDirectory.
     */
    private static final Set<String> COMPRESSED_PRIMARY_EXTENSIONS;

    /**
     * Within the secondary branch, only these extensions are compressed.
     */
    private static final Set<String> COMPRESSED_SECONDARY_EXTENSIONS;

    private final int bufferSize;

    private final boolean useMMapfs;

    static {

        PRIMARY_EXTENSIONS =
            Collections.unmodifiableSet(Sets.newHashSet("dvd", "dvm", "tim", "tip", "pos", "blm"));

        // Extensions we will wrap with Compression
        COMPRESSED_PRIMARY_EXTENSIONS =
            Collections.unmodifiableSet(Sets.newHashSet("dvd", "tim", "pos"));

        COMPRESSED_SECONDARY_EXTENSIONS =
            Collections.unmodifiableSet(Sets.newHashSet("fdt", "doc"));

    }

    @Inject
    public CompressedFSDirectoryService(ShardId shardId, @IndexSettings Settings indexSettings,
                                        IndexStore indexStore) {
        super(shardId, indexSettings, indexStore);
        // The default is 131072 bytes, and the same value becomes the block size of every
        // CompressedBlockDirectory built here.
        this.bufferSize =
            indexSettings.getAsInt("index.store.transform.buffer.size_in_bytes", 128*1024);
        // When true, uncompressed primary files and the storage under compressed primary files use
        // MMapDirectory; when false they use NIOFSDirectory.
        this.useMMapfs = indexSettings.getAsBoolean("index.store.transform.usemmap", true);
    }

    public Directory[] build() throws IOException {
        final Path[] locations = indexStore.shardIndexLocations(shardId);
        Directory[] dirs = new Directory[locations.length];
        for (int i = 0; i < dirs.length; i++) {
            // The path is created first so the directories opened on it find it existing. The call
            // does nothing if the path is already there.
            Files.createDirectories(locations[i]);
            Directory wrapped = newDirectory(locations[i].toFile(), buildLockFactory());
            // The service itself is passed as both rate-limiting arguments of the wrapper.
            dirs[i] = new RateLimitedFSDirectory(wrapped, this, this);
        }
        return dirs;
    }

    /**
     * Each call opens four base directories on the same location, all sharing the given lock
     * factory. Passing true to every switch makes closing a switch also close both of its
     * children.
     */
    protected Directory newDirectory(File location, LockFactory lockFactory) throws IOException {

        Directory primary, secondary;
        if (useMMapfs) {
            // Memory map 'blm', 'dvm', 'tip' but compress 'dvd', 'tim', 'pos'
            primary = new FileSwitchDirectory(
                COMPRESSED_PRIMARY_EXTENSIONS,
                new CompressedBlockDirectory(new MMapDirectory(location, lockFactory), bufferSize),
                new MMapDirectory(location, lockFactory),
                true);
        } else {
            primary = new FileSwitchDirectory(
                COMPRESSED_PRIMARY_EXTENSIONS,
                new CompressedBlockDirectory(new NIOFSDirectory(location, lockFactory), bufferSize),
                new NIOFSDirectory(location, lockFactory),
                true);
        }

        // We use NIO for  'doc' and 'fdt' files
        secondary = new FileSwitchDirectory(
            COMPRESSED_SECONDARY_EXTENSIONS,
            new CompressedBlockDirectory(new NIOFSDirectory(location, lockFactory), bufferSize),
            new NIOFSDirectory(location, lockFactory),
            true);

        return new FileSwitchDirectory(PRIMARY_EXTENSIONS, primary, secondary, true);
    }

    @Override
    protected FSDirectory newFSDirectory(File location, LockFactory lockFactory) throws IOException {
        // Every call fails with an IOException. build goes through newDirectory instead and never
        // reaches this hook.
        throw new IOException("Method no implemented");
    }
}
