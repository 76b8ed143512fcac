package com.alvilia.imogen;

/**
 * Implemented by objects that receive text.
 */
public interface TextReceiver {

    /**
     * Ordinary text arrives here; error text goes to onError instead.
     */
    void onText(String text);

    void onError(String text);

}
