/*
 * Combines Runnable and Observer into one type, adding no members of its own.
 */
package com.alvilia.util;

import java.util.Observer;

public interface ModelObserver extends Runnable, Observer {
}
