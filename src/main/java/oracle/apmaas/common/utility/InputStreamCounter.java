package oracle.apmaas.common.utility;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream counting the bytes read through it. A null stream reads as an empty stream.
 */
public class InputStreamCounter extends InputStream
{
    /**
     * May be null; every method then behaves as on an empty stream.
     */
    private final InputStream m_in;
    /**
     * volatile so that getCount called from another thread sees the latest count.
     */
    private volatile int m_count;

    public InputStreamCounter(InputStream in)
    {
        m_in = in;
    }

    /** @return the number of bytes read so far */
    public int getCount()
    {
        return m_count;
    }

    @Override
    public int read() throws IOException
    {
        int b = (m_in == null) ? -1 : m_in.read();
        // End of stream (-1) is not counted.
        if (b >= 0)
        {
            m_count++;
        }
        return b;
    }

    /**
     * InputStream's read(byte[]) and skip go through this method, so the bytes they read are
     * counted too.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = (m_in == null) ? -1 : m_in.read(b, off, len);
        // Only a positive result adds to the count: -1 at end of stream and 0 from a zero-length
        // read change nothing.
        if (n > 0)
        {
            m_count += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException
    {
        return (m_in == null) ? 0 : m_in.available();
    }

    @Override
    public void close() throws IOException
    {
        if (m_in != null)
        {
            m_in.close();
        }
    }
}
