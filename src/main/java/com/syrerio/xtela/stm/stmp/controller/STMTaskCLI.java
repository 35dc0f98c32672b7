package com.syrerio.xtela.stm.stmp.controller;

import HTTPClient.AuthorizationInfo;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.transaction.ResourceAvailabilityException;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMTransactionCLI;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.transaction.TransactionExecuteException;
import com.syrerio.xtela.stm.stmp.transaction.TransactionInitException;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.util.Vector;

/**
 * Command line driven STM task. This task is configured at run time
 * via command line parameters.
 */
public class STMTaskCLI {
    
    // private constants
    private static final String CLASS_NAME = "STMTaskCLI";
    /**
     * Passed to stop(int); only SHUTDOWN triggers any work.
     */
    private static final int END_OF_LIFE = 1;
    private static final int SHUTDOWN = 2;
    private static final int ABORT = 3;
    private static final String USAGE =
        "Usage: STMTaskCLI (-fn <file> | -xfn <file>) [-fr] [-qos] [-shutdown] [-log] [-debug]"
        + " [-rf <repeat frequency>] [-rn <iterations>]";
    
    // trace logger
    private TraceLogger trcLogger;
    
    // task attributes
    private String filename = null;
    private String xmlFilename = null;
    private String jobName;
    private String taskID;
    private String taskParametersID;
    private String taskConstraintsID;
    private String endPointID;
    private STMTransactionCLI transaction;
    
    // run-time parameters
    private boolean followRedirects = STMProperties.getFollowRedirects();
    private boolean QOSMode = STMProperties.getQOSMode();
    private boolean xmlParsing = STMProperties.getXmlParsing();
    /**
     * Set only by -shutdown; it makes stop save the transaction state first.
     */
    private boolean shutdownMode = false;

    /**
     * STM Task CLI constructor.
     * 
     * @param jobName
     * @param taskID
     */
    public STMTaskCLI(String jobName, String taskID) {
        try {
            // conditionally allocate logger
            this.trcLogger = STMLogger.getLogger(taskID);
            
            // configure properties
            this.jobName = jobName;
            this.taskID = taskID;
            // Fixed IDs; they are not set from the command line.
            this.taskParametersID = "Parameters00";
            this.taskConstraintsID = "Constraints00";
            this.endPointID = "EndPoint00";
            
            // allocate the transaction
            this.transaction = new STMTransactionCLI(this);
            
            if (trcLogger.isLogging) {
                trcLogger.text(2048L, CLASS_NAME, "constructor",
                        "Object created");
            }
        }
        catch(OutOfMemoryError memErr) {
            // If the logger or transaction allocation fails here, the fields stay null and later
            // calls on this object will throw NullPointerException.
            processOutOfMemoryError(memErr);
        }
    }

    /**
     * Runs one transaction from the command line: start, execute and stop. Without a
     * transaction file the usage is printed and the program exits with status 1; a fatal
     * error in execution exits with status 2. A failed transaction is only recorded.
     * 
     * @param args - command line options
     */
    public static void main(String[] args) {
        STMTaskCLI task = new STMTaskCLI("STMTaskCLI", "STMTaskCLI");
        try {
            task.start(args);
            task.execute();
        }
        catch (TaskInitException initEx) {
            System.out.println("STM ERROR: " + initEx.getMessage());
            System.out.println(USAGE);
            System.exit(1);
        }
        catch (ExecutionFailedException execEx) {
            System.out.println("STM ERROR: " + execEx.getMessage());
            task.stop();
            System.exit(2);
        }
        task.stop();
    }

