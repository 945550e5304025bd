package com.alnoto.walle.share;

/** Where a sound can be shared to. */
public enum ShareTarget {
    /**
     * Each value needs a case in ShareFactory.create, which otherwise returns null.
     */
    WX_FRIENDS
}
