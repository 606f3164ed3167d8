package oracle.apmaas.common.agentToEngine.deepdive.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import oracle.apmaas.common.utility.StringUtil;

/**
 * Compression of deepdive text data (thread snapshots, profiler chunks, class histograms, error stacks).
 * The text is encoded as UTF-8 and deflated with {@link java.util.zip.Deflater} at BEST_SPEED (zlib format).
 * Where the result travels as a string (instance snapshots, error stacks) it is the Base64 text of the deflated
 * bytes; {@link #decompress(String)} is the inverse and gives back the exact original text.
 */
public class Compression
{
	/**
	 * UTF-8 on both sides, so non-ASCII text round-trips whatever the platform default charset is.
	 */
	private static final Charset s_utf8 = Charset.forName("UTF-8");

	private static final int BUFF_SIZE = 8 * 1024;

	/**
	 * The algorithms a compressed deepdive payload can be labelled with.
	 */
	public enum CompressionAlgorithm
	{
		/** UTF-8 text deflated with java.util.zip.Deflater at BEST_SPEED, Base64 where sent as text */
		JAVA_DEFLATER_BEST_SPEED,
		/** the plain text */
		NO_COMPRESSION;

		/**
		 * @return the name the payload is labelled with
		 */
		public String getName()
		{
			// The constant's exact name, so getEnum accepts whatever getName returns.
			return name();
		}

		/**
		 * @param name an algorithm name (case is ignored)
		 * @return the algorithm of that name
		 * @throws IllegalArgumentException if the name is null or no algorithm has it
		 */
		public static CompressionAlgorithm getEnum(String name)
		{
			if (name != null)
			{
				for (CompressionAlgorithm algorithm : values())
				{
					// Input is trimmed and case is ignored: " no_compression " gives
					// NO_COMPRESSION.
					if (algorithm.getName().equalsIgnoreCase(name.trim()))
					{
						return algorithm;
					}
				}
			}
			throw new IllegalArgumentException("Unknown compression algorithm : " + name);
		}
	}

	/**
	 * Deflates the text (BEST_SPEED).
	 * @param data text to compress
	 * @param bos stream reused for the output; it is reset first
	 * @param buffer buffer reused for the deflater output
	 * @return the deflated bytes
	 * @throws IOException if the output cannot be written
	 */
	public static byte[] compress(StringBuilder data, ByteArrayOutputStream bos, byte[] buffer) throws IOException
	{
		// Reset so bytes from an earlier use of the shared stream do not end up in the result.
		bos.reset();
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		try
		{
			deflater.setInput(data.toString().getBytes(s_utf8));
			// Without finish() the deflater never reports finished, and the loop below would not
			// end.
			deflater.finish();
			while (!deflater.finished())
			{
				int count = deflater.deflate(buffer);
				bos.write(buffer, 0, count);
			}
		}
		finally
		{
			// end() frees the native zlib memory now instead of leaving it to garbage collection.
			// It runs even if writing fails.
			deflater.end();
		}
		return bos.toByteArray();
	}

	/**
	 * Deflates the text (BEST_SPEED) into a string.
	 * @param data text to compress
	 * @return the Base64 text of the deflated bytes
	 */
	public static String compressWithDeflaterBestSpeed(StringBuilder data)
	{
		// The initial size is a quarter of the text length, at least 64: 1000 chars start at 250
		// bytes. The stream grows as needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(64, data.length() / 4));
		try
		{
			return StringUtil.toBase64String(compress(data, bos, new byte[BUFF_SIZE]));
		}
		catch (IOException e)
		{
			// a ByteArrayOutputStream does not fail
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Inverse of {@link #compressWithDeflaterBestSpeed(StringBuilder)}, for the receiving side of a payload
	 * labelled {@link CompressionAlgorithm#JAVA_DEFLATER_BEST_SPEED}.
	 * @param compressedData Base64 text of deflated bytes
	 * @return the original text
	 * @throws IllegalArgumentException if the data is not Base64 of deflated bytes
	 */
	public static String decompress(String compressedData)
	{
		byte[] bytes = StringUtil.fromBase64String(compressedData);
		// A null result from the Base64 decoder is taken as invalid input.
		if (bytes == null)
		{
			throw new IllegalArgumentException("Not Base64 data");
		}
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(bytes);
			// Only a starting capacity; the stream grows for text that expands more than four
			// times.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length * 4);
			byte[] buffer = new byte[BUFF_SIZE];
			while (!inflater.finished())
			{
				int count = inflater.inflate(buffer);
				// No output while more input or a dictionary is needed means the data ended early.
				// Without this check the loop would spin forever.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				{
					throw new IllegalArgumentException("Truncated deflated data");
				}
				bos.write(buffer, 0, count);
			}
			// Decoded as UTF-8 to match compress.
			return new String(bos.toByteArray(), s_utf8);
		}
		catch (DataFormatException e)
		{
			throw new IllegalArgumentException("Not deflated data", e);
		}
		finally
		{
			inflater.end();
		}
	}
}
