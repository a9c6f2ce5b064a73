/*
 * Plugs deflate-based block compression into the block transform directory by supplying its two
 * factory hooks. Each file stream opened through it is wrapped with the compressing writer or the
 * inflating reader from the transform.compress package. The nested directory and the buffer size
 * go unchanged to the superclass.
 */
package com.selvanor.logm.lucene.store.compressed;

import com.selvanor.logm.lucene.store.transform.compress.CompressedBlockIndexInput;
import com.selvanor.logm.lucene.store.transform.compress.CompressedBlockIndexOutput;
import com.brivabex.lucene.store.BlockTransformDirectory;
import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexInput;
import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexOutput;

import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

public class CompressedBlockDirectory extends BlockTransformDirectory {

    /**
     * The nested directory holds the bytes actually stored on disk.
     */
    public CompressedBlockDirectory(Directory nested, int bufferSize) {
        super(nested, bufferSize);
    }

    @Override protected FastBlockTransformIndexOutput getTransformingIndexOutput(String name,
                                                                                 int bufferSize,
                                                                                 IndexOutput nestedOutput) {
        // The writer also receives this directory, while the reader built below gets only the
        // nested stream.
        return new CompressedBlockIndexOutput(name, this, nestedOutput, bufferSize);
    }

    @Override protected FastBlockTransformIndexInput getTransformingIndexInput(String name,
                                                                               int bufferSize,
                                                                               IndexInput nestedInput)
        throws IOException {
        return new CompressedBlockIndexInput(name, nestedInput, bufferSize);
    }
}
