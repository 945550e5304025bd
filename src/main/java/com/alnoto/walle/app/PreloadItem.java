package com.alnoto.walle.app;

/**
 * One bundled sample: its title and its asset:// URI.
 */
final class PreloadItem {
    PreloadItem(byte unused) {
    }

    String title;
    /**
     * Compared with trackAdded to disable a sample already in the editor.
     */
    String uri;
}
