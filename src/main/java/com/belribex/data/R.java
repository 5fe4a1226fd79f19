package com.belribex.data;

public final class R {

    /**
     * Prevents instance creation.
     */
    private R() {

    }

}
