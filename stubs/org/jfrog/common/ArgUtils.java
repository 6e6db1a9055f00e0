/*
 * Stand-in for the maker's common library, which no package registry serves. It holds only the
 * members this project calls.
 */
package org.jfrog.common;

/**
 * Argument checks.
 */
public final class ArgUtils {

    private ArgUtils() {
    }

    /**
     * @throws IllegalArgumentException with the given message when the object is null
     */
    public static void requireNonNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
