package com.syrerio.xtela.stm.stmp.transaction;

import HTTPClient.AuthorizationInfo;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.util.Monitor;
import com.syrerio.xtela.availability.util.MonitorException;
import com.syrerio.xtela.availability.util.ThreadTimeoutException;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.stm.stmp.controller.STMTask;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.dynamic.DynamicModule;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.handler.RecordForwarder;
import com.syrerio.xtela.stm.stmp.handler.Report;
import com.syrerio.xtela.stm.stmp.handler.STMMonitor;
import com.syrerio.xtela.stm.stmp.handler.STMRecord;
import com.syrerio.xtela.stm.stmp.handler.Scheduler;
import com.syrerio.xtela.stm.stmp.parser.GenericXMLCommandHandler;
import com.syrerio.xtela.stm.stmp.parser.RequestXMLCommands;
import com.syrerio.xtela.stm.stmp.parser.ResponseParser;
import com.syrerio.xtela.stm.stmp.util.ResourceMonitor;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.DocumentHandler;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * The <code>STMAbstractTransaction</code> class represents the overall
 * transaction comprised of a vector of <code>STMSubTransaction</code> 
 * instances. Additionally, it represents the common base class for all 
 * transactions executed within the Synthetic Transaction Module.
 * Endpoint availability and the timing intervals for the completion of
 * an HTTP transaction are recorded via the <code>RecordForwarder</code> and 
 * <code>EventForwarder</code> classes.
 */

public abstract class STMAbstractTransaction {

    private static final String CLASS_NAME = "STMAbstractTransaction";
    private static final String  parserClass = "org.apache.xerces.parsers.SAXParser";
    private static final int WAIT_ON_DEFERRED_TASK = 10;
    private static final int TRANSACTION_INDEX = -1;
    private static boolean displayControl = true;
    
    public static final int PROXY_TIMEOUT = 3 * 1000;

    protected TraceLogger trcLogger;
    protected Vector  transaction;
    protected Vector monitors;
    protected int transactionSize;
    protected RecordForwarder recordForwarder;
    protected EventForwarder eventForwarder;
    protected DynamicModule dynamicModule;
    protected ResponseParser responseParser;
    protected Report availAndPerfReport;
    protected String jobName, taskID, taskParametersID, taskConstraintsID, endPointID;
    protected static Vector authInfoList = null;
    protected static long timeout = STMProperties.getHttpResponseTimeout();
    protected static boolean shortTimeout = false;

    private boolean followRedirects = true;
    private boolean QOSMode = true;
    private String  sequenceNumber = "0";
    private long totalRoundTripTime, totalServiceTime;
    private boolean runToEndOfTransaction = STMProperties.getRunToEndOfTransaction();
    
    /**
    * Takes the identifiers of the task and creates the common facilities, which the
    * task may use before the transaction is initialized.
    */

    protected STMAbstractTransaction(String jobName, String taskID, String taskParametersID,
                                     String taskConstraintsID, String endPointID) {
        this.jobName = jobName;
        this.taskID = taskID;
        this.taskParametersID = taskParametersID;
        this.taskConstraintsID = taskConstraintsID;
        this.endPointID = endPointID;
        trcLogger = STMLogger.getLogger(taskID);
        transaction = new Vector();
        eventForwarder = new EventForwarder(this);
        recordForwarder = new RecordForwarder(this);
        availAndPerfReport = new Report(this);
        dynamicModule = new DynamicModule(this);
        responseParser = new ResponseParser(trcLogger);
    }

    /**
    * The method initializes each sub-transaction appropriately
    * by way of request/response pairing, cookie assignments, etc.
    * @exception ResourceAvailabilityException   raised if initialization of common
    * facilities has failed.
    * @exception TransactionInitException raised if the transaction elements for
    * request/response pairings could not be set up.
    */

    public abstract void init() throws ResourceAvailabilityException, TransactionInitException;
    
    /**
     * Executes the transaction as represented by a vector of <code>STMSubTransaction's</code>.
     * Subsequent interpretation of the response for each subtransaction leads to the writing
     * of appropriate records (via RecordForwarder) and the formatting of applicable
     * events (via EventForwarder).
     * @exception TransactionExecuteException    Thrown when a subtransaction fails and
     *          the transaction is aborted.
     * @exception TaskExecuteException    Thrown on a fatal error in an http request.
     */	

    public void execute() throws TransactionExecuteException, TaskExecuteException
    {
        STMSubTransaction subTransaction; // running instance

        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "execute");

