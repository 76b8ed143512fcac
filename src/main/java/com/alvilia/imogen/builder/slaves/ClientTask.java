package com.alvilia.imogen.builder.slaves;

/**
 * Moves a client to its job-sending handler.
 */
final class ClientTask implements Runnable {

    /**
     * Client to inform.
     */
    private Client client;
    
    /**
     * Create task for the client.
     */
    ClientTask(Client client) {
        this.client = client;
    }

    public final void run() {
        // Switches the client to the job-sending handler that was created once in the Client
        // constructor.
        client.replace(client.handler);
    }

}
