/*
 * Behaves as FsIndexStore, except that each shard's directory is built by the encrypting directory
 * service named below.
 */
package com.selvanor.logm.lucene.store.encrypted;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.settings.IndexSettings;
import org.elasticsearch.index.store.DirectoryService;
import org.elasticsearch.index.store.fs.FsIndexStore;
import org.elasticsearch.indices.store.IndicesStore;

/**
 * Index store whose shards live in an EncryptedFSDirectoryService.
 */
public class EncryptedFsIndexStore extends FsIndexStore {

	/**
	 * Injected constructor; every argument passes straight to FsIndexStore.
	 */
	@Inject
	public EncryptedFsIndexStore(Index index, @IndexSettings Settings indexSettings, IndexService indexService,
			IndicesStore indicesStore, NodeEnvironment nodeEnv) {
		super(index, indexSettings, indexService, indicesStore, nodeEnv);
	}

	@Override
	public Class<? extends DirectoryService> shardDirectory() {
		// Returned as a class, so the injector constructs the service and supplies its
		// dependencies.
		return EncryptedFSDirectoryService.class;
	}
}
