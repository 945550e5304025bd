package com.alnoto.walle.app;

import java.util.Comparator;

/**
 * Orders song rows by title with the picker's collator.
 */
final class TitleComparator implements Comparator<RecordItem> {
    @Override
    public final int compare(RecordItem first, RecordItem second) {
        // A single static collator serves every comparison; its locale rules decide the order.
        return RingSelectActivity.collator.compare(first.title, second.title);
    }
}
