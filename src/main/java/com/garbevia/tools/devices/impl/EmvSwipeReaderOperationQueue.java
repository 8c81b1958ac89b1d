package com.garbevia.tools.devices.impl;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

// Centralised manager for queuing and executing EMV swipe reader operations
public class EmvSwipeReaderOperationQueue {
    private static final String TAG = EmvSwipeReaderOperationQueue.class.getName();
    private LogConsumer logger;

    // Listener for logging actions to Firebase
    public interface LogConsumer {
        /**
         * Called on whichever thread changes state, often the executor thread; any exception it
         * throws is caught and written to Logcat.
         */
        void logEvent(String eventName, Map<String, Object> params);
    }

    // Ghi log "setter public" để cho phép gán logger từ ngoài (ví dụ từ EmvSwipeReader)
    public void setLogger(LogConsumer consumer) {
        this.logger = consumer;
    }

    // Execution state enumeration representing current workflow state
    public enum ExecutionState {
        IDLE,                           // No operation in progress
        WAITING_DEVICE_INFO,            // Waiting for device info
        WAITING_CHECK_CARD,             // Waiting for check card
        WAITING_EMV_START,              // Waiting for EMV start
        WAITING_SWIPE_OR_INSERT_OR_TAP, // Waiting for swipe or insert card
        WAITING_PROCESSING,             // Processing transaction 
        WAITING_CANCEL_CHECK_CARD,      // Waiting for cancel check card
        WAITING_SET_AMOUNT,             // Waiting for set amount
        WAITING_FINAL_CONFIRM,          // Waiting for final confirm (if applicable)
        WAITING_DEVICE_RESET,           // Waiting for device reset
        WAITING_USB_DISCONNECTED,       // Waiting for USB disconnected
        WAITING_SEND_ONLINE_PROCESS_RESULT,
        WAITING_TRANSACTION_RESULT
    }

    // Operation type
    public enum OperationType {
        GET_DEVICE_INFO,
        CHECK_CARD,
        START_EMV,
        CANCEL_CHECK_CARD,
        CANCEL_SET_AMOUNT,
        SET_AMOUNT,
        RESET_DEVICE,
        STOP_USB,
        POWER_DOWN,
        START_RFID_READER,
        STOP_RFID_READER,
        OTHER
    }

    // Queued operation with type and callback
    public static class QueuedOperation {
        public OperationType type;
        public Runnable operation;

        public QueuedOperation(OperationType type, Runnable operation) {
            this.type = type;
            this.operation = operation;
        }
    }

    // Current execution state (atomic for thread safety)
    private final AtomicReference<ExecutionState> currentState =
            new AtomicReference<>(ExecutionState.IDLE);

    // Pending operations queue
    private final Queue<QueuedOperation> pendingQueue = new ConcurrentLinkedQueue<>();

