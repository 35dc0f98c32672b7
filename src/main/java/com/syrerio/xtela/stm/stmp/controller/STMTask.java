/*
 * Drives one scheduled task's transaction through its lifecycle. The constructor sets up logging
 * and the URL stream handler factory and leaves the task CREATED. start() builds the
 * STMTransaction and, unless memory-optimized mode is on, initializes it once; execute() runs it
 * once, plus an optional timed series of further runs. The integer taskState ties these calls
 * together: start() acts only from CREATED, executeTransaction() runs only from NOT_EXECUTING, and
 * stop() either finishes the task at once or, while init or a run is under way, sets STOP_PENDING
 * so that execute() completes the stop in finalizeTaskExecution(). Each failure handler moves the
 * task to ERROR and reports the failure, after which execute() refuses to run.
 */
package com.syrerio.xtela.stm.stmp.controller;

import HTTPClient.AuthorizationInfo;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.framework.event.EventDispatcherProxy;
import com.syrerio.xtela.core.objectmodel.kernel.PDDateTime;
import com.syrerio.xtela.core.objectmodel.stm.StmAbstractTask;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.util.CrossSiteURLStreamHandlerFactory;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.transaction.ResourceAvailabilityException;
import com.syrerio.xtela.stm.stmp.transaction.STMTransaction;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.transaction.TransactionExecuteException;
import com.syrerio.xtela.stm.stmp.transaction.TransactionInitException;
import com.syrerio.xtela.stm.stmp.util.ResourceMonitor;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

/**
 * The STMTask class implements the part of the Smart Task class that manages a 
 * transaction. Services include create, start, execute and stop
 * actions. 
 */

public class STMTask extends StmAbstractTask implements Serializable
{
    
	/**
	 * Class name passed as the source name on every trace call.
	 */
	private static final String CLASS_NAME = "STMTask"; 
	
	/**
	 * STM Task states
	 */
	private final static int CREATED            = 1;
	private final static int STARTED            = 2;
	private final static int INITIALIZING       = 3;
	private final static int NOT_EXECUTING      = 4;
	private final static int EXECUTION_PENDING  = 5;
	private final static int EXECUTING          = 6;
	private final static int STOP_PENDING       = 7;
	private final static int STOPPED            = 8;
	private final static int ERROR              = 9;
	
	
	/**
	 * Created in the constructor from the task ID; methods check its isLogging flag before
	 * writing, so it must exist before any other call.
	 */
	private TraceLogger trcLogger;	
	/**
	 * Null until start() runs; start() and the failure handlers check it for null to tell whether
	 * the transaction's event forwarder can be used.
	 */
	private STMTransaction transaction;
	/**
	 * Current lifecycle state, one of the constants above. It is written both from the execute
	 * thread and from the stop caller; stopTask() learns that init has finished by polling this
	 * field every 100 ms rather than by being notified.
	 */
	private int taskState;
	/**
	 * Stop reason saved by stop() so that finalizeTaskExecution() can pass it to stopTask() when a
	 * stop arrived while the task was busy.
	 */
	private int stopReason;
	/**
	 * Same string as the task path; used as the logger name, in console error messages and when
	 * terminating the transaction.
	 */
	private String taskID;
	
	
	/**
	 * Constructor initializes internal variables, logging, and EPS/WS specific tasks.
	 * 
	 * @param taskPath	identifier of this task
	 */
	
	public STMTask(String taskPath)
	{
		super(taskPath);
		
		try{
		
		   taskID = taskPath;
		
		   // Create the logger for this task
		   if (trcLogger == null)
		   {
		       // The field is always null here in a new object, so a logger named after the task
		       // ID is always created.
		       trcLogger = STMLogger.createLogger(taskID);
		   }
		   if(trcLogger.isLogging) trcLogger.text(128L,
									CLASS_NAME,
									CLASS_NAME,
									"Initialized Logging");			
		
		  try
		  {
	 	     // A JVM accepts this factory only once; a second task in the same JVM gets an Error
	 	     // here, which is caught below and treated as the factory already being installed.
	 	     URL.setURLStreamHandlerFactory(new CrossSiteURLStreamHandlerFactory());
		  }
	      catch (Throwable wasNotSet)
	      {
		     if (trcLogger.isLogging) trcLogger.text(16L,
 												CLASS_NAME,
																		CLASS_NAME,
																		"Failed in setup of URL stream handler factory, assuming it is already been created");
	      }
		
		  if(trcLogger.isLogging)
		  { 
		     trcLogger.text(
		           2048L,
		           CLASS_NAME,
		           "constructor",
                   "Object created");
		     trcLogger.text(
		          		   65536L,
		          		   CLASS_NAME,
		          		   "constructor",
		           		   "**** Waiting for start() from endpoint scheduler ****");
		 }
		
		 // Log resource status at creation
		 ResourceMonitor.logStatus(
		    "STMTask:constructor; Resource status at task creation",
		    trcLogger);
	
		 // Registers this task with the subtransaction factory; stop() undoes this through
		 // resetActiveTask().
		 SubTransactionFactory.setActiveTask();
		
		 // CREATED is set only when every step above succeeded; on an exception the state is ERROR
		 // instead, so start() will do nothing.
		 taskState = STMTask.CREATED;
		}
		catch (Exception e)
		{
	   	   // Leaves the task in ERROR; the constructor itself never throws an Exception.
	   	   processCreateTaskFailure(e);	   	
		}
		
		catch(OutOfMemoryError e)
	   	{
	   	   processOutOfMemoryError(e);
	   	}
	}
	