        ResourceMonitor.logStatus("STMAbstractTransaction:execute; Execution of transaction initiated", trcLogger);
        availAndPerfReport.init();
        // The last element of the vector is never executed as a request; it holds the overall
        // transaction, which takes the summed times and produces the overall record. With four
        // elements, indices 0 to 2 run and index 3 is the overall entry. An empty vector makes
        // this index -1, and the later elementAt call then throws.
        int executionIndex = (transaction.size() - 1);
        totalRoundTripTime = 0;
        totalServiceTime = 0;
        createSequenceNumber();
		int transIndex = 0;
		// transIndex is declared outside the loop because the cleanup after the loop needs its
		// final value, which equals executionIndex.
		for (;transIndex < executionIndex; transIndex++) {
		    subTransaction = (STMSubTransaction) transaction.elementAt(transIndex);
			try {					
				ResourceMonitor.logStatus("STMAbstractTransaction:execute; About to execute subtransaction #" 
											+ transIndex, trcLogger);
				SubTransactionFactory.setActiveSubtransaction();
				subTransaction.execute();
				if (trcLogger.isLogging)
					trcLogger.text(1024L, CLASS_NAME, "execute", 
			                    "Subtransaction completed successfully; Request => \n" + subTransaction.getRequest().toString());

				// Round trip times are summed across every completed subtransaction.
				// Subtransactions that throw are not counted, even when the loop goes on to the
				// end.
				totalRoundTripTime += (subTransaction.getResponse()).getRoundTripTime();

				if (QOSMode) {
				    long serviceTime = (subTransaction.getResponse()).getServiceTime();
				    // A service time of zero or less is left out of the total, so one
				    // subtransaction without a measured service time does not lower the sum.
				    if (serviceTime > 0) {
				        totalServiceTime += serviceTime;
				    }
				}
				// Cleanup for index i releases the element at i - 1, never the one just run. The
				// response at i therefore stays available to the next subtransaction through
				// getPreviousResponse.
				cleanupSubTransaction(transIndex);
			} 			
			catch (TaskExecuteException e) {
			    if (trcLogger.isLogging)
					trcLogger.text(16L, CLASS_NAME, "execute", "Caught TaskExecuteException; re-throwing");
			    // A fatal HTTP error ends the transaction at once. No overall or aborted record is
			    // written for it, unlike the non-fatal failure path below.
			    cleanupSubTransactionOnException(transIndex);
				throw new TaskExecuteException("Fatal error in http request, Exception => " + e);				    
			}			
			catch (Exception e) {
				if (trcLogger.isLogging) {
				    trcLogger.text(16L, CLASS_NAME, "execute", "Failed to execute subtransaction.");
					trcLogger.exception(16L, CLASS_NAME, "execute", e);
				}
			    // When runToEndOfTransaction is false, the first failure writes an aborted record
			    // with the totals gathered so far and then stops. When it is true, the failure is
			    // only logged and the loop goes on.
			    if (!runToEndOfTransaction) {
					if (trcLogger.isLogging)
						trcLogger.text(512L, CLASS_NAME, "execute", 
            				                "Subtransaction failed... aborting transaction");				    
				    // The aborted record has to be written before the cleanup. With memory
				    // optimization on, the cleanup can release the elements from transIndex - 1 to
				    // the end, and that range includes the overall entry this record reads.
				    processAbortedTransaction(executionIndex, totalRoundTripTime, totalServiceTime);
				    cleanupSubTransactionOnException(transIndex);
				    throw new TransactionExecuteException("Failed to execute subtransaction.");
				}
				else {
				    cleanupSubTransaction(transIndex);
				}
			}
		}
		// This releases the last executed subtransaction, at executionIndex - 1. The loop only
		// ever released the one before the current index.
		cleanupSubTransaction(transIndex);
		if (trcLogger.isLogging)
			trcLogger.text(65536L, CLASS_NAME, "execute", 
				                "Subtransaction execution complete... process overall transaction");					
		ResourceMonitor.logStatus("STMAbstractTransaction:execute; About to execute overall subtransaction #" 
											+ executionIndex, trcLogger);
		processOverallTransaction(executionIndex, totalRoundTripTime, totalServiceTime);	
		ResourceMonitor.logStatus("STMAbstractTransaction:execute; Execution of transaction completed", trcLogger);
		// The overall entry at executionIndex is released only after processOverallTransaction has
		// finished reading its response.
		if (STMProperties.getMemoryOptimized()) {
			SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(executionIndex), trcLogger);
		}			
	    if (trcLogger.isLogging)
	        trcLogger.exit(256L, CLASS_NAME, "execute");
    }  
	
    
    /**
     * The monitors are deactivated first, so no further monitoring runs while the state is
     * written. The file is written as key = value lines, so resumeTransactionState can read
     * sequenceNumber back with Properties.load.
     */
    public void saveTransactionState() {

	    if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME, "saveTransactionState", "Saving state of transaction");
        	        
        java.util.Enumeration transactions = transaction.elements();
                
        while (transactions.hasMoreElements()) {
            ((STMSubTransaction)transactions.nextElement()).getMonitor().deactivate();
        }
        // The state file is named after the task ID. resumeTransactionState builds the same path,
        // so the two must be kept in step.
        String filename = STMProperties.getStateDirectory() + java.io.File.separator + taskID + ".ser";
            
        try (FileWriter stateFile = new FileWriter(filename)) {
            stateFile.write("#State file for task ID: " + taskID);
            stateFile.write("\nsequenceNumber = " + sequenceNumber);
            stateFile.write("\n\n" + availAndPerfReport.createHistoricalReport());
            stateFile.flush();
        }			
        catch (IOException e) {				
		    if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "saveTransactionState", "Unable to save transaction state");
				trcLogger.exception(512L, CLASS_NAME, "saveTransactionState", e);
        	}
        }        

    }
    
    public void resumeTransactionState() {

	    if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME, "resumeTransactionState", "Reclaiming state of transaction");

		String filename = STMProperties.getStateDirectory() + java.io.File.separator + taskID + ".ser";
		
		java.io.InputStream transStream = null;
		
		// A missing or unreadable state file is not treated as an error. The method returns, and
		// the sequence number is left unchanged.
		try {
			transStream = new java.io.BufferedInputStream(new java.io.FileInputStream(filename));
		}
		catch (Exception e) {
		    if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME, "resumeTransactionState", "Unable to process file");
		    return;
		}			
				
        java.util.Properties transProperties = new java.util.Properties();

        try {
 			transProperties.load(transStream);	
			// A file without a sequenceNumber entry resumes at "0".
			sequenceNumber = transProperties.getProperty("sequenceNumber", "0");
        }
        catch (Exception e) {
        	if (trcLogger.isLogging) {
	            trcLogger.text(512L, CLASS_NAME, "resumeTransactionState", "Unable to retrieve transaction state");
				trcLogger.exception(512L, CLASS_NAME, "resumeTransactionState", e);
			}
			EventForwarder.uploadTaskEvent(50,	// code for minor error event
									getEndPointID(),
									getName(),
			   						"Application Error: Failed to resume task; treating as new task",
			   						trcLogger, 
			   						getEventForwarder().getEventFile());
        }
        
		try {
		    transStream.close();
		}
		catch (Exception e) {
			if (trcLogger.isLogging) {
				trcLogger.text(16L, CLASS_NAME, "resumeTransactionState", "Unable to close stream");
				trcLogger.exception(16L, CLASS_NAME, "resumeTransactionState", e);
			}
		}
		
	    // The state file is deleted after it has been read, so one saved state is resumed only
	    // once. File.delete signals failure through its return value, which is ignored here; only
	    // a SecurityException is reported.
	    java.io.File file = new java.io.File(filename);	        
        try {
            file.delete();
        }
        catch (SecurityException e) {
            if (trcLogger.isLogging) {
		   	    trcLogger.text(512L, CLASS_NAME, "resumeTransactionState", "Unable to delete activation file");
		        trcLogger.exception(512L, CLASS_NAME, "resumeTransactionState", e);
           	}
			EventForwarder.uploadTaskEvent(50,	// code for minor error event
									getEndPointID(),
									getName(),
			   						"Application Error: Failed to delete file used to resume task",
			   						trcLogger, 
			   						getEventForwarder().getEventFile());           
        }      
    }    
    
	/**
	* The method is used for commencing the completion of a transaction.
    * It clears the sub-transactions, completes execution of the
    * <code>DynamicModule</code>, <code>EventForwarder</code> and <code>RecordForwarder</code>,
    * and requests finalization and garbage collection.
	*/

    public void completeExecution() {

        ResourceMonitor.logStatus("STMAbstractTransaction:completeExecution; About to complete transaction", trcLogger);
        transaction.removeAllElements();
    	dynamicModule.completeExecution();
	    eventForwarder.completeExecution();
    	recordForwarder.completeExecution();
    	Runtime.getRuntime().runFinalization();
    	Runtime.getRuntime().gc();
        ResourceMonitor.logStatus("STMAbstractTransaction:completeExecution; Transaction completed", trcLogger);

    }
    
    /**
    * The method is called upon termination of all transaction processing.  Namely,
    * it terminates the <code>EventForwarder, RecordForwarder</code> and
    * <code>DynamicModule</code>, and stops the <code>STMLogger</code> for the task.
    * @param taskID A <code>String</code> representing the task identifier for which processing has completed.
    */
    public void terminate(String taskID) {

        eventForwarder.terminate();
    	recordForwarder.terminate();
	    dynamicModule.terminate();
    	
		if (trcLogger.isLogging)
			trcLogger.text(65536L, CLASS_NAME, "main", "Resource status prior to exiting application");	

		ResourceMonitor.logStatus("STMAbstractTransaction:terminate; Resource status prior to exiting application", trcLogger);

        STMLogger.stopLogger(taskID);
        
    }	

	/**
	* The method displays the contents of a transaction for human 
	* readable presentation.
	*/

    public void display() {
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "display");
        }
        
        if (displayControl) {
            displayControl = false;
            System.out.println("\n" + toString());
        }
    }
    
    public void log() {
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "log");
            trcLogger.text(1024L, CLASS_NAME, "log", toString());
        }
    }

    public String toString() {
        StringBuffer rVal = new StringBuffer();
        int index = 0;
        rVal.append("Overall Transaction: ");
        rVal.append("\n    Follow Redirects = " + followRedirects);
        rVal.append("\n    QOS Mode = " + QOSMode);
        rVal.append("\n    TaskID = " + taskID);     
        rVal.append("\n    TaskParametersID = " + taskParametersID);
        rVal.append("\n    TaskConstraintsID = " + taskConstraintsID);
        rVal.append("\n    EndPoint ID = " + endPointID);
        if (STMProperties.getXmlParsing()) {
            rVal.append("\n    HTTP Request source = " + STMProperties.getTransactionFilename());
        }        
        java.util.Enumeration transactions = transaction.elements();

        while (transactions.hasMoreElements()) {
            STMSubTransaction subTransaction = (STMSubTransaction)transactions.nextElement();
            rVal.append("\n\n******* Subtransaction #" + index + " *********");
            rVal.append("\nRequest:");
            rVal.append("\n"+subTransaction.getRequest().toString());
            rVal.append("\nConstraints: ");
            rVal.append("\n"+subTransaction.getConstraint().toString()); 
            index++;           
        }
        return rVal.toString();
    }
    
     /**
     * @returns The event forwarder used for sending events.
     */

    public EventForwarder getEventForwarder() {
        return (eventForwarder);
    }
    
     /**
     * @returns The record forwarder used for sending formatted records.
     */    

    public RecordForwarder getRecordForwarder() {
        return (recordForwarder);
    }
    
     /**
     * @returns The dynamic module of the current overall transaction.
     */

    public DynamicModule getDynamicModule() {
        return (dynamicModule);
    }    
    
    /**
     * @returns The state of QOS Mode for the current overall transaction.
     */
    
    public boolean getQOSMode() {
        return (QOSMode);
    }
    
    /**
     * @returns The state of Follow Redirects mode for the current 
     * overall transaction.
     */

   
    public boolean getFollowRedirects() {
        return (followRedirects);
    }
        
    /**
     * @returns The round trip time for the current overall transaction.
     */                
    
    public long getTotalRoundTripTime() {
        return (totalRoundTripTime);
    }
    
    /**
     * @returns The service time for the current overall transaction.
     */                
    
    public long getTotalServiceTime() {
        return (totalServiceTime);
    }

    /**
     * @returns The name of the current overall transaction.
     */        

    public String getName() {
        return (jobName);
    }       
    
    /**
     * @returns The current task ID.
     */       
    
    public String getTaskID() {
        return (taskID);
    }    
    
    /**
     * @returns The parameter ID associated with the current overall transaction.
     */            
    
    public String getTaskParametersID() {
        return (taskParametersID);
    }      
      
    /**
     * @returns The TaskConstraint ID for the current overall transaction.
     */  

    public String getTaskConstraintsID() {
        return (taskConstraintsID);
    }    
    
    /**
     * @returns The end point ID for the current overall transaction.
     */  
    
    public String getEndPointID() {
    	return (endPointID);
    }    
    
    /**
     * @returns The current sequence number for the overall transaction.
     */
    
    public String getSequenceNumber() {
        return (sequenceNumber);	
    }
    
    /**
     * Only a request whose subtransaction index is above zero has a predecessor. Index 0 or a
     * negative index throws instead of returning null. With memory optimization on, the
     * predecessor at index - 1 is still held, because execute only releases it after the current
     * subtransaction has finished.
     */
    public STMResponse getPreviousResponse(STMRequest request) throws Exception {
        int transIndex = request.getSubTransaction().getTransactionIndex();
        if (transIndex > 0) {            
            return (((STMSubTransaction)transaction.elementAt(transIndex - 1)).getResponse());
        } 
        else {
            throw new Exception("Invalid transaction index => "+transIndex);
        } 
    }
 
     /**
     * @returns The current parser for processing XML responses.
     */
        
    public ResponseParser getResponseParser() {
        return (responseParser);
    }

    public Report getReport() {
        return availAndPerfReport;
    }
                                            
    
    /**
     * @returns The current size of the transaction.
     */
    
    public int getTransactionSize() {
        return (transactionSize);
    }  
        
    /**
     * @returns The current vector of resource monitoring objects.
     */    
    
    public Vector getMonitors() {
        return (monitors);
    } 
	  
    /**
     * @returns The list of <code>AuthorizationInfo</code> classes used for maintaining
     * authorization challenge response pairs from target HTTP servers.
     */    
        
	public Vector getAuthInfoList(){
		return (authInfoList);
	}

    
    /**
     * @returns The http response timeout value.
     */    
        
	public long getTimeout(){
		return (timeout);
	}

    /**
     * @returns The short timeout flag.
     */    
        
	public boolean isShortTimeout() {
		return (shortTimeout);
	}

