package base;

/**
 * Base of the deprecated app.legacy.LegacyWrapper; it adds no members.
 */
public abstract class LegacyBase {
}