	/**
	 * Start the task
	 * 
	 * This routine is called by the scheduler to start the task. 
	 * It performs transaction initialization. An exception raised 
	 * during transaction initialization results in an error state.
	 * 
	 * @return  boolean indicating if the task was started
	 */		
	public boolean start()	
    {
	    try
	    {
	       if(trcLogger.isLogging)
	       {
	          trcLogger.entry(
                           128L,
                           CLASS_NAME,
                           "start");
	
	          trcLogger.text(
	                   65536L,
	                   CLASS_NAME,
	                   "start",
	                   "*************** START TASK *******************");
	       }
	    
	       // Only a task still in CREATED is started; a second call, or a call after a failed
	       // constructor, returns true without touching the transaction.
	       if (taskState != STMTask.CREATED)
	       {
	   	      if(trcLogger.isLogging) trcLogger.text(
	   	        512L,
	   	        CLASS_NAME,
	   	        "start",
	   	        "Task start aborted; Task not created");
	   
	   	      return true;      
	       }
    	
	  	   // STARTED is the resting state in memory-optimized mode, where init is deferred to each
	  	   // execute().
	  	   taskState = STMTask.STARTED;
	  	   transaction = new STMTransaction(this);
		
		   // When memory is not optimized, init happens once here and the task waits in
		   // NOT_EXECUTING, the only state from which executeTransaction() will run; if init
		   // throws, the state stays INITIALIZING until the failure handler sets ERROR.
		   if (STMProperties.getMemoryOptimized() == false)
		   {
		      taskState = STMTask.INITIALIZING;
		      transaction.init();        
			  taskState = STMTask.NOT_EXECUTING;
		   }
		
		   // A sequence number of 0 means the task is a new task
		   if (transaction.getSequenceNumber().equals("0"))
		   {
		       // The sequence number is compared as a string, so only the exact text "0" counts as
		       // new; both branches upload a value 20 event through the transaction's forwarder
		       // and differ only in the message text.
		       EventForwarder.uploadTaskEvent(
		   	       20,
		           getEndPointID(),
		           getName(),
		           "Job Started: New task",
		           trcLogger,
		           transaction.getEventForwarder().getEventFile());
		   }
		   // Otherwise the task is an old task that was resumed
		   else
		   {
		       EventForwarder.uploadTaskEvent(
		           20,
		           getEndPointID(),
		           getName(),
		           "Job Started: Resumed task",
		           trcLogger,
		           transaction.getEventForwarder().getEventFile());
		   }
		
		   // Log resource status at startup
		   ResourceMonitor.logStatus(
		           "STMTask:start; Resource status at task startup",
		           trcLogger);
	    
		}
		  
	    catch(OutOfMemoryError e)
	    {
	   	   processOutOfMemoryError(e);
	    }
	    catch(ResourceAvailabilityException re)
	    {
	 	   // Resource shortage gets its own message; the handler sets ERROR and frees any
	 	   // subtransactions already allocated.
	 	   processStartTaskFailure(re, 
	                                   "Application Error: Task failed due to lack of memory resources");		
	    }
	    catch (Exception e)
	    {
	       processStartTaskFailure(e, "Application Error: Failed initializing task");
	    }
            
	    if(trcLogger.isLogging) trcLogger.exit(
                       256L,
                       CLASS_NAME,
                       "start");
        // Always true, even after a failure; callers learn of a failure only from the ERROR state,
        // which makes the next execute() throw.
        return true;
        
    }
    
