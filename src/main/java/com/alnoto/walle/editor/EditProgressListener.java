package com.alnoto.walle.editor;

/**
 * Told by RingtoneEditor.save: once at the start, then on success or with the exception that stopped it.
 */
public interface EditProgressListener {
    void onBegin();

    void onComplete();

    /**
     * Called instead of onComplete; onBegin has already been called.
     */
    void onStop(Exception e);
}
