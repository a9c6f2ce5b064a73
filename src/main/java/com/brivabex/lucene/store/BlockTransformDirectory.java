/*
 * Presents the files of a nested Lucene Directory as their logical, untransformed content.
 * createOutput and openInput open the nested stream under the same name and hand it to the
 * subclass factories, which wrap it. Listing, existence, deletion, sync, locks and close go
 * straight to the nested directory. fileLength first checks openDescriptors, the public map shared
 * with the outputs: a name with an entry reports the length tracked there, and any other name
 * reports the length stored in its file's trailer.
 */
package com.brivabex.lucene.store;

import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexInput;
import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexOutput;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;

/**
 * Directory that transforms whole blocks of bufferSize bytes on write and undoes it on read,
 * layered over a nested directory that holds the transformed files.
 */
public abstract class BlockTransformDirectory extends Directory {

    /**
     * Progress of the files being written, by name; an entry lives from the output's creation to its close.
     */
    public final Map<String, TransformDescriptor> openDescriptors = new ConcurrentHashMap<>();

    /**
     * Holds the stored bytes under the same names, so listAll and fileExists report exactly the
     * stored files.
     */
    private final Directory nested;

    private final int bufferSize;

    public BlockTransformDirectory(Directory nested, int bufferSize) {
        this.nested = nested;
        this.bufferSize = bufferSize;
    }

    /**
     * Called by createOutput with the stream the nested directory has just created under the same
     * name; the returned output writes through it.
     */
    protected abstract FastBlockTransformIndexOutput getTransformingIndexOutput(String name, int bufferSize,
                                                                                IndexOutput nestedOutput);

    protected abstract FastBlockTransformIndexInput getTransformingIndexInput(String name, int bufferSize,
                                                                              IndexInput nestedInput)
        throws IOException;

    @Override
    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        return getTransformingIndexOutput(name, bufferSize, nested.createOutput(name, context));
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        // The wrapper's base constructor reads the trailer and the block metadata right away, so a
        // file without a valid trailer fails here, before any read.
        return getTransformingIndexInput(name, bufferSize, nested.openInput(name, context));
    }

    public void release(String name) {
        // Removing a name with no entry does nothing; afterwards fileLength reads the trailer
        // instead.
        openDescriptors.remove(name);
    }

    /**
     * The logical length: what has been flushed while the file is written, else the raw length
     * in the file's trailer (the long before the final Long.MAX_VALUE).
     */
    @Override
    public long fileLength(String name) throws IOException {
        // A file still being written has no trailer yet, so its length comes from the descriptor.
        TransformDescriptor descriptor = openDescriptors.get(name);
        if (descriptor != null) {
            return descriptor.rawPointer;
        }
        // The last 32 bytes hold block count (int), metadata length (int), CRC (long), raw length
        // (long) and one final long, so length - 16 lands on the raw length: for a 1000-byte
        // stored file it is read at offset 984.
        try (IndexInput input = nested.openInput(name, IOContext.READONCE)) {
            input.seek(input.length() - 16);
            return input.readLong();
        }
    }

    @Override
    public String[] listAll() throws IOException {
        return nested.listAll();
    }

    @Override
    public boolean fileExists(String name) throws IOException {
        return nested.fileExists(name);
    }

    @Override
    public void deleteFile(String name) throws IOException {
        nested.deleteFile(name);
    }

    @Override
    public void sync(Collection<String> names) throws IOException {
        nested.sync(names);
    }

    @Override
    public Lock makeLock(String name) {
        return nested.makeLock(name);
    }

    @Override
    public void clearLock(String name) throws IOException {
        nested.clearLock(name);
    }

    @Override
    public void setLockFactory(LockFactory lockFactory) throws IOException {
        nested.setLockFactory(lockFactory);
    }

    @Override
    public LockFactory getLockFactory() {
        return nested.getLockFactory();
    }

    @Override
    public String getLockID() {
        return nested.getLockID();
    }

    @Override
    public void close() throws IOException {
        // Closes only the nested directory; entries left in openDescriptors stay.
        nested.close();
    }

    public static class TransformDescriptor {
        /**
         * The value fileLength reports for a name while its descriptor is registered.
         */
        public long rawPointer;
        public long crc;
    }
}
