package com.alvilia.imogen.builder.slaves;

/**
 * Our possible team states.
 */
public enum TeamState {

    /**
     * Waiting before recruiting.
     */
    Waiting,
    
    /**
     * Looking for more hosts.
     */
    Recruiting,
    
    /**
     * No more hosts to recruit.
     */
    Finished,
    
    /**
     * The team needs no more hosts.
     */
    Full
    
}
