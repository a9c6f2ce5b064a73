package com.selvanor.logm.lucene.store.transform.encrypt;

import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexInput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.lucene.store.IndexInput;

/**
 * Decrypts each stored block (its IV, then its ciphertext) back to its original length, which the
 * caller supplies as transformLength.
 */
public class EncryptedBlockIndexInput extends FastBlockTransformIndexInput {
    /**
     * Read once per input, so a changed property affects only inputs opened later; a null key
     * fails at the first block read.
     */
    private final SecretKeySpec key = EncryptedBlockIndexOutput.readKey();
    private Cipher cipher;

    public EncryptedBlockIndexInput(String resourceDesc, IndexInput nestedInput, int size) throws IOException {
        super(resourceDesc, nestedInput, size);
    }

    /**
     * Synchronized because the cipher is shared per instance.
     */
    @Override protected synchronized ByteBuffer transform(ByteBuffer inputBuffer, int transformLength)
        throws IOException {
        byte[] block = inputBuffer.array();
        try {
            // The IV is the first IV_LENGTH bytes of the stored block.
            cipher = EncryptedBlockIndexOutput.initCipher(cipher, key, Cipher.DECRYPT_MODE, block);
            // Decrypts in place, over the IV; the cipher is copy-safe for overlapping ranges.
            int decryptedBytes = cipher.doFinal(block, EncryptedBlockIndexOutput.IV_LENGTH,
                inputBuffer.limit() - EncryptedBlockIndexOutput.IV_LENGTH, block, 0);
            // CTR keeps lengths, so a 272-byte stored block must decrypt to 256 bytes; anything
            // else means the metadata and the block disagree.
            if (decryptedBytes != transformLength) {
                throw new IOException("Unexpected transform length. Expected: " + transformLength + " Actual: " + decryptedBytes);
            }
            // Position 0 and a limit at the decrypted length are what loadBlock and readBytes
            // expect.
            inputBuffer.position(0);
            inputBuffer.limit(decryptedBytes);
            return inputBuffer;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public IndexInput clone() {
        EncryptedBlockIndexInput cloned = (EncryptedBlockIndexInput) super.clone();
        // Clones get their own cipher; sharing it would mix state between readers.
        cloned.cipher = null;
        return cloned;
    }
}