	/**
	 * Execute transaction from task's execute thread. 
	 * 
	 * @exception ExecutionFailedException
	 */
	public void execute() throws ExecutionFailedException 
	{
	   try
	   {
	      // A task that failed to be created, started or executed refuses to run; this exception
	      // is outside the inner catches and reaches the caller directly.
	      if (taskState == STMTask.ERROR)
	      {
	    	 throw new ExecutionFailedException("STI Task failed due to internal error");
	      }
		
          if(trcLogger.isLogging)
          {
             trcLogger.entry(
                    128L, 
                    CLASS_NAME,
                    "execute");
                
	         trcLogger.text(
                    65536L,
	                CLASS_NAME,
	                "start",
	                "*************** EXECUTE TASK #" + transaction.getReport().getTotalTransactions() + 
	                " *******************");
          }
		
		  // Log resource status prior to transaction exection
		  ResourceMonitor.logStatus(
		          "STMTask:execute; Resource status prior to transaction execute",
		          trcLogger);
		
		  // In memory-optimized mode each run re-creates the subtransactions here, and
		  // finalizeTaskExecution() completes execution afterwards.
		  if (STMProperties.getMemoryOptimized() == true)
		  {
		     try
		     {
			    taskState = STMTask.INITIALIZING;
		        // While init runs, a concurrent stop() waits in stopTask() for the state to leave
		        // INITIALIZING, for at most 600 polls of 100 ms.
		        transaction.init();
		    
		        // Test if stop called between execute and after processing init
                if (taskState == STMTask.STOP_PENDING)
                {				            
       	           // Free Transaction which freed transactions in init()  
                   // and ensure terminate called
                   try
                   {
                      transaction.freeTransaction();
                      // The state is STOP_PENDING, so finalizeTaskExecution() completes execution,
                      // runs stopTask() with the saved reason and terminates the transaction.
                      finalizeTaskExecution();
                      SubTransactionFactory.logManagementInfo(trcLogger);
                   }
                   catch(Exception e)
                   {
                   	  processExecuteTaskFailure(e);
                   }
                
                // Returns without running the transaction, because a stop already claimed this
                // run.
                return;				
                }	
						
		        // Only after this line does a waiting stopTask() see init as finished and set
		        // STOP_PENDING, either before executeTransaction() looks, which skips the run, or
		        // during it; in both cases finalizeTaskExecution() completes the stop.
		        taskState = STMTask.NOT_EXECUTING;
                
                // Log resource status after init
                ResourceMonitor.logStatus(
                        "STMTask:execute; Resource status after transaction init",
                        trcLogger);
		     }
			 catch (ResourceAvailabilityException re)
			 {
				processStartTaskFailure(
						re, "Application Error: Task failed due to lack of memory resources");
				// Thrown after the handler has set ERROR, so the caller sees the failure and later
				// calls are refused.
				throw new ExecutionFailedException("STI Task failed due to lack of memory resources");
		     }
		     catch (TransactionInitException tie)
		     {  
		   	    // Status code 1 is treated as fatal; any other code only frees what init allocated
		   	    // and falls through.
		   	    if(tie.getStatusCode() == 1)
		   	    {
			       processStartTaskFailure(
						tie, "Application Error: Failed initializing task");		
			       throw new ExecutionFailedException(
				        "Fatal error initializing STM task, Exception => " + tie);
		   	   }
		   
		       // Other initialization problems; free the allocated subTransactions and continue
		       if (transaction != null)
		       {
	   	          transaction.freeAllocatedTransactions();
		       }
	   	
	   	       // The state is still INITIALIZING here, so executeTransaction() below throws
	   	       // TaskExecuteException and the run ends through processExecuteTaskFailure(), unless
	   	       // a stop has changed the state meanwhile.
	   	       SubTransactionFactory.logManagementInfo(trcLogger);
	   	    }
		    catch (Exception e)
			{
				processStartTaskFailure(e, "Application Error: Failed initializing task");
				
			    throw new ExecutionFailedException(
					 "Fatal error initializing STM task, Exception => " + e);
			}
		  }
		
		  // Marks a transaction as active in the factory; the normal path and each catch below
		  // call resetActiveTransaction() to undo it.
		  SubTransactionFactory.setActiveTransaction();
		   
	      try
	      {
	         // Default behavior to run only one interval of transactions if 
	         // TaskScheduling toggle is set to false. 
		     executeTransaction();
		
		     // Test for task scheduling toggle
		     if (STMProperties.getTaskScheduling())
		     {	
			     // Scheduled task for multiple intervals of interation.
			     executeFromInternalSchedule();		
		     }
		   }
		   catch (TaskExecuteException tee)
		   {
			  // A TaskExecuteException fails the whole task: the state goes to ERROR and the
			  // caller gets an ExecutionFailedException.
			  if(trcLogger.isLogging) trcLogger.text(
			  16L,
			  CLASS_NAME,
			  "execute",
			  "Fatal application error; aborting task");

			  SubTransactionFactory.resetActiveTransaction(trcLogger);
			  processExecuteTaskFailure(tee);
			        
			  throw new ExecutionFailedException("Fatal error executing STM task, Exception => "
									+ tee);
		   }
		   catch (ExecutionFailedException efe)
		   {
			  // A fatal error in the internal schedule fails the task in the same way
			  SubTransactionFactory.resetActiveTransaction(trcLogger);
			  processExecuteTaskFailure(efe);
			  throw efe;
		   }
		   catch (Exception e)
		   {
			  // Any other exception, such as a TransactionExecuteException from the single run, is
			  // only logged; the task goes on to finalization and can run again.
			  if(trcLogger.isLogging)
			  {
				 trcLogger.text(
				 512L,
				 CLASS_NAME,
				 "execute",
				 "Unable to execute task");            

				 trcLogger.exception(
			     512L,
				 CLASS_NAME,
				 "execute",
				 e);
			  }
			  
	   	      // Free the allocated subTransactions; when not memory-optimized, they are kept for
	   	      // the next execute(), which does not init again
	   	      if (transaction != null && STMProperties.getMemoryOptimized())
	   	      {
	   		     transaction.freeAllocatedTransactions();
	   	      }
			   SubTransactionFactory.logManagementInfo(trcLogger); 
			         
		   }
		
		  SubTransactionFactory.resetActiveTransaction(trcLogger);
		  
		  try
		  {		  	   
		     // Moves the task to its next resting state, or, if a stop arrived during the run,
		     // completes that stop and leaves it STOPPED.
		     finalizeTaskExecution();
		     SubTransactionFactory.logManagementInfo(trcLogger);  
		     
		     // If state set to STOPPED in finalizeTaskExecution then return
		     if ( taskState == STMTask.STOPPED )
		     {
				 SubTransactionFactory.logManagementInfo(trcLogger);  
		 	     // A stopped task skips the closing resource log and exit trace.
		 	     return;
		     }	
		  }
		  catch(Exception e)
		  {
		     // A failure while finalizing sets ERROR, but execute() still returns normally.
		     processExecuteTaskFailure(e);
		  }
		  
	      // Log resource status after transaction execution
		  ResourceMonitor.logStatus(
			   "STMTask:execute; Resource status after transaction execute",
			   trcLogger);
		
		  if (trcLogger.isLogging) trcLogger.exit(
				   256L,
				   CLASS_NAME,
				   "execute");		
		
	   }
	   catch(OutOfMemoryError e)
	   {
	   	   // An OutOfMemoryError anywhere in the run sets ERROR and is not rethrown, so execute()
	   	   // returns normally.
	   	   processOutOfMemoryError(e);
	   }
			
   }
	
