/*
 * Receives build messages, status text, job totals, progress and the finish.
 */
package com.alvilia.imogen.builder;

public interface BuildListener
{
    void onMessage2(String message);

    void onStatus(String status);

    void onTotal(int count);

    void onProgress(int progress);

    void onFinish();
}
