/*
 * Single lookup mapping a property name to its string value.
 */
package com.ixrorel.jci;

public interface JCIPropertyInterface
{
    public String getAppProperty( String name);
}
