/*
 * Reads a file stored as independently deflated blocks by inflating each block back into the
 * buffer it arrived in. The superclass hands over a block together with its expected decompressed
 * length. The block is inflated into a scratch array, checked against that length, and copied
 * back. The Inflater and the scratch array are per-instance state, so transform is synchronized
 * and clone gives each copy its own.
 */
package com.selvanor.logm.lucene.store.transform.compress;

import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexInput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.lucene.store.IndexInput;

public class CompressedBlockIndexInput extends FastBlockTransformIndexInput {
    private Inflater inflater = new Inflater();
    private byte[] inflateBuffer;

    public CompressedBlockIndexInput(String resourceDesc, IndexInput nestedInput, int size) throws IOException {
        super(resourceDesc, nestedInput, size);
        // The scratch array's size caps how many bytes one block may decompress to.
        this.inflateBuffer = new byte[size];
    }

    @Override protected synchronized ByteBuffer transform(ByteBuffer inputBuffer, int transformLength)
        throws IOException {
        try {
            // The source is read from array index 0 up to the buffer's limit. transformLength must
            // not exceed the scratch size, and the buffer's capacity must be at least
            // transformLength for the copy-back to fit.
            int inflatedBytes = inflateTransform(inputBuffer.array(), 0, inputBuffer.limit(), inflateBuffer, 0, transformLength);
            // A block expected to inflate to 4096 bytes that yields 4000 fails here with
            // "Expected: 4096 Actual: 4000".
            if (inflatedBytes != transformLength) {
                throw new IOException("Unexpected transform length. Expected: " + transformLength + " Actual: " + inflatedBytes);
            }
            inputBuffer.clear();
            inputBuffer.put(inflateBuffer, 0, inflatedBytes);
            inputBuffer.position(0);
            inputBuffer.limit(inflatedBytes);
            return inputBuffer;
        } catch (DataFormatException e) {
            throw new IOException(e);
        }
    }

    private final int inflateTransform(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen)
        throws DataFormatException
    {
        // Resetting before each block treats every block as a separate zlib stream, so blocks can
        // be decoded in any order.
        inflater.reset();
        inflater.setInput(src, srcOff, srcLen);
        return inflater.inflate(dst, dstOff, dstLen);
    }

    @Override
    public IndexInput clone() {
        CompressedBlockIndexInput cloned = (CompressedBlockIndexInput) super.clone();
        // A clone that shared the original's Inflater or scratch array would corrupt both readers'
        // blocks, because the lock is on each instance.
        cloned.inflater = new Inflater();
        cloned.inflateBuffer = new byte[inflateBuffer.length];
        return cloned;
    }
}
