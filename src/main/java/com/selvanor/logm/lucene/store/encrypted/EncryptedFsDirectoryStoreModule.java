/*
 * Binds the index store to EncryptedFsIndexStore as a single instance that is created eagerly with
 * the injector.
 */
package com.selvanor.logm.lucene.store.encrypted;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.index.store.IndexStore;

public class EncryptedFsDirectoryStoreModule extends AbstractModule {

    protected void configure() {
        bind(IndexStore.class).to(EncryptedFsIndexStore.class).asEagerSingleton();
    }
}
