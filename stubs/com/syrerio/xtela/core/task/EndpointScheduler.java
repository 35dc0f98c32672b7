// Stand-in for the endpoint's scheduler: loads a task class by name, constructs it with a
// task path, hands it constraints when given, then calls start(), execute() a number of times
// and stop(reason), printing what it did.
//
// Usage: EndpointScheduler <taskClass> <taskPath> [-runs n] [-stop reason]
//                          [-threshold ms] [-requestThreshold ms]
package com.syrerio.xtela.core.task;

import com.syrerio.xtela.core.objectmodel.stm.StmAbstractTask;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;

public class EndpointScheduler {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: EndpointScheduler <taskClass> <taskPath> [-runs n] [-stop reason]"
                    + " [-threshold ms] [-requestThreshold ms]");
            System.exit(1);
        }
        int runs = 1;
        int reason = 1;
        long threshold = -1;
        long requestThreshold = -1;
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("-runs")) {
                runs = Integer.parseInt(args[i + 1]);
            }
            else if (args[i].equals("-stop")) {
                reason = Integer.parseInt(args[i + 1]);
            }
            else if (args[i].equals("-threshold")) {
                threshold = Long.parseLong(args[i + 1]);
            }
            else if (args[i].equals("-requestThreshold")) {
                requestThreshold = Long.parseLong(args[i + 1]);
            }
        }
        StmAbstractTask task = (StmAbstractTask) Class.forName(args[0])
                .getConstructor(String.class).newInstance(args[1]);
        System.out.println("Scheduler: created " + args[0] + " for " + args[1]);
        if (threshold >= 0 || requestThreshold >= 0) {
            task.setTaskConstraints(new StmTaskConstraints(Math.max(threshold, 0),
                    new StmTransConstraints(Math.max(requestThreshold, 0))));
            System.out.println("Scheduler: constraints threshold=" + Math.max(threshold, 0)
                    + " ms, request threshold=" + Math.max(requestThreshold, 0) + " ms");
        }
        System.out.println("Scheduler: start() => " + task.start());
        int failed = 0;
        for (int run = 1; run <= runs; run++) {
            try {
                task.execute();
                System.out.println("Scheduler: execute() #" + run + " done");
            }
            catch (ExecutionFailedException e) {
                failed++;
                System.out.println("Scheduler: execute() #" + run + " failed: " + e.getMessage());
            }
        }
        task.stop(reason);
        System.out.println("Scheduler: stop(" + reason + ") done");
        System.exit(failed == 0 ? 0 : 2);
    }
}
