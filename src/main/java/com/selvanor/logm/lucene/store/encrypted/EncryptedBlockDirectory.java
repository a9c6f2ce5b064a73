/*
 * Plugs the encrypted block reader and writer into the block transform directory through its two
 * factory hooks. Every file opened through it is transformed block by block over the nested
 * directory, using the buffer size that is forwarded to the superclass.
 */
package com.selvanor.logm.lucene.store.encrypted;

import com.selvanor.logm.lucene.store.transform.encrypt.EncryptedBlockIndexInput;
import com.selvanor.logm.lucene.store.transform.encrypt.EncryptedBlockIndexOutput;
import com.brivabex.lucene.store.BlockTransformDirectory;
import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexInput;
import com.brivabex.lucene.store.index.fast.FastBlockTransformIndexOutput;

import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

public class EncryptedBlockDirectory extends BlockTransformDirectory {

	public EncryptedBlockDirectory(Directory nested, int bufferSize) {
		super(nested, bufferSize);
	}

	@Override
	protected FastBlockTransformIndexOutput getTransformingIndexOutput(String name, int bufferSize,
			IndexOutput nestedOutput) {
		// The writer receives this directory as well as the nested stream, but the reader built
		// below does not.
		return new EncryptedBlockIndexOutput(name, this, nestedOutput, bufferSize);
	}

	@Override
	protected FastBlockTransformIndexInput getTransformingIndexInput(String name, int bufferSize, IndexInput nestedInput)
			throws IOException {
		return new EncryptedBlockIndexInput(name, nestedInput, bufferSize);
	}

}
