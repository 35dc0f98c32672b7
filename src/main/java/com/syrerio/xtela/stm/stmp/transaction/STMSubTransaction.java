package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.util.CLFTimestamper;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.handler.STMMonitor;
import com.syrerio.xtela.stm.stmp.handler.STMRecord;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.net.MalformedURLException;

/**
 * One step of a transaction: owns its request, response, constraint and the monitor at
 * transactionIndex, and runs the request with retries.
 */
public class STMSubTransaction {

	private static final String CLASS_NAME = "STMSubTransaction";
	// Execution states for each subtransaction
	private static final int NOT_EXECUTED = 1;
	private static final int SUCCESS = 2;
	private static final int NON_FATAL_ERROR = 3;
	private static final int FATAL_ERROR = 4;

	private TraceLogger trcLogger;
	private STMAbstractTransaction transaction;
	private STMRequest request;
	private STMResponse response;
	private STMConstraint constraint;
	private STMMonitor monitor;

	private String sessionID;
	private String recordID;
	private CLFTimestamper recordTimestamp;

	private int transactionIndex;

	/**
	 * @param transaction
	 * @param request
	 * @param transConstraint
	 * @param transactionIndex
	 * @throws SubTransactionInitException
	 */
	public void init(STMAbstractTransaction transaction, STMRequest request, StmTransConstraints transConstraint, int transactionIndex) throws SubTransactionInitException {
		this.transaction = transaction;
		trcLogger = STMLogger.getLogger(transaction.getTaskID());

		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "init");
		}

		this.request = request;
		this.transactionIndex = transactionIndex;

		response = new STMResponse(this);

		constraint = new STMConstraint(this);

		try {
			request.init(this);
			response.init();
			constraint.init(transConstraint);
		} catch (Exception e) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "init", "Failed to initialize subtransaction");
				trcLogger.exception(512L, CLASS_NAME, "init", e);
			}
			throw new SubTransactionInitException("Failed to initialize request.");
		}

		// transactionIndex must be a valid position in the transaction's monitor list, or
		// elementAt throws.
		monitor = (STMMonitor) transaction.getMonitors().elementAt(transactionIndex);
		monitor.init(this);

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "init");
		}
	}

	/**
	 * @param transaction
	 * @param taskConstraint
	 * @param transactionIndex
	 */
	public void init(STMAbstractTransaction transaction, StmTaskConstraints taskConstraint, int transactionIndex) {
		this.transaction = transaction;
		trcLogger = STMLogger.getLogger(transaction.getTaskID());

		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "init");
		}

		this.transactionIndex = transactionIndex;

		request = new STMRequest(this);
		response = new STMResponse(this);
		constraint = new STMConstraint(this);

		constraint.init(taskConstraint);

		monitor = (STMMonitor) transaction.getMonitors().elementAt(transactionIndex);
		monitor.init(this);

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "init");
		}
	}

	/**
	 * @param transaction
	 * @param request
	 * @param transactionRecord
	 * @param transactionIndex
	 * @throws SubTransactionInitException
	 */
	public void init(STMAbstractTransaction transaction, STMRequest request, String[] transactionRecord, int transactionIndex) throws SubTransactionInitException {
		this.transaction = transaction;
		trcLogger = STMLogger.getLogger(transaction.getTaskID());

		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "init");
		}

		this.request = request;
		this.transactionIndex = transactionIndex;

		response = new STMResponse(this);
		constraint = new STMConstraint(this);
		try {
			request.init(this);
			response.init();
			constraint.init(transactionRecord);
		} catch (Exception e) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "init", "Failed to initialize subtransaction");
				trcLogger.exception(512L, CLASS_NAME, "init", e);
			}
			throw new SubTransactionInitException("Failed to initialize request.");
		}
		monitor = (STMMonitor) transaction.getMonitors().elementAt(transactionIndex);
		monitor.init(this);

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "init");
		}
	}

	/**
	 * @param transaction
	 * @param transactionRecord
	 * @param transactionIndex
	 * @throws SubTransactionInitException
	 */
	public void init(STMAbstractTransaction transaction, String[] transactionRecord, int transactionIndex) throws SubTransactionInitException {
		this.transaction = transaction;
		trcLogger = STMLogger.getLogger(transaction.getTaskID());

		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "init");
		}

		request = new STMRequest(this);
		this.transactionIndex = transactionIndex;

		response = new STMResponse(this);
		constraint = new STMConstraint(this);
		// Only MalformedURLException is wrapped here; exceptions from response.init or
		// constraint.init propagate unchanged.
		try {
			request.init(transactionRecord);
			request.init(this);
		} catch (MalformedURLException mue) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "init", "Failed to initialize request");
				trcLogger.exception(512L, CLASS_NAME, "init", mue);
			}
			throw new SubTransactionInitException("Failed to initialize request.");
		}
		response.init();
		constraint.init(transactionRecord);

		monitor = (STMMonitor) transaction.getMonitors().elementAt(transactionIndex);
		monitor.init(this);

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "init");
		}
	}

	/**
	 * The <code>execute</code> method executes the HTTP request for this transaction.
	 * 
	 * @throws SubTransactionExecuteException
	 * @see com.syrerio.xtela.stm.stmp.transaction.STMRequest#execute(boolean)
	 */
	public void execute() throws SubTransactionExecuteException, TaskExecuteException {
		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "execute");
			trcLogger.text(1024L, CLASS_NAME, "execute", "*************** START EXECUTION OF SUBTRANSACTION #" + transactionIndex + " ***************");
		}

		// Clears any result left from an earlier run before the first attempt.
		response.reset();

		createSubTransactionSessionID(transactionIndex);

		// Attempts are counted from 1, so maxHttpRequests is the total number of tries, not
		// extra ones; a value below 1 means no request is made.
		int maxHttpRequests = STMProperties.getMaxHttpRequests();

		int executionState = NOT_EXECUTED;
		boolean retry = true;
		int retryRequestCount = 1;
		while (retry && (retryRequestCount <= maxHttpRequests)) {
			try {
				// The first attempt passes false and every retry passes true.
				if (retryRequestCount == 1) {
					request.execute(false);
				} else {
					request.execute(true);
				}

				executionState = SUCCESS;
			} catch (TaskExecuteException e) {
				// Fatal error in underlying http request; re-raise.
				if (trcLogger.isLogging) {
					trcLogger.text(16L, CLASS_NAME, "execute", "Caught TaskExecuteException; re-throwing");
				}
				// Rethrown as a new exception carrying only the text of the original, so the
				// original stack trace is not kept.
				throw new TaskExecuteException("Fatal error in http request, Exception => " + e);
			}
			// Fatal error in HTTP request.
			// Abort this http request.
			catch (SubTransactionExecuteException e) {
				if (trcLogger.isLogging) {
					trcLogger.text(16L, CLASS_NAME, "execute", "Fatal error in HTTP request; abort this HTTP request");
				}
				executionState = FATAL_ERROR;
			} catch (HttpConnectionException e) {
				if (trcLogger.isLogging) {
					trcLogger.text(16L, CLASS_NAME, "execute", "Failed to execute request " + retryRequestCount + " times");
				}
				// Non-Fatal error.
				// Retry http request.
				executionState = NON_FATAL_ERROR;
			} catch (Exception e) {
				if (trcLogger.isLogging) {
					trcLogger.text(16L, CLASS_NAME, "execute", "Failed to execute request " + retryRequestCount + " times");
				}
				executionState = FATAL_ERROR;
			}

			switch (executionState) {
				case SUCCESS:
					if (trcLogger.isLogging) {
						if (retryRequestCount > 1) {
							trcLogger.text(16L, CLASS_NAME, "execute", "****** Subtransaction #" + transactionIndex + " successful after " + retryRequestCount + " attempts ******");

						} else {
							trcLogger.text(1024L, CLASS_NAME, "execute", "****** Subtransaction #" + transactionIndex + " successful after " + retryRequestCount + " attempts ******");

						}
					}
					retry = false;
					break;

				case NON_FATAL_ERROR:
					if (trcLogger.isLogging) {
						trcLogger.text(512L, CLASS_NAME, "execute", "****** Subtransaction #" + transactionIndex + " failed after " + retryRequestCount + " attempts ******");
					}

					// On a connection failure the next attempt goes through another proxy. When
					// none is left, completeExecuteOnError(false) always throws, which ends the
					// loop, so the retry assignments around it have no effect.
					if (!request.setAlternateProxy()) {
						retry = false;

						if (trcLogger.isLogging) {
							trcLogger.text(512L, CLASS_NAME, "execute", "All proxies have been tried.  Can't find the route to the requested webserver.");
						}

						completeExecuteOnError(false);

						retry = true;
					}

					break;

				case FATAL_ERROR:
					if (trcLogger.isLogging) {
						trcLogger.text(512L, CLASS_NAME, "execute", "****** Subtransaction #" + transactionIndex + " failed after " + retryRequestCount + " attempts ******");
					}
					retry = false;

					// With status false this always throws SubTransactionExecuteException, so the
					// break below is never reached.
					completeExecuteOnError(false);

					break;

				case NOT_EXECUTED:
					if (trcLogger.isLogging) {
						// The pre-decrement changes retryRequestCount just before it is
						// incremented again at the end of the loop.
						trcLogger.text(512L, CLASS_NAME, "execute", "****** Subtransaction #" + transactionIndex + " made " + --retryRequestCount + " attempts to execute ******");
						trcLogger.text(512L, CLASS_NAME, "execute", "ERROR: State of subtransaction is unknown!!!!");
					}
					response.setRoundTripTime(0L);
					EventForwarder.uploadTaskEvent(60, getEndPointID(), transaction.getName(), "Application Error: State of subtransaction execution undefined", trcLogger, transaction.getEventForwarder().getEventFile());

					retry = false;
					break;
			}
			retryRequestCount++;
		}
		// The attempts ran out before the proxies did: the request failed all the same.
		if (executionState == NON_FATAL_ERROR) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "execute", "Maximum number of attempts reached.  Can't find the route to the requested webserver.");
			}
			completeExecuteOnError(false);
		}

		if (trcLogger.isLogging) {
			trcLogger.exit(128L, CLASS_NAME, "execute");
		}
	}

	/**
	 * The <code>completeExecution</code> method finalizes the transaction execution.
	 */
	public void completeExecution() {
		// Drops references after a run; getRequest, getResponse, getConstraint and getMonitor
		// return null until init is called again, and execute would fail.
		request = null;
		response = null;
		constraint = null;
		monitor = null;
		recordTimestamp = null;
	}

	/**
	 * Accessor method to retrieve STMAbstractTransaction object
	 * 
	 * @return com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction
	 */
	public STMAbstractTransaction getTransaction() {
		return transaction;
	}

	public int getTransactionIndex() {
		return transactionIndex;
	}

	/**
	 * Retrieves the STMRequest object.
	 * 
	 * @return com.syrerio.xtela.stm.stmp.transaction.STMRequest
	 */
	public STMRequest getRequest() {
		return request;
	}

	/**
	 * Retrieves the STMResponse object.
	 * 
	 * @return com.syrerio.xtela.stm.stmp.transaction.STMResponse
	 */
	public STMResponse getResponse() {
		return response;
	}

	/**
	 * Retrieves the STMConstraint object.
	 * 
	 * @return com.syrerio.xtela.stm.stmp.transaction.STMConstraint
	 */
	public STMConstraint getConstraint() {
		return constraint;
	}

	/**
	 * Retrieves the STMMonitor object.
	 * 
	 * @return com.syrerio.xtela.stm.stmp.handler.STMMonitor
	 */
	public STMMonitor getMonitor() {
		return monitor;
	}

	/**
	 * Retrieves the taskID of this transaction.
	 * 
	 * @return String Object
	 */
	public String getTaskID() {
		return transaction.getTaskID();
	}

	/**
	 * Retrieves the taskParametersID of this transaction.
	 * 
	 * @return String Object
	 */
	public String getTaskParametersID() {
		return transaction.getTaskParametersID();
	}

	public String getTaskConstraintsID() {
		return transaction.getTaskConstraintsID();
	}

	public String getEndPointID() {
		return transaction.getEndPointID();
	}

	/**
	 * Retrieves the session ID of this transaction. This ID is derived from the transaction's sequence number plus
	 * ":nn" for each subtransaction. See method <code>createSubTransactionSessionID</code> for further details.
	 * 
	 * @return java.lang.String
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Retrieves the recordID for this transaction.
	 * 
	 * @return java.lang.String
	 */
	public String getRecordID() {
		return recordID;
	}

	public CLFTimestamper getRecordTimestamp() {
		// Created on demand so callers always get a timestamp, but it then reflects the time of
		// the first call rather than the time of the record.
		if (recordTimestamp == null) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "getRecordTimestamp", "Application Error: No timestamp associated with transaction record; creating one");
			}
			recordTimestamp = new CLFTimestamper();
		}
		return recordTimestamp;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	public void setRecordTimestamp(CLFTimestamper clfTimeStamp) {
		this.recordTimestamp = clfTimeStamp;
	}

	/**
	 * The <code>createSubTransactionSessionID</code> method creates a session ID for each subtransaction executed.
	 * The session ID is the transaction's sequence number without its last three characters, followed by ":nn",
	 * where 'nn' is the two-digit index of the subtransaction (":-1" for index -1).
	 * 
	 * @param index
	 *          Indicates sequence number of this subtransaction.
	 */
	protected void createSubTransactionSessionID(int index) {
		// seqNum must have at least 3 characters, or substring throws. For example "0000123ABC"
		// with index 4 gives "0000123:04", and with index 12 gives "0000123:12".
		String seqNum = transaction.getSequenceNumber();

		// An index below -1 leaves sessionID null instead of throwing.
		if (index < -1) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "setSubTransactionSessionID", "Invalid index specified for sessionID modification");
			}
			sessionID = null;
		} else if (index == -1) {
			sessionID = seqNum.substring(0, seqNum.length() - 3).trim() + ":-1";
		} else if (index < 10) {
			sessionID = seqNum.substring(0, seqNum.length() - 3).trim() + ":0" + index;
		} else {
			sessionID = seqNum.substring(0, seqNum.length() - 3).trim() + ":" + index;
		}
	}

	/**
	 * This method packages up the error processing for a transaction.
	 */
	private void completeExecuteOnError(boolean status) throws SubTransactionExecuteException {
		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "completeExecuteOnError");
		}

		// status false records a round-trip time of 0 for the failed run.
		if (status == false) {
			response.setRoundTripTime(0L);
		}

		//
		// UUID is determined
		//
		setRecordID(CommonUUID.newUUID());

		//
		// Save transaction record.
		//
		STMRecord.create(this, true);

		// evaluate response code returned from Request
		constraint.evaluateResponseCode(response.getResponseCode());

		//
		// On failure throw an exception to indicate total
		// failure of the transaction!
		//
		if (status == false) {
			monitor.setUrlProperty(true);
			throw new SubTransactionExecuteException("Failed to execute subtransaction");
		}

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "completeExecuteOnError");
		}
	}

}
