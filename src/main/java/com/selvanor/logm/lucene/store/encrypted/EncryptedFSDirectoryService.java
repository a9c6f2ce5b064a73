/*
 * Builds one composed directory per shard data path, in which chosen index file types pass through
 * EncryptedBlockDirectory and the rest are stored as is. Three FileSwitchDirectory levels route by
 * extension. For example, "_1.pos" goes to the primary branch and is encrypted, "_1.dvm" goes to
 * the primary branch and stays plain, "_1.doc" goes to the secondary branch and is encrypted over
 * NIO, and "_1.cfs" goes to the secondary branch and stays plain NIO. The block size and the mmap
 * switch are read once from the index settings in the constructor.
 */
package com.selvanor.logm.lucene.store.encrypted;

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

public class EncryptedFSDirectoryService extends FsDirectoryService {

	/**
	 * These extensions choose the primary branch, and all other extensions fall through to the
	 * secondary branch.
	 */
	private static final Set<String> PRIMARY_EXTENSIONS;

	private static final Set<String> ENCRYPTED_PRIMARY_EXTENSIONS;

	/**
	 * Only these secondary-branch extensions are encrypted, and they always use NIO.
	 */
	private static final Set<String> ENCRYPTED_SECONDARY_EXTENSIONS;

	private final int bufferSize;

	private final boolean useMMapfs;

	static {

		PRIMARY_EXTENSIONS = Collections.unmodifiableSet(Sets.newHashSet("dvd", "dvm", "tim", "tip", "pos", "blm"));

		// Extensions we will wrap with encryption
		ENCRYPTED_PRIMARY_EXTENSIONS = Collections.unmodifiableSet(Sets.newHashSet("dvd", "tim", "pos"));

		ENCRYPTED_SECONDARY_EXTENSIONS = Collections.unmodifiableSet(Sets.newHashSet("fdt", "doc"));

	}

	@Inject
	public EncryptedFSDirectoryService(ShardId shardId, @IndexSettings Settings indexSettings, IndexStore indexStore) {
		super(shardId, indexSettings, indexStore);
		// The default is 131072 bytes, used as the block size of every EncryptedBlockDirectory
		// created here.
		this.bufferSize = indexSettings.getAsInt("index.store.transform.buffer.size_in_bytes", 128 * 1024);
		this.useMMapfs = indexSettings.getAsBoolean("index.store.transform.usemmap", true);
	}

	public Directory[] build() throws IOException {
		final Path[] locations = indexStore.shardIndexLocations(shardId);
		Directory[] dirs = new Directory[locations.length];
		for (int i = 0; i < dirs.length; i++) {
			// The shard path must exist before the directories are opened on it, and this call is
			// a no-op when it already does.
			Files.createDirectories(locations[i]);
			Directory wrapped = newDirectory(locations[i].toFile(), buildLockFactory());
			dirs[i] = new RateLimitedFSDirectory(wrapped, this, this);
		}
		return dirs;
	}

	/**
	 * Four base directories share one location and one lock factory. The true flags make each
	 * switch close both of its children when it is closed.
	 */
	protected Directory newDirectory(File location, LockFactory lockFactory) throws IOException {

		Directory primary, secondary;
		if (useMMapfs) {
			// Memory map 'blm', 'dvm', 'tip' but encrypt 'dvd', 'tim', 'pos'
			primary = new FileSwitchDirectory(ENCRYPTED_PRIMARY_EXTENSIONS,
					new EncryptedBlockDirectory(new MMapDirectory(location, lockFactory), bufferSize),
					new MMapDirectory(location, lockFactory), true);
		} else {
			primary = new FileSwitchDirectory(ENCRYPTED_PRIMARY_EXTENSIONS,
					new EncryptedBlockDirectory(new NIOFSDirectory(location, lockFactory), bufferSize),
					new NIOFSDirectory(location, lockFactory), true);
		}

		// We use NIO for  'doc' and 'fdt' files
		secondary = new FileSwitchDirectory(ENCRYPTED_SECONDARY_EXTENSIONS,
				new EncryptedBlockDirectory(new NIOFSDirectory(location, lockFactory), bufferSize),
				new NIOFSDirectory(location, lockFactory), true);

		return new FileSwitchDirectory(PRIMARY_EXTENSIONS, primary, secondary, true);
	}

	@Override
	protected FSDirectory newFSDirectory(File location, LockFactory lockFactory) throws IOException {
		// This always throws, and build never calls it because it uses newDirectory.
		throw new IOException("Method no implemented");
	}
}