    /**
     * The start method allocates the transaction and processes the
     * command line arguments.  The start method also uploads an event
     * indicating that the task has been started.
     * 
     * @param args - list of command line arguments
     * @throws TaskInitException
     */
    public void start(String[] args) throws TaskInitException {
        try {
            if (trcLogger.isLogging)
                trcLogger.entry(128L, CLASS_NAME, "start");
            
            // define transaction properties from the command line
    		if (!processCommandLine(args, true)) {
    			throw new TaskInitException("Failed to initialize task.");
    		}
             
    		// configure run-time attributes
            transaction.setFollowRedirects(followRedirects);
            transaction.setQOSMode(QOSMode);
    		
            // conditionally allocate test transactions
            if (!STMProperties.getMemoryOptimized()) {
                try {
                    transaction.init();
                }
                catch(TransactionInitException tInitEx) {
                    // Abort task init and log exception
        			if (trcLogger.isLogging) {
                        trcLogger.text(512L, CLASS_NAME, "start",
                                tInitEx.getMessage());
                        trcLogger.exception(512L, CLASS_NAME, "start", tInitEx);
        			}
                    throw new TaskInitException("Failed to initialize task");
                }
                catch(ResourceAvailabilityException resEx) {
                    // Abort task init and log exception
                    if (trcLogger.isLogging) {
                        trcLogger.text(512L, CLASS_NAME, "start",
                                resEx.getMessage());
                        trcLogger.exception(512L, CLASS_NAME, "start", resEx);
                    }
                    throw new TaskInitException("Failed to initialize task");
                }
                
                // log configuration settings
                transaction.display();
            }
            
            // upload new task event
    		EventForwarder.uploadTaskEvent(20,
    		        getEndPointID(), 
    				getName(), "Job Started: New task", trcLogger,
    				transaction.getEventForwarder().getEventFile());
    		
    		// set status of each sub-transaction to active
    		SubTransactionFactory.setActiveTask();
    		
    		if (trcLogger.isLogging)
                trcLogger.exit(256L, CLASS_NAME, "start");
        }
        catch(OutOfMemoryError memErr) {
            processOutOfMemoryError(memErr);
        }
    }

    /**
     * The execute method allocates the transactions for this task and performs all
     * processing associated with the transactions.
     * 
     * @throws ExecutionFailedException
     */
    public void execute() throws ExecutionFailedException {
        try {
            if (trcLogger.isLogging)
                trcLogger.entry(128L, CLASS_NAME, "execute");
            
            // Matches the deferred init in start. The same flag guards completeExecution at the
            // end, so init and cleanup stay paired per run.
            if (STMProperties.getMemoryOptimized()) {
                try {
                    transaction.init();
                }
                catch(TransactionInitException tInitEx) {
                    if (trcLogger.isLogging) {
                        trcLogger.text(512L, CLASS_NAME, "execute",
                                tInitEx.getMessage());
                        trcLogger.exception(512L, CLASS_NAME, "execute", tInitEx);
                    }
                    throw new ExecutionFailedException("Failed to initialize task.");
                }
                catch(ResourceAvailabilityException resEx) {
                    if (trcLogger.isLogging) {
                        trcLogger.text(512L, CLASS_NAME, "execute",
                                resEx.getMessage());
                        trcLogger.exception(512L, CLASS_NAME, "execute", resEx);
                    }
                    throw new ExecutionFailedException("Failed to initialize task.");
                }
            }
            
            // Execute the transaction
    		SubTransactionFactory.setActiveTransaction(); 
    		try  {
    			transaction.execute();
    		}
    		catch (TaskExecuteException taskEx) {
    			if (trcLogger.isLogging) {
                    trcLogger.text(16L, CLASS_NAME,
                            "execute", "Application error; abort task");
    			}
    			
    			SubTransactionFactory.resetActiveTransaction(trcLogger);
    			if (STMProperties.getMemoryOptimized())
    			    transaction.completeExecution();
    			throw new ExecutionFailedException("Fatal application error, Exception => "+taskEx);
    		}
    		catch (TransactionExecuteException e){
    			if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME,
                            "execute", "Failed to execute transaction");
                    trcLogger.exception(512L, CLASS_NAME, "execute", e);
    			}
    		}

    		// get the total response time for the task
    		long totalResponseTime = transaction.getTotalRoundTripTime();
			if (trcLogger.isLogging) {
                trcLogger.text(65536L, CLASS_NAME,
                        "execute", "Total response time: "+totalResponseTime);
			}
    			
    		// reset status of each sub-transaction to inactive
    		SubTransactionFactory.resetActiveTransaction(trcLogger);
    		
