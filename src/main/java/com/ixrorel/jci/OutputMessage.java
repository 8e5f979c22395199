package com.ixrorel.jci;

import java.util.Map;

/**
 * Provides means of encoding and sending messages to the JCI
 *
 */
public interface OutputMessage
{
    /**
     * putByte and putShort take an int, mirroring the int-returning getters of InputMessage.
     */
    void putBoolean (boolean value);
    void putByte (int value);
    void putBytes (byte[] buffer, int offset, int length);
    void putInt (int value);
    void putLong (long value);
    void putShort (int value);
    void putString (String string);
    void putStringMap (Map map);

    void release ();
}
