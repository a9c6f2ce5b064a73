/*
 * Binds the index store to CompressedFsIndexStore as a single instance that is created eagerly
 * when the injector is built.
 */
package com.selvanor.logm.lucene.store.compressed;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.index.store.IndexStore;

public class CompressedFsDirectoryStoreModule extends AbstractModule {

	protected void configure() {
		bind(IndexStore.class).to(CompressedFsIndexStore.class).asEagerSingleton();
	}
}
