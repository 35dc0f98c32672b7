// Stand-in for the endpoint's per-request constraints: the response-time threshold in ms
// (0 = none).
package com.syrerio.xtela.core.objectmodel.stm;

public class StmTransConstraints {

    private long threshold;

    public StmTransConstraints() {
        this(0);
    }

    public StmTransConstraints(long threshold) {
        this.threshold = threshold;
    }

    public long getThreshold() {
        return threshold;
    }
}
