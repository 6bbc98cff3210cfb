package com.galrotec.db;

/**
 * An exception for when things go wrong in the synchronizer.
 * 
 */
public class SynchronizerException extends Exception {
}
