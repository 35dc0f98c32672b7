// Stand-in for the endpoint's task base class. The task path is "jobName@endPointID"; without
// "@" the path is the job name and the endpoint is "EndPoint00".
package com.syrerio.xtela.core.objectmodel.stm;

import com.syrerio.xtela.core.task.ExecutionFailedException;

public abstract class StmAbstractTask {

    private String name;
    private String endPointID;
    private StmTaskConstraints taskConstraints = new StmTaskConstraints();

    public StmAbstractTask(String taskPath) {
        int at = taskPath.indexOf('@');
        name = (at < 0) ? taskPath : taskPath.substring(0, at);
        endPointID = (at < 0) ? "EndPoint00" : taskPath.substring(at + 1);
    }

    public String getName() {
        return name;
    }

    public String getEndPointID() {
        return endPointID;
    }

    public StmTaskConstraints getTaskConstraints() {
        return taskConstraints;
    }

    public void setTaskConstraints(StmTaskConstraints taskConstraints) {
        this.taskConstraints = taskConstraints;
    }

    public abstract boolean start();

    public abstract void execute() throws ExecutionFailedException;

    public abstract void stop(int reason);
}
