// Stand-in for the endpoint framework's task execution failure.
package com.syrerio.xtela.core.task;

public class ExecutionFailedException extends Exception {

    public ExecutionFailedException(String message) {
        super(message);
    }
}