   /**
    * Set task to be stopped
    */	
   public void stop(int reason)
   {
	  try
	  {	  
        if (trcLogger.isLogging)
        {
           trcLogger.entry(
             128L,
             CLASS_NAME,
             "stop");
        
    	   trcLogger.text(
                65536L,
                CLASS_NAME,
                "stop",
                "*************** STOP TASK PENDING *******************");
        }
    		
	    try
	    {
	       // Each entry in the transaction's authorization list is removed with the calling thread
	       // as its context.
	       Thread context = Thread.currentThread();
           // Before start() there is no transaction, so the list is treated as absent and nothing
           // is cleared.
           Vector authList = (transaction != null) ? transaction.getAuthInfoList() : null;    		
           if (authList != null)
           {
        	   for(int i = 0; i < authList.size(); i++)
        	   {
                   if (trcLogger.isLogging) trcLogger.text(
                       1024L,
                       CLASS_NAME,
                       "stop",
                       "Clearing authorization info for context " + context.toString());
                       AuthorizationInfo.removeAuthorization(
                    		(AuthorizationInfo) authList.elementAt(i), context);
        	   }
           }
           else
           {
        	   if (trcLogger.isLogging()) trcLogger.text(
                   1024L,
                   CLASS_NAME,
                   "stop",
                   "No authorization information to be clear");
           }
		
   		   // Saved before stopTask() so that a stop deferred to STOP_PENDING is later finished by
   		   // finalizeTaskExecution() with the same reason.
   		   stopReason = reason;
           // Unregisters the task from the factory, undoing the constructor's setActiveTask().
           SubTransactionFactory.resetActiveTask(trcLogger);
           // Either stops the task now (state becomes STOPPED), defers the stop by setting
           // STOP_PENDING while init or a run is under way, or, from CREATED, only reports an
           // abort and leaves the state CREATED.
           stopTask(reason);
	     }
	     catch (Exception e)
	     {
		    // Sets ERROR, so the free-and-terminate step below is skipped.
		    processStopTaskFailure(e);		
	     }
	     
	     // Terminate is called only if the task was stopped
	     if(taskState == STMTask.STOPPED)
	     {
	        // A task stopped immediately releases its subtransactions and terminates here; a
	        // deferred stop terminates in finalizeTaskExecution() instead.
	        if (transaction != null)
	        {
	   	     transaction.freeAllocatedTransactions();
	        }
	        SubTransactionFactory.logManagementInfo(trcLogger);	   
	        		
	        // Terminate transaction
	        transaction.terminate(taskID);
	     }
	     else
	     {
		    // Only the non-terminating path writes the exit trace.
		    if (trcLogger.isLogging) trcLogger.exit(
                  128L,
		          CLASS_NAME,
			      "stop");
	     }
      }
      catch(OutOfMemoryError e)
      {
   	     processOutOfMemoryError(e);
      }		     
   }
	
   /**
	 * @return String identifier of the task
	 */
   public String getTaskID()
   {
	   return taskID;
   }
	
   /**
	 * Mark a task pending, which can be stopped
	 */	
   public void markTaskPending() 
   {
	  if(trcLogger.isLogging) trcLogger.text(
		         16L,
			     CLASS_NAME, 
		         "STMTask",
		         "Marking state of task as \"execution pending\"");
		
      // stopTask() turns this state into STOP_PENDING; in memory-optimized mode execute()
      // overwrites it with INITIALIZING before running.
      taskState = STMTask.EXECUTION_PENDING;		
   }
	
   /**
	 * Test for task pending to be stopped
	 * 
	 * @return boolean indicating state has beed changed to STOP_PENDING. 
	 */
   public boolean isStopPending()
   {
	   // Read by the internal schedule before each iteration, so a stop during a run ends the loop
	   // after that run and its sleep.
	   if (taskState == STMTask.STOP_PENDING) 
		   return true;
	   else 
		   return false;
   }
	
   /**
	 * Task is running in scheduled internal mode and will run multiple intervals of transactions.
	 * 
	 * @exception ExecutionFailedException
	 */		
   private void executeFromInternalSchedule() throws ExecutionFailedException
   {   
   		// For example, 3 iterations and an interval of 1000 give up to three more runs after the
   		// one execute() already did, each followed by a 1000 ms sleep; zero or negative iterations
   		// run nothing.
   		int taskIterations = STMProperties.getTaskIterations();
   		int taskInterval = STMProperties.getTaskInterval();
   		    		    	
   		// A TransactionExecuteException is logged and the loop goes on to the next iteration. Only
   		// a TaskExecuteException or a pending stop ends the schedule.
   		for (int iterations = 0; iterations < taskIterations && !isStopPending(); iterations++)
   		{
   			try
   			{
               // Called directly rather than through executeTransaction(), so the state stays
               // EXECUTING across iterations and a stop in that state sets STOP_PENDING.
               transaction.execute();
			}
   			catch (TaskExecuteException tee)
			{
	  		      if(trcLogger.isLogging) trcLogger.text(
			         16L,
				     CLASS_NAME, 
			         "executeFromInternalSchedule",
			         "Fatal application error; aborting task");
		                
				  // Converted so that execute() fails the task through its
				  // ExecutionFailedException catch.
				  throw new ExecutionFailedException("Fatal error in STM task, Exception => "
						 + tee);
   		    }
   			catch (TransactionExecuteException e)
   			{
   			   if(trcLogger.isLogging) 
   			   { 
    		      trcLogger.text(
	                 512L,
				     CLASS_NAME, 
				     "executeFromInternalSchedule",
			         "Unable to execute transaction");            
                    
			      trcLogger.exception(
				   512L,
				   CLASS_NAME, 
			       "executeFromInternalSchedule",
		           e
		           );
			   }			   
            }  
   			// The sleep follows every run, including the last, and an interrupt only cuts one
   			// sleep short; the loop goes on.
   			try{
 				// Sleep for an interval
 				Thread.sleep(taskInterval);
   			}
 			catch (InterruptedException ie)
 			{
 				if(trcLogger.isLogging) 
 				{ 	
 				   trcLogger.text(
 	                 16L,
 				     CLASS_NAME, 
 				     "executeFromInternalSchedule",
 			         "Unable to schedule task interval");            
                              
   				  trcLogger.exception(
   					16L,
					CLASS_NAME, 
					"executeFromInternalSchedule",
   				    ie
   				    );
 				}
 			}
   		}
   }
		
