/*
 * Deprecated final subclass of LegacyBase adding no members or behavior.
 */
package app.legacy;

import base.LegacyBase;

@Deprecated
public final class LegacyWrapper extends LegacyBase {
}
