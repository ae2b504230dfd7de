package app.util;

/**
 * Declares nothing; all of its members come from app.matrix.ByteSlicer.
 */
public class CollectionBase extends app.matrix.ByteSlicer {
}
