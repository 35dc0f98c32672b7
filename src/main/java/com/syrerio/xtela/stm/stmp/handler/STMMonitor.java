package com.syrerio.xtela.stm.stmp.handler;

import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;

/**
 * Watches the URL of one request over the runs of a task: an event is given when the URL
 * fails, and another when it recovers.
 */
public class STMMonitor {

    private static final int URL_FAILED_EVENT = 50;
    private static final int URL_RECOVERED_EVENT = 20;

    private STMSubTransaction subTransaction;
    private boolean urlFailed = false;
    private boolean active = true;

    public void init(STMSubTransaction subTransaction) {
        this.subTransaction = subTransaction;
    }

    public void setUrlProperty(boolean failed) {
        // Only a change of state gives an event, so repeated failures give one event. The state
        // starts as not failed, so an initial success gives none.
        if (active && failed != urlFailed) {
            // init must have been called first.
            String url = String.valueOf(subTransaction.getRequest().getURL());
            subTransaction.getTransaction().getEventForwarder().addEvent(
                    failed ? URL_FAILED_EVENT : URL_RECOVERED_EVENT,
                    (failed ? "URL failed: " : "URL recovered: ") + url);
        }
        urlFailed = failed;
    }

    /**
     * No more events are given.
     */
    public void deactivate() {
        active = false;
    }
}