//	------------------------------------------------------------
//	Public setter methods
//	------------------------------------------------------------
	
    /**
    * The method is used for setting a flag which determines
    * whether or not to use a shortened timeout period 
    * specified in <code>PROXY_TIMEOUT</code>.  All subsequent
    * transaction processing is affected.
    * @param flag True, to indicate a shortened timeout
    * period.
    */

	public synchronized void useShortTimeout(boolean flag) {
		shortTimeout = flag;
	}

    /**
    * The method sets the http response timeout value.
    * Subsequent processing is affected.
    * @param time A long value indicating the interval before timing out when
    * waiting for stream input as consequence of an HTTP method being invoked.
    */
        
	public synchronized void setTimeout(long time) {		 
        timeout = time;
	} 
    
    /**
    * The method accepts objects containing authentication information.  The method
    * is needed to supply the instance with specific authorization information
    * need for resolving basic authentication challenges on an HTTP server.
    * An entry equal to one already in the list is not added again.
	* @param authInfo An HTTP library entity containing the information for resolving
	* a set of basic authentication queries.
    */
 
	public void addAuthInfo(HTTPClient.AuthorizationInfo authInfo) {		
		if ( authInfoList == null ) 
			authInfoList = new Vector();
		
		AuthorizationInfo existAuthInfo;
		boolean existed = false;
		for(int i=0;i<authInfoList.size();i++){
			existAuthInfo = (AuthorizationInfo)authInfoList.elementAt(i);
			if (existAuthInfo.equals(authInfo)) {
				existed = true;
				break;
			}
		}
		
		if (!existed) {
			authInfoList.addElement(authInfo);
		}	
	}
    
    /**
    * The method enables the transaction's QOS mode.  An HTTP method
    * canbe invoked with or without Quality of Service enabled.
    * @param QOSMode <code>true</code> if QOS mode is to be set, 
    * <code>false</code> otherwise.
    */
    
    public void setQOSMode(boolean QOSMode) {
        this.QOSMode = QOSMode;
	    if (trcLogger.isLogging) {
	    	trcLogger.text(65536L, CLASS_NAME, "setQOSMode", "QOS Mode set to "+QOSMode);			
		}
	}
    
    /**
    * The method enables the transaction when automatic redirection of
    * <code>3xx</code> response codes is desired with HTTP methods.
    * @param followRedirects <code>true</code> if automatic redirection is to be set, 
    * <code>false</code> otherwise.
    */
    
    public void setFollowRedirects(boolean followRedirects){
       this.followRedirects = followRedirects;
       if (trcLogger.isLogging) {
          trcLogger.text(65536L, CLASS_NAME, "setFollowRedirects", "Redirection set to "+followRedirects);			
       }
	}
    
    /**
    * The method sets the sequenceNumber.
    * @param sequenceNumber the sequence number used for transaction execution.
    */
    
    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
	}
    
    //-----------------------------------------------
    // Static methods
    //-----------------------------------------------

    // parses the transaction definition and returns the requests it describes
    
    protected static synchronized Enumeration getTaskRequests(String transDef, TraceLogger trcLogger) throws TransactionInitException {

        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "getTaskRequests");

        Parser parser = null;
        RequestXMLCommands commands = new RequestXMLCommands(trcLogger);
                                
        //    Instantiate a SAX XML parser.

        try {
        	parser = ParserFactory.makeParser(parserClass);
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "getTaskRequests", "Failed to create XML parser");
                trcLogger.exception(512L, CLASS_NAME, "getTaskRequests", e);
            }
            throw new TransactionInitException("Failed to initialize transaction.");
        }

        try {
            DocumentHandler handler = new GenericXMLCommandHandler(commands, trcLogger);

			if (trcLogger.isLogging)
			    trcLogger.text(65536L, CLASS_NAME, "getTaskRequests", "Parsing transaction definition");
        
            // parser cannot be null at this point, because a failed creation has already thrown
            // above.
            if (parser != null) {
            	parser.setDocumentHandler(handler);
				if (STMProperties.getStandAloneMode()) {
				    parser.parse(transDef);	
				}
				else {				
            		MonitoredTransactionAccess monitoredAccess = new MonitoredTransactionAccess(parser, transDef, trcLogger);
            		long startTime = System.currentTimeMillis();
            		try {
				    	if (trcLogger.isLogging)
							trcLogger.text(1024L, CLASS_NAME, "getTaskRequests", 
									                "Getting TCD with timeout set to " + 
							                        (STMProperties.getTcdAccessTimeout()/1000) + " seconds");
					    Monitor.monitor(monitoredAccess, STMProperties.getTcdAccessTimeout());
					    if (trcLogger.isLogging)
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", 
									                "Actual time spent accessing TCD => " + (System.currentTimeMillis() - startTime) + " milliseconds");
					}		
					catch (IllegalArgumentException e) {
					    if (trcLogger.isLogging) {
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "Illegal argument used to monitor http response");
							trcLogger.exception(16L, CLASS_NAME, "getTaskRequests", e);							
						}						
						throw new TransactionInitException("Failed to process transaction document.");						
					}
					catch (ThreadTimeoutException e) {
					    if (trcLogger.isLogging) {
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "Timeout in monitored response");
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", 
									                  "Time spent accessing TCD => " + (System.currentTimeMillis() - startTime) + " milliseconds");							
							trcLogger.exception(16L, CLASS_NAME, "getTaskRequests", e);							
						}						
						throw new TransactionInitException("Timed out processing transaction document.");
					}
					catch (MonitorException e) {
					    if (trcLogger.isLogging) {
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "General exception occurred in monitored response");
							trcLogger.exception(16L, CLASS_NAME, "getTaskRequests", e);							
						}						
						throw new TransactionInitException("Failed to access transaction document.");
					}			
					// The monitor can return without an exception even though the parse it ran has
					// failed. The status of monitoredAccess is checked so that such a failure is
					// still reported.
					if (!monitoredAccess.getStatus()) {				
						throw new TransactionInitException("Failed to process transaction document.");
					}
				}
			}                        
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "getTaskRequests", "Failed to interpret transaction specification.");
                trcLogger.exception(512L, CLASS_NAME, "getTaskRequests", e);
            }
            throw new TransactionInitException("Failed to interpret transaction specification.");
        }

		if (trcLogger.isLogging)
		    trcLogger.text(256L, CLASS_NAME, "getTaskRequests", "Parsing complete... returning requests");

        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "getTaskRequests");

        return (commands.requests());        
    }    

    //-----------------------------------------------
    // Protected methods
    //-----------------------------------------------

    /**
    * Opens the common facilities, resumes a saved state and sets up one subtransaction
    * per request of the definition, followed by the overall entry.
    * @param transDef the file holding the transaction definition.
    * @param xmlParsing <code>true</code> for an XML definition, <code>false</code> for
    * plain text, one request a line.
    * @param taskConstraints the constraints of the overall transaction; its transaction
    * constraints apply to each request of an XML definition.
    * @exception ResourceAvailabilityException raised if a facility cannot be opened.
    * @exception TransactionInitException raised with status code 1 if the definition
    * cannot be read, 2 if a subtransaction fails to initialize.
    */

    protected void init(String transDef, boolean xmlParsing, StmTaskConstraints taskConstraints)
            throws ResourceAvailabilityException, TransactionInitException {

        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "init");

        try {
            eventForwarder.init();
            recordForwarder.init();
        }
        catch (Exception e) {
            if (trcLogger.isLogging)
                trcLogger.exception(512L, CLASS_NAME, "init", e);
            throw new ResourceAvailabilityException("Failed to open common facilities.");
        }
        resumeTransactionState();

        Vector requests = new Vector();
        if (xmlParsing) {
            Enumeration taskRequests = getTaskRequests(transDef, trcLogger);
            while (taskRequests.hasMoreElements()) {
                requests.addElement(taskRequests.nextElement());
            }
        }
        else {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(transDef));
                String line;
                while ((line = reader.readLine()) != null) {
                    StringTokenizer tokens = new StringTokenizer(line);
                    String[] transactionRecord = new String[tokens.countTokens()];
                    for (int i = 0; i < transactionRecord.length; i++) {
                        transactionRecord[i] = tokens.nextToken();
                    }
                    if (transactionRecord.length > 0) {
                        requests.addElement(transactionRecord);
                    }
                }
                reader.close();
            }
            catch (Exception e) {
                if (trcLogger.isLogging)
                    trcLogger.exception(512L, CLASS_NAME, "init", e);
                throw new TransactionInitException("Failed to read transaction definition => " + transDef);
            }
        }

        // One monitor per request and one for the overall transaction; they outlive the
        // subtransactions, so a URL's state is kept from run to run.
        if (monitors == null) {
            monitors = new Vector();
        }
        while (monitors.size() <= requests.size()) {
            monitors.addElement(new STMMonitor());
        }

        for (int index = 0; index < requests.size(); index++) {
            STMSubTransaction subTransaction = SubTransactionFactory.getInstance(trcLogger);
            transaction.addElement(subTransaction);
            transactionSize = transaction.size();
            try {
                if (xmlParsing) {
                    subTransaction.init(this, (STMRequest)requests.elementAt(index),
                                        taskConstraints.getTransConstraints(), index);
                }
                else {
                    subTransaction.init(this, (String[])requests.elementAt(index), index);
                }
            }
            catch (Exception e) {
                if (trcLogger.isLogging)
                    trcLogger.exception(512L, CLASS_NAME, "init", e);
                throw new TransactionInitException("Failed to initialize subtransaction #" + index, 2);
            }
        }
        STMSubTransaction overallTransaction = SubTransactionFactory.getInstance(trcLogger);
        transaction.addElement(overallTransaction);
        overallTransaction.init(this, taskConstraints, requests.size());
        transactionSize = transaction.size();

        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "init");
    }

    // schedules the transaction and waits until notified to execute it
    
    protected void pendTransactionExecution() {    
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "pendTransactionExecution");
        
        // This call looks like it exists only to make sure the Scheduler exists before the
        // transaction is scheduled; its result is not used.
        Scheduler.getInstance();
        Scheduler.scheduleTransaction(this);
                
        try {                        
            // The thread waits on this transaction object until the scheduler notifies it. The
            // wait has no condition loop, so any notify or spurious wakeup continues into
            // execution. Interruption and other failures are only traced.
            synchronized(this) {
                if (trcLogger.isLogging)
                    trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Waiting for notification to execute pending transaction");
                wait();
                if (trcLogger.isLogging)
                    trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Task thread notified to initiate pending execution");
            }
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "pendTransactionExecution", "Failed to wait... Ignore");
                trcLogger.exception(512L, CLASS_NAME, "pendTransactionExecution", e);
            }
        }        
    
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "pendTransactionExecution");        	    
    }
                        
    protected void pendTransactionExecution(STMTask task) {    
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "pendTransactionExecution");
        
        Scheduler.getInstance();
        Scheduler.scheduleTransaction(this);
                
        try {                        
            synchronized(this) {
                if (trcLogger.isLogging)
                    trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Waiting for notification to execute pending transaction");
                wait();
                if (trcLogger.isLogging)
                    trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Task thread notified to initiate pending execution");
            }        
        }
        catch (InterruptedException e) {
            if (processInterruptOnDeferredTask(task)) {
            	if (trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "pendTransactionExecution", "Successfully handled thread interruption on wait for stopping task");                    
            }          
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "pendTransactionExecution", "Failed to wait... Ignore");
                trcLogger.exception(512L, CLASS_NAME, "pendTransactionExecution", e);
            }
        }        
    
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "pendTransactionExecution");        	    
    }
    
    public boolean processInterruptOnDeferredTask(STMTask task) {
    	 	
    	 // The task is polled up to WAIT_ON_DEFERRED_TASK times, 500 ms apart, which comes to 10 ×
    	 // 500 = 5000 ms at most. The method returns true as soon as a stop is pending. An
    	 // interrupt during the sleep only cuts one interval short.
    	 int sleepTime = 500;
    	 boolean status = false;
    	 for (int index = 0; index < WAIT_ON_DEFERRED_TASK; index++) {     	 	
		     if (task.isStopPending()) {
		     	status = true;
		     	break;
		     }
		     try {
		     	Thread.sleep(sleepTime);
		     }
		     catch (InterruptedException ie) {
		         if (trcLogger.isLogging) {
		             trcLogger.text(512L, CLASS_NAME, "processInterruptOnDeferredTask", "Error occurred in scheduling exceution");
		             trcLogger.exception(512L, CLASS_NAME, "processInterruptOnDeferredTask", ie);
		         }		                      
		     }		                        		     		        		            		
		 }
		 return (status);                    
    
    }
    
    /**
    * Frees all subtransaction registrations with <code>SubTransactionFactory</code>
    * one by one from a starting index to the last element in the vector.
    * @param index Indicates to free the transaction from this point and greater
    * to the end of the transaction.  If a negative number is provided, this
    * argument defaults to 0.
    */
           
    public void freeTransaction(int index) {
    
        if (index < 0) {
        	index = 0;
        }
        
        // The loop stops at transactionSize, not at the vector's size. The two must agree, or the
        // loop will skip elements or throw ArrayIndexOutOfBoundsException.
        for (; index < transactionSize; index++) {
            SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(index), trcLogger);
        }
    }
    
    public void freeTransaction() {
    
        for (int index = 0; index < transactionSize; index++) {
            SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(index), trcLogger);
        }
    }    
    
    //-----------------------------------------------
    // Private methods
    //-----------------------------------------------      

    
    private void cleanupSubTransaction(int transIndex) {

		// Nothing is released for index 0, because there is no earlier subtransaction. The active
		// subtransaction is reset only in that same non-zero case.
		if (transIndex != 0) {
			if (STMProperties.getMemoryOptimized()) {
				SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(transIndex - 1), trcLogger);
			}				
			
			SubTransactionFactory.resetActiveSubtransaction(trcLogger);
		}
    }
    
	
    private void cleanupSubTransactionOnException(int transIndex){
		// On a failure at index i, everything from i - 1 to the end is released, the overall entry
		// included. For i = 0, the index -1 is clamped to 0.
		if (STMProperties.getMemoryOptimized())
	 		freeTransaction(transIndex - 1);
	 	
		// When transIndex is not zero, the active subtransaction is reset twice; when it is zero,
		// it is reset once.
		if (transIndex != 0) 
			SubTransactionFactory.resetActiveSubtransaction(trcLogger);
		
		SubTransactionFactory.resetActiveSubtransaction(trcLogger);
	}
            
    private void createSequenceNumber() {       
        // The number grows by 1000 for each execution: "0" becomes "1000", then "2000". A value
        // that is not numeric, for example one read from a damaged state file, throws
        // NumberFormatException.
        long longSequenceNumber = Long.valueOf(sequenceNumber).longValue();
        longSequenceNumber += 1000;
        sequenceNumber = String.valueOf(longSequenceNumber);
    }
       
    private void processOverallTransaction(int executionIndex, long totalRoundTripTime, long totalServiceTime) {    
         
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "processOverallTransaction");   
        
        STMSubTransaction subTransaction = (STMSubTransaction)transaction.elementAt(executionIndex);
        // TRANSACTION_INDEX (-1) marks this session ID as the overall transaction's, not as one
        // for a numbered subtransaction.
        subTransaction.createSubTransactionSessionID(TRANSACTION_INDEX);
	    (subTransaction.getResponse()).setRoundTripTime(totalRoundTripTime);
            
        // A service time of -1 means none was recorded. That is the case when QOS mode is off or
        // no subtransaction reported a positive service time.
        if (QOSMode && totalServiceTime > 0) {
            (subTransaction.getResponse()).setServiceTime(totalServiceTime);
        }
        else {
            (subTransaction.getResponse()).setServiceTime(-1);
        }          
        
        // Only a completed transaction is assessed as a whole. The aborted path below skips that
        // step and also skips the constraint evaluation.
        availAndPerfReport.assessOverallTransaction(subTransaction);
        // Each overall record gets a new UUID before the report and record are created from it.
        subTransaction.setRecordID(CommonUUID.newUUID());
        availAndPerfReport.create(subTransaction);

        STMRecord.create(subTransaction, false);

        availAndPerfReport.logReport();
        STMRecord.logTransaction(subTransaction, availAndPerfReport);

        // The upload stream is flushed before the constraints are evaluated.
        recordForwarder.flushUploadStream();
        subTransaction.getConstraint().evaluate();
        
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "processOverallTransaction");		 
        
    }
    
    private void processAbortedTransaction(int executionIndex, long totalRoundTripTime, long totalServiceTime) {
                      
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "processAbortedTransaction");      
        
        STMSubTransaction subTransaction = (STMSubTransaction)transaction.elementAt(executionIndex);
        subTransaction.createSubTransactionSessionID(TRANSACTION_INDEX);
        (subTransaction.getResponse()).setRoundTripTime(totalRoundTripTime);
            
        if (QOSMode && totalServiceTime > 0) {
            (subTransaction.getResponse()).setServiceTime(totalServiceTime);
        }
        else {
            (subTransaction.getResponse()).setServiceTime(-1);
        }          
        
        subTransaction.setRecordID(CommonUUID.newUUID());
        availAndPerfReport.create(subTransaction);
        STMRecord.create(subTransaction, false);

        availAndPerfReport.logReport();
        STMRecord.logTransaction(subTransaction, availAndPerfReport);

        recordForwarder.flushUploadStream();
        
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "processAbortedTransaction");	
     
    }

    /**
     * This prints to standard output and leaves the requests enumeration used up.
     */
    private void showRequests(String transDef, RequestXMLCommands commands) {
    
                Enumeration tmp = commands.requests();
                System.out.println("Now setting up connection from: " + transDef + "\n");
    
                while(tmp.hasMoreElements()) {
                        System.out.print("Request -> ");
                        System.out.println(((STMRequest)tmp.nextElement()).toString());
                }
                System.out.println("\n");
        
    }                               
}
