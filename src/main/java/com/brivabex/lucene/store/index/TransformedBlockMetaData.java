/*
 * Immutable record of one block, written with Java serialization into the file's metadata and read
 * back by FastBlockTransformIndexInput, which picks a block by rawPointer and reads
 * transformedLength stored bytes at transformedPointer.
 */
package com.brivabex.lucene.store.index;

import java.io.Serializable;
import java.util.UUID;

/**
 * Where one block stands in the logical file and in the transformed file, and whether it was
 * transformed or stored as it was written.
 */
public class TransformedBlockMetaData implements Serializable {
    /**
     * ObjectInputStream rejects stored metadata whose class UID differs, so changing this makes
     * existing files unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final long rawPointer;
    private final long transformedPointer;
    private final int originalLength;
    /**
     * The reader allocates max(transformedLength, originalLength) bytes, so an inverse transform
     * can fill the buffer in place.
     */
    private final int transformedLength;
    private final boolean transformed;

    public TransformedBlockMetaData(UUID id, long rawPointer, long transformedPointer, int originalLength,
                                    int transformedLength, boolean transformed) {
        this.id = id;
        this.rawPointer = rawPointer;
        this.transformedPointer = transformedPointer;
        this.originalLength = originalLength;
        this.transformedLength = transformedLength;
        this.transformed = transformed;
    }

    public long getRawPointer() {
        return rawPointer;
    }

    public long getTransformedPointer() {
        return transformedPointer;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getTransformedLength() {
        return transformedLength;
    }

    public boolean isTransformed() {
        return transformed;
    }
}