   /**
	* Execute transaction
 	* 
 	* @exception TransactionExecuteException
	* @exception TaskExecuteException
 	*/
   private void executeTransaction() throws TransactionExecuteException, TaskExecuteException
   {
    	
	  // NOT_EXECUTING is the only state that runs the transaction: STOP_PENDING skips it quietly
	  // so the caller can finish the stop, while STOPPED and every other state throw
	  // TaskExecuteException.
	  if (taskState == STMTask.NOT_EXECUTING)
	  {
	      taskState = STMTask.EXECUTING;
	  	  transaction.execute();
	  }
	  else if ( taskState == STMTask.STOP_PENDING )
	  {
		  if(trcLogger.isLogging) 
		  { 	
			 trcLogger.text(
	            512L,
				CLASS_NAME, 
				"executeTransaction",
				"STMTask called to stop after task called to execute but before task executed. Task is complete; terminate transaction.");       
		  }
	  }
	  else if ( taskState == STMTask.STOPPED )
	  {
		  if(trcLogger.isLogging) 
		  { 	
			 trcLogger.text(
	            512L,
				CLASS_NAME, 
				"executeTransaction",
				"STMTask commanded to execute after being stopped");       
		  }
		  throw new TaskExecuteException("STMTask commanded to execute after being stopped");
	  }
      else
      {
         if(trcLogger.isLogging) 
         { 	
	         trcLogger.text(
	            512L,
				CLASS_NAME, 
				"executeTransaction",
				"STMTask execution failed to initialize");       
         }
		 throw new TaskExecuteException("STMTask execution failed to initialize");
      }
    }
		
   /**
	* Complete required finalization of task and transaction after transaction.execute() executed.
	*/		
   private void finalizeTaskExecution()	
   {	
   	  if (STMProperties.getMemoryOptimized())
   	  {
   		  	// Pairs with the init() done at the start of each memory-optimized execute().
   		  	transaction.completeExecution();
   	  }	
   	  
   	  // A stop that arrived during init or the run is finished here: STOP_PENDING falls to the
   	  // default case of stopTask(), which waits for events to drain, reports by reason and sets
   	  // STOPPED.
   	  if(taskState == STMTask.STOP_PENDING)
      {
	     stopTask(stopReason);
         // Terminated here rather than in stop(), because stop() saw STOP_PENDING, not STOPPED.
         transaction.terminate(taskID);
      }
   	  else if (STMProperties.getMemoryOptimized())
	  {
    	 // Back to STARTED, the state start() leaves in this mode; the next execute() initializes
    	 // again before running.
    	 taskState = STMTask.STARTED;
	  }
	  else
	  {
        // Init was done once in start(), so the task is ready to run again.
        taskState = STMTask.NOT_EXECUTING;
	  }	  
   }	
	
