// Stand-in for the endpoint's task constraints: the overall response-time threshold in ms
// (0 = none) and the constraints applied to each request.
package com.syrerio.xtela.core.objectmodel.stm;

public class StmTaskConstraints {

    private long threshold;
    private StmTransConstraints transConstraints;

    public StmTaskConstraints() {
        this(0, new StmTransConstraints());
    }

    public StmTaskConstraints(long threshold, StmTransConstraints transConstraints) {
        this.threshold = threshold;
        this.transConstraints = transConstraints;
    }

    public long getThreshold() {
        return threshold;
    }

    public StmTransConstraints getTransConstraints() {
        return transConstraints;
    }
}
