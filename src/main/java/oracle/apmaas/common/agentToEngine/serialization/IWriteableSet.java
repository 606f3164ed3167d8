package oracle.apmaas.common.agentToEngine.serialization;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A payload that can write itself (as JSON) to a stream, e.g. as the body of an upload.
 */
public interface IWriteableSet
{
	/**
	 * Writes the payload to the stream; the stream is not closed.
	 */
	void write(OutputStream out) throws IOException;
}