   /**
    * Cleanly stop the task
    */
   private synchronized void stopTask(int reason)
   {
	  if (trcLogger.isLogging) trcLogger.entry(
                 128L,
                 CLASS_NAME, 
                 "stopTask");
		
	  // This first switch decides whether the stop happens now or is deferred; only the cases that
	  // break reach the second switch, which reports the reason and sets STOPPED.
	  switch (taskState)
	  {		
	    case STMTask.CREATED:
          if (trcLogger.isLogging) trcLogger.text(
		         65536L,
		         CLASS_NAME, 
		         "stopTask",
		         "Task is called to stop before it is started");    
          // Returns without setting STOPPED, so stop() neither frees nor terminates.
          stopTaskOnCreate();
          return;		
	    case STMTask.STARTED:
	      if (trcLogger.isLogging) 
	      {
	         trcLogger.text(
                65536L,
		        CLASS_NAME, 
                "stopTask",
                "Task is called to stop in \"started\" state");
		        
	         trcLogger.text(
                65536L,
		        CLASS_NAME, 
	            "stopTask",
	            "****************** STOPPING TASK *******************");
	      }
		  // STARTED has no run in progress, so it goes straight to the reason handling.
		  break;
		  
	    case STMTask.INITIALIZING:
	       if (trcLogger.isLogging) trcLogger.text(
		      65536L,
		      CLASS_NAME,
		      "stopTask",
		      "Task is ititializing; waiting until initialization is complete before setting task state to \"stop pending\"");    

		   // Polls every 100 ms for at most 600 times, about 60 seconds; whether init finishes or
		   // the limit runs out, the state then becomes STOP_PENDING and execute() completes the
		   // stop.
		   for(int i = 0; i < 600; i++)	 
		   {
			  try
			  {
			 	 //Sleep for 100 milliseconds
				 Thread.sleep(100);
			  }
			  catch (InterruptedException ie)
			  {
	            if (trcLogger.isLogging)
	            { 	
			       trcLogger.text(
	                   512L,
				       CLASS_NAME, 
				       "stopTask",
			           "Error occurred in scheduling exceution");            
                              
				   trcLogger.exception(
			           512L, 
		               CLASS_NAME,
	                   "stopTask",
		               ie
		               );
		        } 
			  }
			    if (taskState == STMTask.INITIALIZING)
			    {
			        continue;
			    }
			    else
			    {
			    	// For example, leaving INITIALIZING on the third poll (i = 2) logs 300
			    	// milliseconds.
			    	if(trcLogger.isLogging) trcLogger.text(
	                		65536L,
	                		CLASS_NAME, 
	                		"stopTask",
	                		"Waited " 
	                        + (100 * (i + 1)) 
	                        + " milliseconds for initialization is complete");           
                   break;
			    }	    	    
		    }
            
		    taskState = STMTask.STOP_PENDING;
		    return;
			
	    case STMTask.EXECUTING:
		   if (trcLogger.isLogging) trcLogger.text(
		      65536L,
		      CLASS_NAME,
		      "stopTask",
		      "Task is executing; set task state to \"stop pending\"");    
		
		   // The running execute() sees STOP_PENDING in finalizeTaskExecution(), or the schedule
		   // loop sees it, and completes the stop with the reason saved in stop().
		   taskState = STMTask.STOP_PENDING;
		   return;
			
	    case STMTask.EXECUTION_PENDING:
	       if (trcLogger.isLogging) trcLogger.text(
		       65536L,
		       CLASS_NAME, 
		       "stopTask",
		       "Task is called to stop in \"execution pending\" state");    

            // Deferred in the same way as EXECUTING.
            taskState = STMTask.STOP_PENDING;
            return;
	
	    // Covers NOT_EXECUTING and STOP_PENDING, the latter when called from
	    // finalizeTaskExecution(), as well as ERROR and STOPPED.
	    default: 
	       if (trcLogger.isLogging)
	       {
	          trcLogger.text(
	             65536L,
	             CLASS_NAME, 
		         "stopTask",
		         "Task is called to stop in a \"not executing\" or \"stop pending\" state");    
	
	          trcLogger.text(
	             65536L,
	             CLASS_NAME, 
	             "stopTask",
	             "****************** STOPPING TASK *******************");
	       }

	       if (trcLogger.isLogging) trcLogger.text(
	          65536L,
              CLASS_NAME, 
	          "stopTask",
	          "Checking event queue for events waiting for upload");
		    
           int timeSleeping = 0;
	       // Both values are used in milliseconds, as passed to Thread.sleep; for example a
	       // maximum of 30000 and an interval of 5000 allow at most 6 checks and 6 sleeps before
	       // giving up.
	       int MAX_TIME_TO_CLEAR_EVENTS = STMProperties.getMaxTimeToClearEvents();
 	       int INTERVAL_TO_CLEAR_EVENTS = STMProperties.getPollingIntervalToClearEvents();
	    
	       // Wait until the event queue is empty and no event is in progress, or the time is up
	       while (true)
	       {
	          if (transaction.getEventForwarder().getEventQueue().isEmpty() && 
	              !transaction.getEventForwarder().getEventHandler().isEventInProgress())
	          {
	             if(trcLogger.isLogging) trcLogger.text(
	                512L,
	                CLASS_NAME,
	                "stopTask",
	                "Event Queue is empty and there are no events in progress");
	             
	             break;
	          }
	          
	          try
	          {
		         // Integer division, so an interval of 1500 is logged as 1 second.
		         if(trcLogger.isLogging) trcLogger.text(
			        1024L,
		            CLASS_NAME,
		            "stopTask",
		            "Waiting " + (INTERVAL_TO_CLEAR_EVENTS / 1000) 
		            + " seconds before checking for empty event queue");
		
		         Thread.sleep(INTERVAL_TO_CLEAR_EVENTS);
	          }
	          catch (InterruptedException ie)
	          {
	   	         // Do nothing
	          }
			      
	          // Counts the planned interval, not the real time slept; with an interval of 0 and a
	          // positive maximum the limit is never reached and only an empty queue ends the loop.
	          timeSleeping += INTERVAL_TO_CLEAR_EVENTS;
		    
	          if (timeSleeping >= MAX_TIME_TO_CLEAR_EVENTS)
	          {
	             if(trcLogger.isLogging) trcLogger.text(
		            512L, 
			        CLASS_NAME,
	                "stopTask",
	                "Failed emptying event queue");
		      
	             // Gives up without raising an error; the stop goes on with events still queued.
	             break;
	          }
	       }
		
	       if (trcLogger.isLogging) 
	       {
	          trcLogger.text(
                 1024L, 
	             CLASS_NAME,
                 "stopTask",
                 "Event queue is empty...");
	       }
	       break;
	}
		
	// Only codes 1 to 3 upload an event; any other reason still writes the report and sets
	// STOPPED.
	switch (reason)
	{
	   case 1: // END_OF_LIFE
	      if (trcLogger.isLogging) trcLogger.text(
	            65536L,
                CLASS_NAME,
				"stopTask",
			    "Task stopping for reason: END_OF_LIFE"); 
			
	  	  EventForwarder.uploadTaskEvent(
		          20, 
		          getEndPointID(),
                  getName(),
				  "Job Completed: Task state released",
                  trcLogger,
                  transaction.getEventForwarder().getEventFile());
                
	  	  break;		    	  		  			
      case 2: // SHUTDOWN
         if (trcLogger.isLogging) trcLogger.text(
               65536L,
               CLASS_NAME,
			   "stopTask",
        	   "Task stopping for reason: SHUTDOWN"); 
			
	    EventForwarder.uploadTaskEvent(
	        20, 
	        getEndPointID(),
            getName(),
            "Job Shutdown: Task state saved", 
            trcLogger,
            transaction.getEventForwarder().getEventFile());
                
	    // Of the three reasons, only this one saves the transaction state.
	    transaction.saveTransactionState();
                
        break;				
	 case 3: // ABORT
	    if (trcLogger.isLogging) trcLogger.text(
                65536L,
                CLASS_NAME,
				"stopTask",
			    "Task stopping for reason: ABORT");  
			
	  	// The abort event uses the value 30, where the other two reasons use 20.
	  	EventForwarder.uploadTaskEvent(
	  	    30, 
	        getEndPointID(),
            getName(),
            "Job Aborted: Task state released",            
            trcLogger,
            transaction.getEventForwarder().getEventFile());
	  	
                
  	    break;
	 default: //Do nothing		
	}
		
	// Write historical report to transactions record file
	transaction.getReport().logHistoricalReport(); 
		
	SubTransactionFactory.logManagementInfo(trcLogger); 
		
	// stop() checks for this state to free the subtransactions and terminate the transaction.
	taskState = STMTask.STOPPED;
		
	if (trcLogger.isLogging) trcLogger.exit(
               256L,
               CLASS_NAME, 
		       "stopTask");
	return;
   }
	
