package com.ixrorel.jci;

import java.util.Map;

/**
 * Provides means of consuming serialized objects from the JCI connection
 *
 */
public interface InputMessage
{
    /**
     * Byte and short values come back as int, matching the int-typed putByte and putShort.
     */
    boolean getBoolean ();
    int getByte ();
    void getBytes ( byte[] buffer, int offset, int length );
    int getInt ();
    long getLong ();
    int getShort ();
    String getString ();
    void getStringMap ( Map map );

    boolean hasRemaining();
    int remaining();
    void release ();
}
