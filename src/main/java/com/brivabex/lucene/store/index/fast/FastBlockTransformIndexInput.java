package com.brivabex.lucene.store.index.fast;

import com.brivabex.lucene.store.index.TransformedBlockMetaData;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.IndexInput;

/**
 * Reads a file written by FastBlockTransformIndexOutput: finds blocks through the trailer's metadata
 * and undoes the transform of each block it reads, so any logical position can be read.
 */
public abstract class FastBlockTransformIndexInput extends IndexInput {
    private IndexInput nestedInput;
    private final TransformedBlockMetaData[] metaDatas;
    private final long rawLength;
    private long pointer;
    // The logical bytes of the block last read, starting at blockStart; a loaded buffer is never
    // changed again, so clones may share it.
    private ByteBuffer block;
    private long blockStart;

    /**
     * The trailer and all block metadata are read once, here.
     */
    public FastBlockTransformIndexInput(String resourceDesc, IndexInput nestedInput, int size) throws IOException {
        super(resourceDesc);
        this.nestedInput = nestedInput;
        // Trailer, from the end: Long.MAX_VALUE, raw length, CRC, metadata length, block count.
        long trailer = nestedInput.length() - 32;
        nestedInput.seek(trailer);
        int blockCount = nestedInput.readInt();
        int metadataLength = nestedInput.readInt();
        // Reads past the CRC to reach the raw length.
        nestedInput.readLong();
        this.rawLength = nestedInput.readLong();
        byte[] metadata = new byte[metadataLength];
        // Metadata ends where the trailer begins: with a 5000-byte stored file and 600 bytes of
        // metadata, it runs from 4368 to 4967.
        nestedInput.seek(trailer - metadataLength);
        nestedInput.readBytes(metadata, 0, metadataLength);
        this.metaDatas = new TransformedBlockMetaData[blockCount];
        // Objects come back in write order, and the search in loadBlock needs them ascending by
        // rawPointer.
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(metadata))) {
            for (int i = 0; i < blockCount; i++) {
                metaDatas[i] = (TransformedBlockMetaData) objectInputStream.readObject();
            }
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Undoes the transform of a stored block, given at position 0 with its stored length as limit;
     * returns the block's transformLength original bytes at position 0.
     */
    protected abstract ByteBuffer transform(ByteBuffer inputBuffer, int transformLength) throws IOException;

    private void loadBlock() throws IOException {
        // A pointer inside the loaded block needs no read from the nested file.
        if (block != null && pointer >= blockStart && pointer < blockStart + block.limit()) {
            return;
        }
        // seek does not check its argument, so reading past the end is caught here.
        if (pointer >= rawLength) {
            throw new EOFException("read past EOF: " + this);
        }
        // The last block starting at or before the pointer holds it.
        int low = 0;
        int high = metaDatas.length - 1;
        while (low < high) {
            // Rounding middle up makes low = middle always shrink the range; for raw pointers 0,
            // 256, 512 and pointer 300 the search ends at index 1.
            int middle = (low + high + 1) >>> 1;
            if (metaDatas[middle].getRawPointer() <= pointer) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        TransformedBlockMetaData metaData = metaDatas[low];
        // Sized for both lengths so that transform can write the original bytes back into this
        // same array.
        ByteBuffer stored = ByteBuffer.allocate(Math.max(metaData.getTransformedLength(), metaData.getOriginalLength()));
        nestedInput.seek(metaData.getTransformedPointer());
        nestedInput.readBytes(stored.array(), 0, metaData.getTransformedLength());
        stored.limit(metaData.getTransformedLength());
        block = metaData.isTransformed() ? transform(stored, metaData.getOriginalLength()) : stored;
        blockStart = metaData.getRawPointer();
    }

    @Override
    public byte readByte() throws IOException {
        loadBlock();
        // The offset lies within the loaded block, so it fits an int.
        return block.get((int) (pointer++ - blockStart));
    }

    @Override
    public void readBytes(byte[] b, int offset, int len) throws IOException {
        while (len > 0) {
            loadBlock();
            int inBlock = (int) (pointer - blockStart);
            // Copies at most to the end of this block; with 256-byte blocks, offset 250 and len
            // 20, six bytes come from here and fourteen from the next.
            int count = Math.min(len, block.limit() - inBlock);
            // Copying from block.array() at inBlock needs transform to return an array-backed
            // buffer whose logical byte 0 is at array index 0.
            System.arraycopy(block.array(), inBlock, b, offset, count);
            pointer += count;
            offset += count;
            len -= count;
        }
    }

    @Override
    public void seek(long pos) {
        pointer = pos;
    }

    @Override
    public long getFilePointer() {
        return pointer;
    }

    @Override
    public long length() {
        return rawLength;
    }

    @Override
    public void close() throws IOException {
        nestedInput.close();
    }

    @Override
    public IndexInput clone() {
        FastBlockTransformIndexInput cloned = (FastBlockTransformIndexInput) super.clone();
        // Clones share metaDatas and the loaded block but seek their own copy of the nested input.
        cloned.nestedInput = nestedInput.clone();
        return cloned;
    }

    @Override
    public IndexInput slice(String sliceDescription, long offset, long length) {
        return BufferedIndexInput.wrap(sliceDescription, this, offset, length);
    }
}
