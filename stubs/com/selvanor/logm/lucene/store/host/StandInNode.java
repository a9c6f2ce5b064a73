// Stand-in for the Elasticsearch 1.5 node, which cannot start on Java 9 and later: it builds one
// shard's Store with Elasticsearch's own modules and the configured index.store.type, then indexes
// and searches it with Lucene as the engine would. Only IndexService and IndicesStore, which need a
// running node, are Mockito stand-ins.
package com.selvanor.logm.lucene.store.host;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.StoreRateLimiting;
import org.apache.lucene.util.Version;
import org.elasticsearch.common.inject.Injector;
import org.elasticsearch.common.inject.ModulesBuilder;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.env.ShardLock;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexNameModule;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.settings.IndexSettingsModule;
import org.elasticsearch.index.settings.IndexSettingsService;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.index.store.IndexStore;
import org.elasticsearch.index.store.IndexStoreModule;
import org.elasticsearch.index.store.Store;
import org.elasticsearch.index.store.StoreFileMetaData;
import org.elasticsearch.index.store.StoreModule;
import org.elasticsearch.indices.store.IndicesStore;

/**
 * Arguments: index.store.type, home folder, word to search, then any setting=value. Each line of
 * standard input becomes a document.
 */
public class StandInNode {

    public static void main(String[] args) throws Exception {
        Path home = Paths.get(args[1]).toAbsolutePath();
        ImmutableSettings.Builder builder = ImmutableSettings.settingsBuilder()
            .put("index.store.type", args[0])
            .put("path.home", home.toString())
            .put("path.data", home.resolve("data").toString());
        for (int i = 3; i < args.length; i++) {
            builder.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        Settings settings = builder.build();
        NodeEnvironment nodeEnv = new NodeEnvironment(settings, new Environment(settings));
        Index index = new Index("logm");
        ShardId shardId = new ShardId(index, 0);

        // Only settingsService is answered; any other call on this mock gets Mockito's default of
        // null, zero or false, where a running node's IndexService returns real values.
        IndexService indexService = mock(IndexService.class);
        when(indexService.settingsService()).thenReturn(new IndexSettingsService(index, settings));
        IndicesStore indicesStore = mock(IndicesStore.class);
        when(indicesStore.rateLimiting()).thenReturn(new StoreRateLimiting());

        Injector indexInjector = new ModulesBuilder().add(
            binder -> {
                binder.bind(NodeEnvironment.class).toInstance(nodeEnv);
                binder.bind(IndexService.class).toInstance(indexService);
                binder.bind(IndicesStore.class).toInstance(indicesStore);
            },
            new IndexNameModule(index), new IndexSettingsModule(index, settings), new IndexStoreModule(settings))
            .createInjector();
        IndexStore indexStore = indexInjector.getInstance(IndexStore.class);
        ShardLock shardLock = nodeEnv.shardLock(shardId);
        Injector shardInjector = indexInjector.createChildInjector(
            binder -> binder.bind(ShardId.class).toInstance(shardId),
            new StoreModule(settings, indexStore, shardLock, Store.OnClose.EMPTY));
        Store store = shardInjector.getInstance(Store.class);

        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_10_4, new StandardAnalyzer());
        config.setUseCompoundFile(false);
        try (IndexWriter writer = new IndexWriter(store.directory(), config)) {
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                Document document = new Document();
                document.add(new TextField("text", line, Field.Store.YES));
                writer.addDocument(document);
            }
            writer.commit();
        }
        try (DirectoryReader reader = DirectoryReader.open(store.directory())) {
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs hits = searcher.search(new TermQuery(new Term("text", args[2])), 100);
            System.out.println("hits: " + hits.totalHits);
            for (ScoreDoc hit : hits.scoreDocs) {
                System.out.println("  " + searcher.doc(hit.doc).get("text"));
            }
        }
        Path location = indexStore.shardIndexLocations(shardId)[0];
        System.out.println("file, logical length, size on disk:");
        for (StoreFileMetaData file : store.getMetadata()) {
            System.out.println("  " + file.name() + " " + file.length() + " " + Files.size(location.resolve(file.name())));
        }
        store.close();
        shardLock.close();
        nodeEnv.close();
    }
}
