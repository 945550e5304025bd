package com.alnoto.walle.app;

import com.alnoto.walle.effect.EffectParamInfo;

import java.util.Comparator;

/**
 * Orders effect parameter sets by priority, highest first, then by display name.
 */
final class EffectOrderComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        EffectParamInfo a = (EffectParamInfo) first;
        EffectParamInfo b = (EffectParamInfo) second;
        if (a.priority != b.priority) {
            // Example: priorities 5 and 2 give 2 - 5 = -3, so 5 sorts first; the subtraction holds
            // while the two values differ by less than the int range.
            return b.priority - a.priority;
        }
        // Equal priorities fall back to the shared collator's locale-aware order.
        return MagicSoundActivity.collator.compare(a.displayName, b.displayName);
    }
}
