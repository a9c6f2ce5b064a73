/*
 * Writes a file as independently deflated blocks, compressing each full data buffer in place
 * before the superclass stores it. A block is deflated as one complete stream into a scratch array
 * and copied back over the input buffer. When deflating does not shrink the block, transform
 * returns null instead of a buffer. The Deflater and the scratch array are shared within an
 * instance, so transform is synchronized and clone replaces both.
 */
package com.selvanor.logm.lucene.store.transform.compress;

import com.brivabex.lucene.store.BlockTransformDirectory;
import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

import org.apache.lucene.store.IndexOutput;

public class CompressedBlockIndexOutput extends FastBlockTransformIndexOutput {
    private Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    private byte[] deflateBuffer;
    public CompressedBlockIndexOutput(String name, BlockTransformDirectory transformDirectory, IndexOutput indexOutput,
                                      int size) {
        super(name, transformDirectory, indexOutput, size);
        this.deflateBuffer = new byte[size];
    }

    @Override protected synchronized ByteBuffer transform(ByteBuffer dataBuffer) throws IOException {
        // Output is capped at the scratch size. If the stream does not fit, deflate returns that
        // full length, so for a block no larger than the buffer the check below also catches
        // truncation.
        int deflatedLength = deflateTransform(dataBuffer.array(), 0, dataBuffer.limit(), deflateBuffer, 0, deflateBuffer.length);
        // For example, a 4096-byte block that deflates to 1200 bytes is kept, while one that
        // deflates to 4096 bytes or more makes the method return null.
        if (deflatedLength >= dataBuffer.limit()) {
            // Bad compression. Bail out
            return null;
        }
        // Copy the compressed bytes back into the original buffer
        dataBuffer.clear();
        dataBuffer.put(deflateBuffer, 0, deflatedLength);
        // The buffer is rewound to 0 and its limit set to the compressed length, so the caller
        // sees exactly the deflated bytes.
        dataBuffer.position(0);
        dataBuffer.limit(deflatedLength);
        return dataBuffer;
    }

    private final int deflateTransform(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen) {
        deflater.reset();
        deflater.setInput(src, srcOff, srcLen);
        // Calling finish before deflate makes the single call emit the whole stream, including its
        // trailer, so each block decodes on its own.
        deflater.finish();
        return deflater.deflate(dst, dstOff, dstLen);
    }

    @Override
    protected CompressedBlockIndexOutput clone() throws CloneNotSupportedException {
        CompressedBlockIndexOutput clone = (CompressedBlockIndexOutput) super.clone();
        // The clone gets a fresh Deflater and scratch array so that two writers never share
        // compression state.
        clone.deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        clone.deflateBuffer = new byte[deflateBuffer.length];
        return clone;
    }
}
