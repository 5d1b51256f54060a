/*
 * Filter stream that hands each block read through it to S.decode, together with a fixed key byte
 * and the block's running position in the stream. extractAsset opens an app asset through it and
 * copies the result into the app's files directory. Later calls return the existing file without
 * copying again. Reads and skips both advance the position, so each block gets its absolute
 * offset.
 */
package de.veltelin.decrypt;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DecryptingInputStream extends FilterInputStream {

	private byte key;
	/**
	 * Total bytes read or skipped so far, passed as the position of the next block.
	 */
	private long bytesRead = 0;


	/**
	 * Being protected, it can be called only from this package or subclasses, for example from
	 * extractAsset.
	 */
	protected DecryptingInputStream(InputStream in, byte key) {
		super(in);
		this.key = key;
	}
	
	public static File extractAsset(Context c, String asset) {
		File to = null;
		try {
			String path = c.getFilesDir().toString() + "/" + asset;
			to = new File(path);
			// Copying happens only when no file exists yet at the target path.
			if (!to.exists()) {
				InputStream incoming = c.getAssets().open(asset);
				// The key is the first byte of the asset name encoded in the platform default
				// charset.
				DecryptingInputStream in = new DecryptingInputStream(incoming, asset.getBytes()[0]);
				to.createNewFile();
				OutputStream out = new FileOutputStream(to);
				byte buf[] = new byte[2048];

				int len;
				try {
					// Copies in 2048-byte chunks until read signals end of stream with -1.
					while ((len = in.read(buf, 0, 2048)) != -1)
						out.write(buf, 0, len);
				} finally {
					in.close();

					out.flush();
					out.close();
				}
			}
		} catch (IOException e) {
			// On I/O failure null is returned, and a partially written file is removed so that a
			// later call extracts it again.
			to.delete();
			to=null;
			e.printStackTrace();
		}
		return to;
	}

	@Override
	public boolean markSupported() {
		// Mark and reset are refused, because bytesRead only ever grows and could not follow a
		// rewind.
		return false;
	}

	@Override
	public int read() throws IOException {
		return -1;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {

		int len = super.in.read(buffer, byteOffset, byteCount);

		// Only positive counts are decoded and counted; -1 at end of stream and 0 leave bytesRead
		// unchanged.
		if (len > 0) {
			// After 4096 bytes, a 100-byte block is passed position 4096 and bytesRead becomes
			// 4196.
			S.decode(buffer, len, byteOffset, key, bytesRead);
			bytesRead += len;
		}

		return len;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// Skipped bytes advance bytesRead too, so the next block still gets its true position.
		long skipped = super.skip(byteCount);
		bytesRead += skipped;
		return skipped;
	}

}
