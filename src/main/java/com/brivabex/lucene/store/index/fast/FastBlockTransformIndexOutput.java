/*
 * Groups bytes written through Lucene's IndexOutput API into fixed-size blocks and hands each
 * block to the subclass transform. It then writes either the transformed bytes or the raw bytes to
 * the nested output and records a metadata entry for the block. A running CRC32 over the
 * untransformed bytes, plus the raw position, is published after each block to a descriptor
 * registered under the file name. Closing flushes the last block, then appends the serialized
 * metadata list and a fixed trailer.
 */
package com.brivabex.lucene.store.index.fast;

import com.brivabex.lucene.store.BlockTransformDirectory;
import com.brivabex.lucene.store.index.TransformedBlockMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.lucene.store.IndexOutput;

public abstract class FastBlockTransformIndexOutput extends IndexOutput {
    private final String name;
    private final BlockTransformDirectory transformDirectory;
    private final IndexOutput indexOutput;
    private final ByteBuffer inputBuffer;
    /**
     * rawPointer counts only raw bytes already flushed as blocks, while rawLength also counts
     * bytes still buffered, so getFilePointer stays exact between flushes.
     */
    private long rawPointer;
    private long rawLength;
    private long transformedPointer;
    private final CRC32 crc = new CRC32();
    private final List<TransformedBlockMetaData> metaDatas = new ArrayList<>();

    public FastBlockTransformIndexOutput(String name, BlockTransformDirectory transformDirectory,
            IndexOutput indexOutput, int bufferSize) {
        this.name = name;
        this.transformDirectory = transformDirectory;
        this.indexOutput = indexOutput;
        this.inputBuffer = ByteBuffer.allocate(bufferSize);
        transformDirectory.openDescriptors.put(name, new BlockTransformDirectory.TransformDescriptor());
    }

    /**
     * transform inputBuffer, the output can not be the inputBuffer,
     * return null mean do not transform data, just dump it.
     */
    protected abstract ByteBuffer transform(ByteBuffer input) throws IOException;

    public void flushInternal() throws IOException {
        // Flipping makes limit equal the buffered byte count; an empty buffer produces no block
        // and no metadata entry.
        inputBuffer.flip();
        if (inputBuffer.limit() == 0) {
            inputBuffer.clear();
            return;
        }

        int originalLength = inputBuffer.limit();
        // The checksum covers the original bytes before transform, so it does not depend on what
        // the transform produces.
        crc.update(inputBuffer.array(), 0, originalLength);
        ByteBuffer transformed = transform(inputBuffer);
        if (transformed == null) {
            // Writing array() from offset 0 up to limit relies on the heap buffer created by
            // allocate, and on any transformed buffer holding its data from index 0.
            indexOutput.writeBytes(inputBuffer.array(), inputBuffer.limit());
            TransformedBlockMetaData blockMetaData = new TransformedBlockMetaData(UUID.randomUUID(), rawPointer,
                    transformedPointer, originalLength, originalLength, false);
            metaDatas.add(blockMetaData);
            // For example, two 1024-byte blocks transformed to 300 and 400 bytes get raw offsets 0
            // and 1024 and transformed offsets 0 and 300.
            rawPointer += originalLength;
            transformedPointer += originalLength;
        } else {
            indexOutput.writeBytes(transformed.array(), transformed.limit());
            TransformedBlockMetaData blockMetaData = new TransformedBlockMetaData(UUID.randomUUID(), rawPointer,
                    transformedPointer, originalLength, transformed.limit(), true);
            metaDatas.add(blockMetaData);
            rawPointer += originalLength;
            transformedPointer += transformed.limit();
        }
        inputBuffer.clear();
        BlockTransformDirectory.TransformDescriptor descriptor = transformDirectory.openDescriptors.get(name);
        descriptor.rawPointer = rawPointer;
        descriptor.crc = crc.getValue();
    }

    @Override
    public void close() throws IOException {
        try {
            flushInternal();
            indexOutput.flush();
            ByteArrayOutputStream blockMetaDataStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(blockMetaDataStream);
            for (TransformedBlockMetaData metaData : metaDatas) {
                objectOutputStream.writeObject(metaData);
            }
            objectOutputStream.close();
            byte[] metadata = blockMetaDataStream.toByteArray();
            indexOutput.writeBytes(metadata, metadata.length);
            // After the metadata bytes, the file ends in a 32-byte trailer: entry count, metadata
            // length, CRC, raw length and Long.MAX_VALUE.
            indexOutput.writeInt(metaDatas.size());
            indexOutput.writeInt(metadata.length);
            indexOutput.writeLong(crc.getValue());
            indexOutput.writeLong(rawPointer);
            indexOutput.writeLong(Long.MAX_VALUE);
        } finally {
            // The nested output is closed and the descriptor released even when a write fails.
            try {
                indexOutput.close();
            } finally {
                transformDirectory.release(name);
            }
        }
    }

    @Override
    public long getFilePointer() {
        return rawLength;
    }

    @Override
    public long getChecksum() throws IOException {
        // Flushing first makes the CRC include buffered bytes, but a mid-file call ends the
        // current block early as a shorter block.
        flushInternal();
        return crc.getValue();
    }

    @Override
    public void writeByte(byte b) throws IOException {
        // A full buffer is flushed lazily, only when the next byte arrives or on flush or close.
        if (!inputBuffer.hasRemaining()) {
            flushInternal();
        }
        inputBuffer.put(b);
        rawLength += 1;
    }

    @Override
    public void writeBytes(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        // Strict less-than sends an exact fit to the else branch, which fills and flushes at once.
        // For example, with an 8-byte buffer, 3 bytes free and 10 bytes to write, 3 bytes go in
        // and are flushed. The recursive call then stores the remaining 7 bytes, because 7 is less
        // than 8.
        if (len < inputBuffer.remaining()) {
            inputBuffer.put(b, off, len);
            rawLength += len;
        } else {
            int bytesToWrite = Math.min(inputBuffer.remaining(), len);
            inputBuffer.put(b, off, bytesToWrite);
            rawLength += bytesToWrite;
            flushInternal();
            off += bytesToWrite;
            len -= bytesToWrite;
            writeBytes(b, off, len);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Each instance owns its buffer, metadata list and descriptor entry, so cloning is
        // refused.
        throw new CloneNotSupportedException();
    }

    @Override
    public void flush() throws IOException {
        // An explicit flush always closes the current block, even when it is partial.
        flushInternal();
        indexOutput.flush();
    }
}