   /**
	 * Stop task that was not started
	 */	
   private void stopTaskOnCreate()
   {
	  try
	  {
		 if (trcLogger.isLogging) trcLogger.entry(
             128L,
             CLASS_NAME, 
			 "stopTaskOnCreate");

		 // There is no transaction yet, so the abort notice goes straight to an
		 // EventDispatcherProxy instead of through an event forwarder, and only when the event
		 // subsystem is enabled.
		 if (STMProperties.getEventSubsystemEnabled())
		 {    	
		    try
		    {
		       EventDispatcherProxy eventDispatcher = new EventDispatcherProxy();		    
		       // Sends the value 30, as an ABORT stop does, with the message prefixed by the job
		       // name.
		       eventDispatcher.notify(
		          "0x40000", 
			      30, 
			      getEndPointID(), 
		          PDDateTime.toValue(new Date()).toString(), 
		          "Job Name=\"" + getName() + "\" Job Aborted: Task state released");
                            
			 }
			 catch (IOException e)
			 {
			    if (trcLogger.isLogging)
			    { 
			       trcLogger.text(
			          16L, 
			          CLASS_NAME, 
				      "stopTaskOnCreate",
			          "Failed opening output stream for event reporting.");
				
				   trcLogger.exception(
				      16L, 
			          CLASS_NAME, 
				      "stopTaskOnCreate", 
				      e);
				}
				// On a failed notification the method returns before logging factory info and the
				// termination trace.
				return;
			 }
		  }
                       
		  SubTransactionFactory.logManagementInfo(trcLogger); 
		   
		  if (trcLogger.isLogging) trcLogger.text(
                 16L, 
                 CLASS_NAME,
				 "stopTaskOnCreate", 
				 "Task terminated");			    				
	   }
	   catch (Exception e)
	   {
		  if (trcLogger.isLogging)
		  { 
			 trcLogger.text(
		        16L, 
		        CLASS_NAME, 
                "stopTaskOnCreate",
		        "Task called to stop before it was started; aborting task");
				
				   trcLogger.exception(
				      16L, 
			          CLASS_NAME, 
				      "stopTaskOnCreate", 
				      e);
		  }
	   }
   }

   /**
    * Records a constructor failure: sets ERROR so that start() and execute() refuse the task, and
    * writes to standard output as well as to the trace.
    */
   private void processCreateTaskFailure(Exception e)
   {
	   try
	   {
	   	  taskState = STMTask.ERROR;
	   	
  	      if (trcLogger.isLogging)
	      {
		     trcLogger.text(
                  512L,
                  CLASS_NAME,
		          "processCreateTaskFailure",
		          "Failure experienced in creating task");
	
		     trcLogger.exception(
                 512L,
                 CLASS_NAME,
			     "processCreateTaskFailure",
			     e);
		  }

	      System.out.println(
	   	         "STIP ERROR: Failed creating task " + taskID);
	      
		  SubTransactionFactory.logManagementInfo(trcLogger);
	   }
	   catch (Exception inner)
	   {
	   	  // If logging itself fails, only the console message remains.
	   	  System.out.println("STIP ERROR: Failed creating task " + taskID);
	   }
   }
	
   /**
    * Handles init failures from start() or from a memory-optimized execute(): sets ERROR, reports
    * the given message as an event with the value 60 and frees whatever subtransactions were
    * allocated.
    */
   private void processStartTaskFailure(Exception e, String key)
   {
       try
       {            
            taskState = STMTask.ERROR;
	      	
	      	if (trcLogger.isLogging)
	      	{
	      		trcLogger.text(
                      512L,
                      CLASS_NAME,
		              "processStartTaskFailure",
		              e.getMessage());
		  
		  trcLogger.exception(
                  512L,
                  CLASS_NAME,
			      "processStartTaskFailure",
			      e);
	      }
		
	   	  // Without a transaction there is no forwarder, so the event goes through a new
	   	  // EventDispatcherProxy, and only when the event subsystem is enabled.
	   	  if (transaction == null)
	   	  {
			 if (STMProperties.getEventSubsystemEnabled())
			 {    	
			    try
				{
				   EventDispatcherProxy eventDispatcher = new EventDispatcherProxy();		    
		           eventDispatcher.notify(
		               "0x40000", 
			           60, 
			           getEndPointID(), 
		               PDDateTime.toValue(new Date()).toString(), 
					   key);
			    }
			    catch (IOException e1)
			    {
			       if (trcLogger.isLogging)
			       { 
			          trcLogger.text(
			             512L, 
			             CLASS_NAME, 
				         "processStartTaskFailure",
			             "Failed opening output stream for event reporting.");
				
			          trcLogger.exception(
		                 512L, 
			             CLASS_NAME, 
				         "processStartTaskFailure", 
			              e1);
			        }
					// Returns before the cleanup below; with no transaction there is nothing to
					// free.
					return;
			    }
			 }
		  }
		  else
		  {
		     EventForwarder.uploadTaskEvent(
			     60,
				 getEndPointID(),
                 getName(),
			     key,
                 trcLogger,
			     transaction.getEventForwarder().getEventFile());
		  }
	      }
	      catch (Exception e2)
	      {
	      	 System.out.println(
	   	     "STIP ERROR: Failed to initialize task " + taskID);
	      }
		
		  // Outside the try, so allocated subtransactions are released even when reporting throws.
		  if (transaction != null)
		  {
		  	  transaction.freeAllocatedTransactions();
		  } 
		  SubTransactionFactory.logManagementInfo(trcLogger); 
	    }
	
