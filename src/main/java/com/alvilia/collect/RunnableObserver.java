package com.alvilia.collect;

import java.util.Observer;

/**
 * Type for observers that can be run
 */
public interface RunnableObserver extends Runnable, Observer {
}
