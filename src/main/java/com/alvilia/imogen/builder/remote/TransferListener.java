package com.alvilia.imogen.builder.remote;

import java.util.Set;

/**
 * Watches the file transfer of a remote slot: told which files were already on the slave when a
 * job's sending starts, then which files were sent for it.
 */
public interface TransferListener
{
    void onSendStart(Set alreadySent);

    void onFilesSent(Set sentFiles);
}
