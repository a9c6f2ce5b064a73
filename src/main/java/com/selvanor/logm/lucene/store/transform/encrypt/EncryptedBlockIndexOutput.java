package com.selvanor.logm.lucene.store.transform.encrypt;

import com.brivabex.lucene.store.BlockTransformDirectory;
import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.lucene.store.IndexOutput;

/**
 * Encrypts each block with AES/CTR under a fresh random IV, stored in front of the block's
 * ciphertext. The key is the SHA-256 of the passphrase in the system property KEY_PROPERTY.
 */
public class EncryptedBlockIndexOutput extends FastBlockTransformIndexOutput {
    public static final String KEY_PROPERTY = "logm.store.encryption.key";
    /**
     * AES blocks and CTR IVs are 16 bytes.
     */
    static final int IV_LENGTH = 16;
    /**
     * Read at construction; an unset property fails only when the first block is transformed.
     */
    private final SecretKeySpec key = readKey();
    private final SecureRandom random = new SecureRandom();
    private Cipher cipher;

    public EncryptedBlockIndexOutput(String name, BlockTransformDirectory transformDirectory, IndexOutput indexOutput,
                                     int size) {
        super(name, transformDirectory, indexOutput, size);
    }

    /**
     * Synchronized because the cipher and the random source are shared per instance.
     */
    @Override protected synchronized ByteBuffer transform(ByteBuffer dataBuffer) throws IOException {
        // A fresh IV per block: repeating an IV under the same key in CTR mode would repeat the
        // keystream.
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // CTR adds no padding, so a 256-byte block is stored in 16 + 256 = 272 bytes.
        byte[] encrypted = new byte[IV_LENGTH + dataBuffer.limit()];
        System.arraycopy(iv, 0, encrypted, 0, IV_LENGTH);
        try {
            // initCipher reads the IV from the first bytes of encrypted, so the copy above must
            // come first.
            cipher = initCipher(cipher, key, Cipher.ENCRYPT_MODE, encrypted);
            cipher.doFinal(dataBuffer.array(), 0, dataBuffer.limit(), encrypted, IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return ByteBuffer.wrap(encrypted);
    }

    /**
     * The AES key from the passphrase in the system property, or null when it is unset.
     */
    static SecretKeySpec readKey() {
        String passphrase = System.getProperty(KEY_PROPERTY);
        if (passphrase == null) {
            return null;
        }
        try {
            // SHA-256 gives 32 bytes, an AES-256 key; the same passphrase always gives the same
            // key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            // Every Java platform must support SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets cipher, or a new one when it is null, to the block whose IV stands first in block.
     */
    static Cipher initCipher(Cipher cipher, SecretKeySpec key, int mode, byte[] block)
        throws IOException, GeneralSecurityException {
        // Checked before the cipher so that an unset property fails with a message naming it.
        if (key == null) {
            throw new IOException("No encryption key: set the system property " + KEY_PROPERTY);
        }
        if (cipher == null) {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
        }
        // Initialised again for every block, each with its own IV.
        cipher.init(mode, key, new IvParameterSpec(block, 0, IV_LENGTH));
        return cipher;
    }

    @Override
    protected EncryptedBlockIndexOutput clone() throws CloneNotSupportedException {
        EncryptedBlockIndexOutput clone = (EncryptedBlockIndexOutput) super.clone();
        // Clones need their own cipher, since transform initialises it for every block.
        clone.cipher = null;
        return clone;
    }
}
