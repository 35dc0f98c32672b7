package com.syrerio.xtela.stm.stmp.handler;

import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;

/**
 * Availability and performance of a task over its runs: the number of runs, the available
 * ones, and the minimum, average and maximum response time. A run is available when none of
 * its records failed.
 */
public class Report {

    private STMAbstractTransaction transaction;

    private long totalTransactions = 0;
    private long availableTransactions = 0;
    private long minimumResponseTime = 0;
    private long maximumResponseTime = 0;
    private long totalResponseTime = 0;

    // state of the current run
    private int failedRecords = 0;
    private boolean assessed = false;
    private boolean available = false;

    public Report(STMAbstractTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * A run starts.
     */
    public void init() {
        // Only the state of the run is reset; the totals across runs are kept.
        failedRecords = 0;
        assessed = false;
        available = false;
    }

    public void countFailedRecord() {
        failedRecords++;
    }

    /**
     * The run ran to its end; it was available when no record of it failed.
     */
    public void assessOverallTransaction(STMSubTransaction subTransaction) {
        assessed = true;
        // A run is available only when this was reached with no failed record. A run that never
        // gets here stays unavailable.
        available = (failedRecords == 0);
    }

    public boolean isAssessed() {
        return assessed;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Counts the run and its response time.
     */
    public void create(STMSubTransaction subTransaction) {
        long responseTime = subTransaction.getResponse().getRoundTripTime();
        // The first run sets the minimum even though it exceeds the initial 0. A first run of 250
        // ms gives a minimum of 250.
        if (totalTransactions == 0 || responseTime < minimumResponseTime) {
            minimumResponseTime = responseTime;
        }
        if (responseTime > maximumResponseTime) {
            maximumResponseTime = responseTime;
        }
        totalResponseTime += responseTime;
        totalTransactions++;
        // Uses the current run's availability, so assessOverallTransaction must come before
        // create.
        if (available) {
            availableTransactions++;
        }
    }

    public long getTotalTransactions() {
        return totalTransactions;
    }

    public void logReport() {
        System.out.println("Report for task " + transaction.getTaskID() + ": " + toString());
    }

    /**
     * @return the figures as <code>key = value</code> lines
     */
    public String createHistoricalReport() {
        String lineSeparator = System.lineSeparator();
        return "#Historical report for task ID: " + transaction.getTaskID() + lineSeparator
               + "totalTransactions = " + totalTransactions + lineSeparator
               + "availableTransactions = " + availableTransactions + lineSeparator
               + "availability = " + getAvailability() + lineSeparator
               + "minimumResponseTime = " + minimumResponseTime + lineSeparator
               + "averageResponseTime = " + getAverageResponseTime() + lineSeparator
               + "maximumResponseTime = " + maximumResponseTime + lineSeparator;
    }

    /**
     * Writes the historical report to the record file.
     */
    public void logHistoricalReport() {
        // Flushed at once so the report is in the file without waiting for completeExecution.
        transaction.getRecordForwarder().write(createHistoricalReport());
        transaction.getRecordForwarder().flushUploadStream();
    }

    public String toString() {
        return "runs => " + totalTransactions + "; available runs => " + availableTransactions
               + "; availability => " + getAvailability() + "%; response time minimum => "
               + minimumResponseTime + " ms, average => " + getAverageResponseTime()
               + " ms, maximum => " + maximumResponseTime + " ms";
    }

    private double getAvailability() {
        // Percent of runs: 3 available of 4 gives 75.0. No runs gives 0 instead of NaN.
        return (totalTransactions == 0) ? 0 : (100.0 * availableTransactions) / totalTransactions;
    }

    private long getAverageResponseTime() {
        // Integer division truncates: 1000 ms over 3 runs gives 333.
        return (totalTransactions == 0) ? 0 : totalResponseTime / totalTransactions;
    }
}
