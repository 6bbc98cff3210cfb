package com.galrotec.db;

/**
 * Thrown when a <code>column</code> with the given name dosen't exist.
 *
 */

@SuppressWarnings("serial")
public class ColumnNotFoundException extends Exception
{

}
