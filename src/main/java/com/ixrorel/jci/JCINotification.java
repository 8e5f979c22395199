package com.ixrorel.jci;

/**
 * processCommand hands over an InputMessage to read the command's payload from.
 */
public interface JCINotification
{
    // Called when commands are received from the JCI
    public void processCommand ( int command, InputMessage message );
    public void processError ( int errorCode, int subErrorCode, String text );
}
