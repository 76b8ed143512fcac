/*
 * Callback interface that receives one text message per onMessage call.
 */
package com.alvilia.imogen;

public interface MessageListener {
	public abstract void onMessage(String message);
}
