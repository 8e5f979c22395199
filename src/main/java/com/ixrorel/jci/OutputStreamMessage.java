/*
 * Lets stream-based writers fill an OutputMessage: every write is forwarded at once to putByte or
 * putBytes, close releases the message, and flush has nothing buffered to push.
 */
package com.ixrorel.jci;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Adapts an OutputMessage to a standard OutputStream
 *
 */
public class OutputStreamMessage extends OutputStream
{
    public OutputStreamMessage (OutputMessage msg)
    {
        _oMsg = msg;
    }

    public void close () throws IOException
    {
        _oMsg.release();
    }

    public void flush () throws IOException
    {
    }

    public void write (byte[] buffer, int offset, int length) throws IOException
    {
        _oMsg.putBytes(buffer, offset, length);
    }

    public void write (byte[] buffer) throws IOException
    {
        _oMsg.putBytes(buffer, 0, buffer.length);
    }

    public void write (int value) throws IOException
    {
        _oMsg.putByte(value);
    }

    private OutputMessage _oMsg;
}