    		if (STMProperties.getMemoryOptimized())
    		    transaction.completeExecution();
    			
            if (trcLogger.isLogging)
                trcLogger.exit(256L, CLASS_NAME, "execute");
        }
        catch(OutOfMemoryError memErr) {
            processOutOfMemoryError(memErr);
        }
    }

    /**
     * The stop method clears authorization information, writes the
     * historical report, uploads a task complete event, terminates the
     * transaction and conditionally deallocates the transaction. If the
     * task is in shutdown mode, the stop method first saves the state of
     * the transaction.
     */
    public void stop() {
		
        // get this thread
        Thread thisThread = Thread.currentThread();
        
        // look for authorization information that needs cleanup
        Vector authInfoList = transaction.getAuthInfoList();
        
        // if we have authorization information for each transaction, clear it 
        if (authInfoList != null) {
            for (int i = 0 ; i < authInfoList.size() ; i++) {
                if (trcLogger.isLogging) {
                    trcLogger.text(1024L, CLASS_NAME, "stop",
                            "Clearing authorization info for context "
                                    +thisThread.toString());
                }
                AuthorizationInfo.removeAuthorization(
                        (AuthorizationInfo)authInfoList.elementAt(i), thisThread);
            }
        }
        // no authorization info, issue a message 
        else if (trcLogger.isLogging()) {
            trcLogger.text(1024L, CLASS_NAME, "stop",
                "No authorization information to be clear");
        }
    	
        try {
            if (trcLogger.isLogging)
                trcLogger.entry(128L, CLASS_NAME, "stop");
            
            // save state of task for shutdown
            if (shutdownMode) {
                stop(SHUTDOWN);
            }
            
            // log the historical report
            transaction.getReport().logHistoricalReport();
            
    		// upload an event indicating that the task is complete
    		EventForwarder.uploadTaskEvent(20,
    		        getEndPointID(), 
					getName(), "Job Completed: Task state released", trcLogger,
					transaction.getEventForwarder().getEventFile());
            
    		// terminate the transaction
            transaction.terminate(taskID);
    		
    		// reset status of each sub-transaction to inactive
    		SubTransactionFactory.resetActiveTask(trcLogger);
    		
    		// conditionally free the transaction
    		if (!STMProperties.getMemoryOptimized())
                transaction.freeTransaction(0);
    		
            if (trcLogger.isLogging)
                trcLogger.exit(256L, CLASS_NAME, "stop");
        }
        catch(OutOfMemoryError memErr) {
            processOutOfMemoryError(memErr);
        }
    }

	/**
	 * This method parses the command line arguments and sets the run time
	 * parameters for this transaction.
	 * 
	 * @param args - Command line arguments
	 * @param quiet - suppresses printing the options to stdout
	 * @return parsing success of the command line arguments
	 */
	public boolean processCommandLine(String args[], boolean quiet) {
        if (trcLogger.isLogging) {
            trcLogger.entry(128L,
                    CLASS_NAME, "processCommandLine");
        }
        
        boolean success = true;
        StringBuffer optionsString = new StringBuffer();
        optionsString.append("\nCommand line options:");
        // Each option that takes a value advances i past it, so the value is never rescanned as an
        // option. Unknown options are only traced, and a later -fn or -xfn overwrites an earlier
        // one.
        for (int i = 0; i < args.length; i++) {
            // Get the name of the file holding the transaction.
            if (args[i].equals("-fn")) {
                if (++i < args.length) {
                    filename = args[i];
                    optionsString.append("\n\"fn\" option specified; filename => "+filename);
                    
                    if (trcLogger.isLogging)
                        trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                                "Parameter: Filename specifying transaction set at => "+filename);
                } else {
                    // A trailing -fn with no filename fails the parse and stops scanning, so any
                    // options after it are ignored.
                    success = false;
                    break;
                }
            }
            // Get the name of the file holding the XML transaction.
            else if (args[i].equals("-xfn")) {
                if (++i < args.length) {
                    xmlFilename = args[i];
                    optionsString.append("\n\"xfn\" option specified; XML filename => "+xmlFilename);
                    if (trcLogger.isLogging) {
                        trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                                "Parameter: XML transaction file specified; XML parsing enabled");
                    }
                    // Any -xfn forces XML parsing on, even when STMProperties disabled it, so
                    // getParameters then returns the XML filename.
                    xmlParsing = true;
                } else {
                    success = false;
                    break;
                }
            }
            // Parse the repeat frequency; the value is only reported.
            else if (args[i].equals("-rf")) {
                if (++i < args.length) {
                    // Stays 0 when the value is not a number, so the error trace reports 0 rather
                    // than the bad text; the parse still succeeds.
                    long repeat = 0;
                    try {
                        repeat = new Long(args[i]).longValue();
                        optionsString.append("\n\"rf\" option specified; repeat frequency => "+repeat);
                        if (trcLogger.isLogging) {
                            trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                                    "Parameter: Repeat frequency set at => "+repeat);
                        }
                    } catch (NumberFormatException e) {
                        if (trcLogger.isLogging) {
                            trcLogger.text(512L, CLASS_NAME, "processCommandLine",
                                    "Error processing option specifying repeat frequency; \nParameter: Repeat frequency set at => "+repeat);
                            trcLogger.exception(512L, CLASS_NAME, "processCommandLine", e);
                        }
                    }
                } else {
                    // A trailing -rf ends the scan but leaves success unchanged; the result then
                    // depends only on whether a filename was already set.
                    break;
                }
            }
            // Parse the number of iterations; the value is only reported.
            else if (args[i].equals("-rn")) {
                // Unlike -fn, -xfn and -rf, a trailing -rn neither fails nor breaks; the loop just
                // ends because i now equals args.length.
                if (++i < args.length) {
                    int number = 0;
                    try {
                        number = new Integer(args[i]).intValue();
                        optionsString.append("\n\"rn\" option specified; number of iterations => "+number);
                        if (trcLogger.isLogging) {
                            trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                                    "Parameter: Repeat number set at => "+number);
                        }
                    } catch (NumberFormatException e) {
                        if (trcLogger.isLogging) {
                            trcLogger.text(512L, CLASS_NAME, "processCommandLine",
                                    "Error processing option specifying repeat number; \nParameter: Repeat number set at => "+number);
                            trcLogger.exception(512L, CLASS_NAME, "processCommandLine", e);
                        }
                    }
                }
            }
            // Enable the need to follow any redirects when performing an operation
            else if (args[i].equals("-fr")) {
                // Flags can only switch these on; a false default from STMProperties cannot be
                // turned back off from the command line.
                followRedirects = true;
                optionsString.append("\n\"fr\" option specified; follow redirects => "+followRedirects);
                if (trcLogger.isLogging) {
                    trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                            "Parameter: Follow redirect option enabled");
                }
            }
            // Enable the QOS mode
            else if (args[i].equals("-qos")) {
                QOSMode = true;
                optionsString.append("\n\"qos\" option specified; QOS mode => "+QOSMode);
                if (trcLogger.isLogging) {
                    trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                            "Parameter: QOS option enabled");
                }
            }
            // Enable shutdown mode
            else if (args[i].equals("-shutdown")) {
                shutdownMode = true;
                optionsString.append("\n\"shutdown\" option specified; shutdown mode => "+shutdownMode);
                if (trcLogger.isLogging) {
                    trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                            "Parameter: Shutdown option enabled");
                }
            }
            // Enable Logging
            else if (args[i].equals("-log")) {
                optionsString.append("\n\"log\" option specified; logging => enabled");
                try {
                    STMLogger.enableLogging(taskID);
                    if (trcLogger.isLogging) {
                        trcLogger.text(65536L, CLASS_NAME,
                                "processCommandLine", "Parameter: Log option enabled");
                    }
                }
                catch(Exception e) {
                    if (trcLogger.isLogging) {
                        trcLogger.text(512L, CLASS_NAME,
                                "processCommandLine", "Logging service failed to startup");
                        trcLogger.exception(512L, CLASS_NAME, "processCommandLine", e);
                    }
                }
            }
            // Enable Logging
            else if (args[i].equals("-debug")) {
                optionsString.append("\n\"debug\" option specified; logging => enabled");
                try {
                    STMLogger.enableLogging(taskID);
                    if (trcLogger.isLogging) {
                        trcLogger.text(65536L, CLASS_NAME,
                        "processCommandLine", "Parameter: Debug option enabled");
                    }
                }
                catch(Exception e) {
                    if (trcLogger.isLogging) {
                        trcLogger.text(512L, CLASS_NAME,
                        "processCommandLine", "Logging service failed to startup");
                        trcLogger.exception(512L, CLASS_NAME, "processCommandLine", e);
                    }
                }
            }
            // Trace any unrecognized option
            else {
                if (trcLogger.isLogging) {
                    trcLogger.text(16L, CLASS_NAME, "processCommandLine",
                            "Unrecognized command line option => "+args[i]);
                }
            }
        }
        
        // print the options unless in quiet mode
        if (!quiet) {
            optionsString.append("\n");
            System.out.println(optionsString.toString());
        }
        
        // STM cannot operate without a transaction set
        if ((filename == null) && (xmlFilename == null)) {
            if (trcLogger.isLogging) {
                trcLogger.text(65536L, CLASS_NAME, "processCommandLine",
                        "File name not specified!");
            }
            success = false;
        }
        
        if (trcLogger.isLogging) {
            trcLogger.exit(256L,
                    CLASS_NAME, "processCommandLine");
        }
        return success;
	}

    /**
     * @return String name of the job executing this task
     */
    public String getName() {
        return jobName;
    }
    
    /**
     * @return String identifier of the task
     */
    public String getTaskID() {
        return taskID;
    }
    
    /**
     * @return ID of these parameters
     */
    public String getTaskParametersID() {
        return taskParametersID;
    }
    
    /**
     * @return String ID of these constraints
     */
    public String getTaskConstraintsID() {
        return taskConstraintsID;
    }
    
    /**
     * @return String identifier of the endpoint
     */
    public String getEndPointID() {
        return endPointID;
    }

    /**
     * @return String value of the XML or plain text filename
     */
    public String getParameters() {
    	
    	// Only xmlParsing decides, so with XML parsing enabled from STMProperties and no -xfn this
    	// returns null even when -fn was given.
    	if (xmlParsing)
    		return xmlFilename;
    	else
    		return filename;
    }
    
    /**
     * @return boolean indicating if xmlParsing is enabled
     */
    public boolean getXmlParsing() {
    	return xmlParsing;
    }
    
    /**
     * @return String filename used to read in the transaction set
     */
    public String getTransactionFilename() {
    	return filename;
    }
    
    /**
     * @return String xml filename used to read in the transaction set
     */
    public String getXmlFilename() {
    	return xmlFilename;
    }
    
    /**
     * Function to stop execution.  For SHUTDOWN the state of the
     * transaction is saved.
     * 
     * @param type - reason for task to be stopped END_OF_LIFE or SHUTDOWN
     */
    private void stop(int type) {
    	// Only SHUTDOWN has an action; END_OF_LIFE and ABORT fall to default and do nothing.
    	switch(type) {
		case SHUTDOWN:
			transaction.saveTransactionState();
			EventForwarder.uploadTaskEvent(20,
			        getEndPointID(), 
                    getName(), "Job Shutdown: Task state saved", trcLogger,
			        transaction.getEventForwarder().getEventFile());
			break;
    	default:
    		break;
    	}
    }
    
    /**
     * Method to handle fatal OutOfMemory errors.  The error message 
     * is written out to stdout followed by the stack trace.
     * 
     * @param memErr - fatal OutOfMemory error
     */
    private void processOutOfMemoryError(Throwable memErr) {
        // Prints to stdout and does not rethrow, so a method that catches OutOfMemoryError returns
        // normally with its work partly done.
        System.out.println("FATAL OUT OF MEMORY ERROR!!!");
        memErr.printStackTrace();
    }
}