    // Single executor for sequential operation processing
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EmvSwipeReaderOperationQueue");
        // A daemon thread does not keep the process alive; work still queued at exit is not run.
        t.setDaemon(true);
        return t;
    });

    // Flag to track if an operation is currently being run
    private final AtomicReference<Boolean> isProcessing = new AtomicReference<>(false);

    // Get current execution state
    public ExecutionState getCurrentState() {
        return currentState.get();
    }

    /**
     * Can be called from any thread, and it does not start queued operations: setting IDLE here
     * only lets the next executeOrQueue run at once, while older queued work waits for
     * executeNextOperation.
     */
    public void setCurrentState(ExecutionState newState) {
        // getAndSet returns the state it replaced, so the logged transition matches this write
        // even when other threads change the state too.
        ExecutionState oldState = currentState.getAndSet(newState);
        Log.d(TAG, "@@@@@@@ State changed from " + oldState + " to: " + newState);
        
        // Log to Firebase using logger with try/catch
        if (logger != null) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("oldState", oldState != null ? oldState.toString() : "null");
                params.put("newState", newState != null ? newState.toString() : "null");
                logger.logEvent("EmvSwipeReaderOperationQueue_setCurrentState", params);
            } catch (Exception e) {
                Log.e(TAG, "Error logging setCurrentState to Firebase", e);
            }
        }
    }

    // Determine execution state based on operation type
    public ExecutionState getStateForOperation(OperationType type) {
        // Operations that map to IDLE count as finished when run() returns, so the next queued
        // operation starts right away. Those that map to a WAITING state hold the queue until
        // executeNextOperation, clearQueue or the size limit frees it. POWER_DOWN and OTHER fall
        // through to IDLE.
        switch (type) {
            case GET_DEVICE_INFO:
                return ExecutionState.WAITING_DEVICE_INFO;
            case CHECK_CARD:
                return ExecutionState.WAITING_CHECK_CARD;
            case START_EMV:
                return ExecutionState.WAITING_EMV_START;
            case CANCEL_CHECK_CARD:
                return ExecutionState.WAITING_CANCEL_CHECK_CARD;
            case CANCEL_SET_AMOUNT:
                return ExecutionState.IDLE;
            case SET_AMOUNT:
                return ExecutionState.IDLE;
            case RESET_DEVICE:
                return ExecutionState.WAITING_DEVICE_RESET;
            case STOP_USB:
                return ExecutionState.WAITING_USB_DISCONNECTED;
            case START_RFID_READER:
                return ExecutionState.IDLE;
            case STOP_RFID_READER:
                return ExecutionState.IDLE;
            default:
                return ExecutionState.IDLE;
        }
    }

    // Execute operation immediately if IDLE, otherwise queue it
    public void executeOrQueue(OperationType type, Runnable operation) {
        QueuedOperation queuedOp = new QueuedOperation(type, operation);

        // Every state check and queue change runs on the single executor thread, so operations run
        // one at a time in the order they were submitted.
        executor.execute(() -> {
            executeOrQueueInternal(queuedOp);
        });
    }

    // Internal method to execute or queue operation (must be called from executor thread)
    private void executeOrQueueInternal(QueuedOperation queuedOp) {
        // Kiểm tra kết nối USB trước khi thực hiện bất kỳ thao tác nào
        if (!EmvSwipeReader.isConnected()) {
            // USB bị ngắt, không thực hiện bất kỳ thao tác nào
            Log.w(TAG, "@@@@@@@ Operation " + queuedOp.type + " blocked because USB is disconnected");
            
            // Log to Firebase using logger with try/catch
            if (logger != null) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("operationType", queuedOp.type != null ? queuedOp.type.toString() : "null");
                    params.put("reason", "USB_DISCONNECTED");
                    logger.logEvent("EmvSwipeReaderOperationQueue_operationBlocked", params);
                } catch (Exception e) {
                    Log.e(TAG, "Error logging operationBlocked to Firebase", e);
                }
            }
            
            // The operation is dropped, not queued, so it will not run after the USB connection
            // returns.
            return;
        }

        ExecutionState state = currentState.get();
        
        // Only IDLE runs an operation at once; any WAITING state sends it to the back of the
        // queue.
        if (state == ExecutionState.IDLE) {
            // Execute immediately
            ExecutionState newState = getStateForOperation(queuedOp.type);
            // The state is set before run(), so an executeOrQueue call made from inside the
            // operation is handled after this task and gets queued, not run.
            currentState.set(newState);
            isProcessing.set(true);

            try {
                // This runs on the executor thread, so a blocking operation stalls every later
                // submission.
                queuedOp.operation.run();
                Log.d(TAG, "@@@@@@@ Executed operation immediately: " + queuedOp.type);
                
                // Log to Firebase using logger with try/catch
                if (logger != null) {
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("operationType", queuedOp.type != null ? queuedOp.type.toString() : "null");
                        params.put("oldState", state != null ? state.toString() : "null");
                        params.put("newState", newState != null ? newState.toString() : "null");
                        params.put("executionResult", "SUCCESS");
                        logger.logEvent("EmvSwipeReaderOperationQueue_operationExecuted", params);
                    } catch (Exception e) {
                        Log.e(TAG, "Error logging operationExecuted to Firebase", e);
                    }
                }
                
                // If operation completed synchronously, check for pending operations
                // This handles cases where operation doesn't change state or completes immediately
                if (newState == ExecutionState.IDLE) {
                    isProcessing.set(false);
                    executeNextOperationInternal();
                } else {
                    isProcessing.set(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "@@@@@@@ Error executing operation " + queuedOp.type, e);
                
                // Log to Firebase using logger with try/catch
                if (logger != null) {
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("operationType", queuedOp.type != null ? queuedOp.type.toString() : "null");
                        params.put("oldState", state != null ? state.toString() : "null");
                        params.put("newState", newState != null ? newState.toString() : "null");
                        params.put("executionResult", "ERROR");
                        params.put("errorMessage", e.getMessage() != null ? e.getMessage() : "Unknown error");
                        logger.logEvent("EmvSwipeReaderOperationQueue_operationExecuted", params);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error logging operationExecuted to Firebase", ex);
                    }
                }
                
                // The state goes back to IDLE after a throw, so the failed operation does not
                // leave the queue stuck in its WAITING state.
                currentState.set(ExecutionState.IDLE);
                isProcessing.set(false);
                // Try to execute next operation if error occurred
                executeNextOperationInternal();
            }
        } else {
            // Queue the operation
            pendingQueue.offer(queuedOp);
            Log.d(TAG, "@@@@@@@ Operation " + queuedOp.type + " queued, current state: " + state);
            
            // Check if queue size exceeds 20, reset state to IDLE and execute next operation
            int queueSize = pendingQueue.size();
            // More than 20 waiting operations is taken as a wait that will never end. The state is
            // forced to IDLE and the oldest entry runs, not the one just added. With 21 queued,
            // the head is polled and 20 remain if it maps to a WAITING state.
            if (queueSize > 20) {
                Log.w(TAG, "@@@@@@@ Queue size exceeded 20 (" + queueSize + "), resetting state to IDLE and executing next operation");
                
                // Reset state to IDLE and try to execute next
                ExecutionState stateBeforeReset = currentState.get();
                currentState.set(ExecutionState.IDLE);
                
                // Log to Firebase
                if (logger != null) {
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("reason", "QUEUE_SIZE_EXCEEDED_20");
                        params.put("queueSize", queueSize);
                        params.put("oldState", stateBeforeReset != null ? stateBeforeReset.toString() : "null");
                        params.put("newState", ExecutionState.IDLE.toString());
                        logger.logEvent("EmvSwipeReaderOperationQueue_resetStateForQueueSize", params);
                    } catch (Exception e) {
                        Log.e(TAG, "Error logging resetStateForQueueSize to Firebase", e);
                    }
                }
                
                // Execute the first operation in queue
                executeNextOperationInternal();
            }
            
            // Log to Firebase using logger with try/catch
            if (logger != null) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("operationType", queuedOp.type != null ? queuedOp.type.toString() : "null");
                    params.put("currentState", state != null ? state.toString() : "null");
                    // Read after any forced drain, so this can be lower than the size that
                    // triggered the reset.
                    params.put("queueSize", pendingQueue.size());
                    logger.logEvent("EmvSwipeReaderOperationQueue_operationQueued", params);
                } catch (Exception e) {
                    Log.e(TAG, "Error logging operationQueued to Firebase", e);
                }
            }
        }
    }

    // Execute next queued operation on the executor thread
    // Call this when an operation completes
    public void executeNextOperation() {
        // Posted after any tasks already submitted, so it sees the queue as they left it.
        executor.execute(() -> {
            executeNextOperationInternal();
        });
    }

    // Internal method to execute next operation (must be called from executor thread)
    private void executeNextOperationInternal() {
        // Poll next operation
        QueuedOperation nextOp = pendingQueue.poll();
        
        // An empty queue always ends in IDLE with isProcessing false.
        if (nextOp != null) {
            // Execute it right away
            ExecutionState newState = getStateForOperation(nextOp.type);
            currentState.set(newState);
            isProcessing.set(true);

            try {
                nextOp.operation.run();
                Log.d(TAG, "@@@@@@@ Executed queued operation: " + nextOp.type);
                // If operation completed synchronously, check for next operation again
                // This handles cases where operation doesn't change state or completes immediately
                if (newState == ExecutionState.IDLE) {
                    isProcessing.set(false);
                    // Recursive, so a run of consecutive IDLE-mapped operations drains in one
                    // call, one stack frame each.
                    executeNextOperationInternal();
                } else {
                    isProcessing.set(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "@@@@@@@ Error executing queued operation " + nextOp.type, e);
                // A failing queued operation is logged to Logcat only. Unlike the immediate path,
                // no event goes to the logger.
                currentState.set(ExecutionState.IDLE);
                isProcessing.set(false);
                // Try to execute next operation if error occurred
                executeNextOperationInternal();
            }
        } else {
            // No more operations, set state to IDLE
            currentState.set(ExecutionState.IDLE);
            isProcessing.set(false);
            Log.d(TAG, "@@@@@@@ Queue empty, state set to IDLE");
        }
    }

    /**
     * Clean up the queue: keep only the first GET_DEVICE_INFO operation and drop all others
     * Always set state to IDLE; if a GET_DEVICE_INFO was kept, execute it
     */
    private void cleanupQueueIfNeeded(String caller) {
        // Must run on the executor thread, like executeNextOperationInternal, which it calls.
        // Every queued operation except the first GET_DEVICE_INFO is lost, and the state ends IDLE
        // either way.
        ExecutionState state = currentState.get();

        // Taken before the drain, so the log can show how many operations were discarded.
        int queueSize = pendingQueue.size();
        
        // Find the first GET_DEVICE_INFO operation
        // Everything else is discarded
        Queue<QueuedOperation> temp = new ConcurrentLinkedQueue<>();
        boolean foundFirst = false;
        QueuedOperation firstDeviceInfo = null;
        
        while (!pendingQueue.isEmpty()) {
            QueuedOperation op = pendingQueue.poll();
            if (op.type == OperationType.GET_DEVICE_INFO) {
                if (!foundFirst) {
                    foundFirst = true;
                    firstDeviceInfo = op;
                    // Keep the first GET_DEVICE_INFO
                    continue;
                } else {
                    // Skip duplicate GET_DEVICE_INFO
                    continue;
                }
            }
            // Collect other operations (discarded below)
            temp.offer(op);
        }
        
        // Clear temp queue
        temp.clear();
        
        // Add back the first GET_DEVICE_INFO if found
        if (firstDeviceInfo != null) {
            // Queued again and then run at once by executeNextOperationInternal. If it maps to
            // WAITING_DEVICE_INFO, the queue then holds until that completes.
            pendingQueue.offer(firstDeviceInfo);
            Log.d(TAG, "@@@@@@@ Queue cleaned up, kept one GET_DEVICE_INFO operation, queue size: " + pendingQueue.size());
            
            // Set state to IDLE and try to execute next operation
            currentState.set(ExecutionState.IDLE);
            isProcessing.set(false);
            executeNextOperationInternal();
        } else {
            Log.d(TAG, "@@@@@@@ Queue cleaned up, no GET_DEVICE_INFO operation found, queue cleared");
            
            // Set state to IDLE
            currentState.set(ExecutionState.IDLE);
            isProcessing.set(false);
        }
        
        // Log to Firebase using logger with try/catch
        if (logger != null) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("reason", caller != null ? caller : "UNKNOWN");
                params.put("keptDeviceInfo", firstDeviceInfo != null);
                params.put("queueSizeBeforeCleanup", queueSize);
                params.put("finalQueueSize", pendingQueue.size());
                params.put("wasWaitingFor", state != null ? state.toString() : "null");
                logger.logEvent("EmvSwipeReaderOperationQueue_queueCleanup", params);
            } catch (Exception e) {
                Log.e(TAG, "Error logging queueCleanup to Firebase", e);
            }
        }
    }

    // Clear the entire queue
    public void clearQueue(String caller) {
        // Posted like everything else: tasks submitted earlier still run before the clear, and an
        // operation already running is not interrupted.
        executor.execute(() -> {
            int queueSize = pendingQueue.size();
            ExecutionState stateBeforeReset = currentState.get();
            pendingQueue.clear();
            currentState.set(ExecutionState.IDLE);
            isProcessing.set(false);
            Log.d(TAG, "@@@@@@@ Queue cleared from " + caller + ", state reset to IDLE");
            
            // Log to Firebase using logger with try/catch
            if (logger != null) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("source", caller != null ? caller : "unknown");
                    params.put("queueSizeBeforeClear", queueSize);
                    params.put("stateBeforeClear", stateBeforeReset != null ? stateBeforeReset.toString() : "null");
                    logger.logEvent("EmvSwipeReaderOperationQueue_clearQueue", params);
                } catch (Exception e) {
                    Log.e(TAG, "Error logging clearQueue to Firebase", e);
                }
            }
        });
    }

    // Check if queue is empty and no operation is being processed
    public boolean isQueueEmpty() {
        // Still true while a WAITING state is held with nothing queued, because isProcessing
        // covers only the time inside run().
        return pendingQueue.isEmpty() && !isProcessing.get();
    }

    // Get pending queue size
    public int getQueueSize() {
        // ConcurrentLinkedQueue.size() walks the whole queue, and the result may already be stale
        // when read outside the executor thread.
        return pendingQueue.size();
    }

    // Shutdown the queue manager and cleanup resources
    public void shutdown() {
        // Tasks already submitted still run. After this, executeOrQueue, executeNextOperation and
        // clearQueue throw RejectedExecutionException.
        executor.shutdown();
        Log.d(TAG, "@@@@@@@ Executor shutdown");
    }
}
