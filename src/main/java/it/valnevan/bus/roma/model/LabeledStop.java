/*
 * Pairs a NamedItem with an optional custom name, which replaces the display name whenever it is
 * non-empty.
 */
package it.valnevan.bus.roma.model;

import kotlin.jvm.internal.Intrinsics;

public final class LabeledStop extends NamedItem {

    private final String customName;

    public final String getCustomName() {
        return customName;
    }

    /**
     * A null or empty custom name falls back to the inherited display name; an empty string
     * therefore shows the NamedItem value.
     */
    @Override
    public String getDisplayName() {
        CharSequence  displayName = this.customName;
        if (displayName == null || displayName.length() == 0) {
            return super.getDisplayName();
        }
        String name = customName;
        if (name == null) {
            Intrinsics.throwNpe();
        }
        return name;
    }

    public LabeledStop(String id, String name, String customName) {
        super(id, name);
        this.customName = customName;
    }
}
