package com.ixrorel.jci;

/**
 * Receives JCI status text; status and layer arrive as plain ints.
 */
public interface JCIDialogNotification
{
    // Called when messages are posted to the JCI
    public void processMessage ( int status, int layer, String text );
}
