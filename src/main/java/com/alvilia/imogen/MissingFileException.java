package com.alvilia.imogen;

/**
 * Thrown when a targets file or folder that the workspace is asked for does not exist, or is
 * reached again through a cyclical reference. Unchecked, because the workspace lookups that throw
 * it declare nothing.
 */
public class MissingFileException extends RuntimeException {
    public MissingFileException(final String message) {
        super(message);
    }
}