	    /**
	     * Sets ERROR, uploads a value 60 event through the transaction's forwarder and frees
	     * subtransactions; used for failures of a run, of finalization and of a stop handled
	     * inside execute().
	     */
	    private void processExecuteTaskFailure(Exception e)
	    {
	       try
	       {
		      taskState = STMTask.ERROR;
		
		      if (trcLogger.isLogging)
		      {
		          trcLogger.text(
				      512L,
                      CLASS_NAME,
		              "processExecuteTaskFailure",
		              "Unable to execute task");            
                              
				  trcLogger.exception(
                      512L,
                      CLASS_NAME,
			          "processExecuteTaskFailure",
		              e);
		       } 
		      	
	          EventForwarder.uploadTaskEvent(
	   	              60,
	   	              getEndPointID(),
                      getName(),
	                  "Application Error: Failed executing task",
                      trcLogger,
	                  transaction.getEventForwarder().getEventFile());
		      	
			      SubTransactionFactory.logManagementInfo(trcLogger); 
	       }
	       catch (Exception e2)
	       {
	      	   System.out.println(
	   	       "STIP ERROR: Failed to execute task " + taskID);
	       }
	       		
		   // Outside the try, so the subtransactions are freed even when the event upload throws.
		   if (transaction != null)
		   {
		   	   transaction.freeAllocatedTransactions();
		   } 
		   SubTransactionFactory.logManagementInfo(trcLogger); 
	    }	
	
	    /**
	     * Follows the same pattern as the execute failure handler, with the value 50 and a stop
	     * message; the ERROR state it sets keeps stop() from terminating the transaction.
	     */
	    private void processStopTaskFailure(Exception e)
	    {
	       try
	       {
	          taskState = STMTask.ERROR;
		
		      if (trcLogger.isLogging)
		      {
		          trcLogger.text(
		             512L,
                     CLASS_NAME,
		             "processStopTaskFailure",
		             "Unable to stop task");            
                              
				  trcLogger.exception(
                     512L,
                     CLASS_NAME,
			         "processStopTaskFailure",
		             e);
		      } 
		      	
	          EventForwarder.uploadTaskEvent(
	   	              50,
	   	              getEndPointID(),
                      getName(),
	                  "Application Error: Failed stopping task",
                      trcLogger,
	                  transaction.getEventForwarder().getEventFile());
		      	
				  SubTransactionFactory.logManagementInfo(trcLogger);
	       }
	       catch (Exception e2)
	       {
	      	   System.out.println(
	   	       "STIP ERROR: Failed to stop task " 
	   	       + taskID);
	       }
	      		
		   if (transaction != null)
		   {
		   	  transaction.freeAllocatedTransactions();
		   } 
		   SubTransactionFactory.logManagementInfo(trcLogger);
	   }	
	
	   /**
	    * Put the task into the error state, report the out of memory condition
	    * and free the allocated subTransactions.
	    */
	    private void processOutOfMemoryError(OutOfMemoryError e)
	    {
	       // Set first, so the state records the failure even if the reporting below throws.
	       taskState = STMTask.ERROR;
		      
	       System.out.println("STIP ERROR: FATAL OUT OF MEMORY ERROR!!!");
		      	
	       // As in the start failure handler, reporting goes directly to an EventDispatcherProxy
	       // when no transaction exists and through its forwarder otherwise.
	       if (transaction == null)
	       {
	  		  if (STMProperties.getEventSubsystemEnabled())
			  {    	
				 try
				 {
				    EventDispatcherProxy eventDispatcher = new EventDispatcherProxy();		    
		            eventDispatcher.notify(
		               "0x40000", 
			           60, 
			           getEndPointID(), 
		               PDDateTime.toValue(new Date()).toString(), 
				       "Application Error: Out of memory condition; task abort; user must restart endpoint!!!");
			      }
			      catch (Exception e1)
			      {
				     // Any exception from the notification, not only an IOException, ends the
				     // handler here after logging.
				     if (trcLogger.isLogging)
				     { 
				        trcLogger.text(
					       512L, 
					       CLASS_NAME, 
						   "processOutOfMemoryError",
					       "Failed opening output stream for event reporting.");
				
					    trcLogger.exception(
					       512L, 
					       CLASS_NAME, 
					       "processOutOfMemoryError", 
		                   e1);
					}
					return;
				 }
			  }
		   }
		   else
		   {
		      EventForwarder.uploadTaskEvent(
			      60,
			      getEndPointID(),
                  getName(),
				  "Application Error: Out of memory condition; task abort; user must restart endpoint!!!",
                  trcLogger,
    			  transaction.getEventForwarder().getEventFile());
		   }
		   
           if (transaction != null)
           {
   	          transaction.freeAllocatedTransactions();
           }
           SubTransactionFactory.logManagementInfo(trcLogger);
		  
 	}
	
}
