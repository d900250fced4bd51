package com.stericson.RootTools.exceptions;

/**
 * Stand-in for RootTools' exception for a shell that did not get root.
 */
public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
