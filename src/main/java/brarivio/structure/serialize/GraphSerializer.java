package brarivio.structure.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes graphs to streams and reads them back. Streams are left open.
 */
public interface GraphSerializer {
	public String getFileExtension();

	/** Writes and flushes. */
	public void serialize(Object o, OutputStream os) throws IOException;

	public <T> T deserialize(InputStream is, Class<T> cls) throws IOException;
}
