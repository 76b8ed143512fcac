package com.alvilia.imogen.slave;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.socket.InputSocket;
import com.alvilia.util.FileUtil;

/**
 * The CacheEntryStamp encapsulates a BuildFile and a Long timestamp
 * that will be compared to the BuildFile for validity.
 */
public final class CacheEntryStamp {
    private BuildFile buildFile;
    private final Long timestamp;

    /**
     * Constructs a TimeStamp in order to compare client version to slave version
     * @param workspace The Workspace in which the BuildFil exists 
     * @param in The InputSocket from which to read two values
     */
    public CacheEntryStamp(Workspace workspace, InputSocket in) {
        this(workspace, in.readString(), Long.valueOf(in.readLong()));
    }

    /**
     * Constructs a time stamp out of the arguments
     */
    public CacheEntryStamp(Workspace workspace, String filename, Long timestamp) {
        synchronized (workspace) {
            buildFile = workspace.getResource(filename);
            if (buildFile == null) {
                buildFile = workspace.createResource(filename);
                FileUtil.ensureDirectory(FileUtil.directoryName(buildFile.getCanonicalPath()));
            }
        }

        this.timestamp = timestamp;
    }

    /**
     * Checks to see if the BuildFile is indeed what the client thinks it should be
     * @return true if the client has the same version as we do, false otherwise.
     */
    public final boolean isUpToDate() {
        if (buildFile.exists()) {
            if (buildFile.getLimit().longValue() == timestamp.longValue()) return true; else return false;
        } else if (timestamp.longValue() == -1L) return true; else return false;
    }

    /**
     * 
     * @return The BuildFile in question.
     */
    public final BuildFile getBuildFile() {
        return buildFile;
    }

    public final Long getTimestamp() {
        return timestamp;
    }

    @Override
    public final String toString() {
        StringBuilder builder;
        (builder = new StringBuilder(64)).append(buildFile.getFullPath());
        builder.append(" #");
        builder.append(Long.toHexString(timestamp.longValue()));
        if (buildFile.exists()) builder.append(" (").append(Long.toHexString(buildFile.getLimit().longValue())).append(")");
        return builder.toString();
    }
}
