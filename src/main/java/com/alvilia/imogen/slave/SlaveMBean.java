/*
 * Management interface that Slave implements for JMX, exposing its counters, disk, idle and uptime
 * readings, plus start, stop, pause, restart, reset and message delivery.
 */
package com.alvilia.imogen.slave;

public interface SlaveMBean {
    int getCacheFetches();

    int getCacheHits();

    String getCurrentStatus();

    long getFreeDiskSpace();

    long getFreeDiskSpaceMB();

    long getIdleTime();

    String getMacAddress();

    int getNumFiles();
    
    int getNumJobs();

    int getNumConnections();

    String getOs();

    long getStartTime();

    void reset();

    void start();
    
    void togglePause();
    
    void restart();

    void stop();

    void receive(SlaveMessage message);

    long getUptime();
}
