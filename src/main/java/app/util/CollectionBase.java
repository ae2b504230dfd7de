package app.util;

/**
 * Declares nothing.
 */
public class CollectionBase {
}
