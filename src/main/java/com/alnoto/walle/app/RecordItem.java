package com.alnoto.walle.app;

/**
 * One song row of the picker: the file path the editor opens, and the title and artist shown.
 */
final class RecordItem {
    /**
     * A file path; the preview plays it and trackAdded matches it.
     */
    String uri;
    String title;
    String artist;
}
