package oracle.apmaas.common.utility;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream counting the bytes written through it.
 */
public class OutputStreamCounter extends OutputStream
{
    private final OutputStream m_out;
    private int m_count;

    public OutputStreamCounter(OutputStream out)
    {
        m_out = out;
    }

    /** @return the number of bytes written so far */
    public int getCount()
    {
        return m_count;
    }

    @Override
    public void write(int b) throws IOException
    {
        m_out.write(b);
        // Reached only when the write did not throw, so a failed write is not counted.
        m_count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        m_out.write(b, off, len);
        // Counts all of len, which the stream contract has written once write returns normally.
        m_count += len;
    }

    @Override
    public void flush() throws IOException
    {
        m_out.flush();
    }

    @Override
    public void close() throws IOException
    {
        m_out.close();
    }
}
