package com.alvilia.imogen.builder.analysis;

import org.a.a.a.aU;
import org.a.a.a.bA;
import org.a.a.a.br;

/**
 * Updates the chooser's peer list and execute button when the selection changes.
 */
final class StateChangeHandler implements bA {

    private PeerChooser session;

    StateChangeHandler(PeerChooser peerChooser) {
        this.session = peerChooser;
    }

    /**
     * Each selection change replaces the chooser's peer list before the execute button's enabled
     * state is recomputed.
     */
    public final void a(final br ibin) {

        aU selection = (aU) ibin.a();

        session.peerList = selection.d();

        session.executeButton.setEnabled(!selection.e());
    }
}
