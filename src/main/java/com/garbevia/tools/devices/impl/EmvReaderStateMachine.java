package com.garbevia.tools.devices.impl;

import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State machine for BBDeviceController EMV transaction flow.
 * This class centralizes all state management logic to prevent invalid state transitions
 * and provides a single source of truth for the reader's current state.
 */
public final class EmvReaderStateMachine {
    private static final String TAG = EmvReaderStateMachine.class.getName();
    /**
     * Shared by all instances. While it is null, transitions and events are logged to LogCat only.
     */
    private static EmvSwipeReader.LogConsumer logger = null;
    
    /**
     * States in the EMV transaction flow
     */
    public enum State {
        /**
         * USB is disconnected, device is not connected
         */
        DISCONNECTED,
        
        /**
         * USB stop requested, waiting for stop confirmation
         */
        USB_DETACHING,
        
        /**
         * Waiting for USB connection to start
         */
        WAITING_USB_START,
        
        /**
         * USB is connected, waiting for device info
         */
        WAITING_DEVICE_INFO,
        
        /**
         * Device is ready for new transactions
         */
        READY,
        
        /**
         * Waiting for card to be presented (after startCheckCard)
         */
        WAITING_CHECK_CARD,
        
        /**
         * Waiting for EMV transaction to start (after startEmv)
         */
        WAITING_EMV_START,
        
        /**
         * Waiting for user to set amount (after onRequestSetAmount)
         */
        WAITING_SET_AMOUNT,
        
        /**
         * Waiting for card in EMV mode (after setAmount)
         */
        WAITING_EMV_LISTEN,
        
        /**
         * Waiting for user to swipe, insert, or tap card
         */
        WAITING_SWIPE_OR_INSERT_OR_TAP,
        
        /**
         * Processing transaction (onWaitingProcess)
         */
        WAITING_PROCESSING,
        
        /**
         * Authorizing transaction (onWaitingAuthorising)
         */
        WAITING_AUTHORIZING,
        
        /**
         * Waiting for final confirmation of transaction details
         */
        WAITING_FINAL_CONFIRM,
        
        /**
         * Waiting to send online process result to device
         */
        WAITING_SEND_ONLINE_PROCESS_RESULT,
        
        /**
         * Waiting for EMV transaction result from device
         */
        WAITING_TRANSACTION_RESULT,
        
        /**
         * Waiting for cancel check card confirmation
         */
        WAITING_CANCEL_CHECK_CARD,
        
        /**
         * Waiting for cancel check card confirmation (for device info)
         */
        WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO,
        
        /**
         * Waiting for cancel check card confirmation (for start device)
         */
        WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE,
        
        /**
         * Waiting for device reset completion
         */
        WAITING_DEVICE_RESET,
        
        /**
         * Waiting for device reboot
         */
        WAITING_DEVICE_REBOOT,
        
        /**
         * Error state
         */
        ERROR
    }
    
    /**
     * Events that trigger state transitions
     */
    public enum Event {
        // USB events
        RECEIVED_USB_CONNECTED,
        RECEIVED_USB_DISCONNECTED,
        RECEIVED_USB_DETACHED,
        
        // Device info events
        RECEIVED_DEVICE_INFO,
        
        // Request events (from application)
        REQUEST_USB_START,
        REQUEST_USB_STOP,
        REQUEST_GET_DEVICE_INFO,
        REQUEST_CHECK_CARD,
        REQUEST_START_EMV,
        REQUEST_CANCEL_CHECK_CARD,
        REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE,
        REQUEST_RESET_DEVICE,
        REQUEST_START_NFC,
        REQUEST_STOP_NFC,
        REQUEST_POWER_DOWN,

        // Received callback events
        RECEIVED_WAITING_FOR_CARD,
        RECEIVED_CHECK_CARD_RESULT,
        RECEIVED_SET_AMOUNT_REQUEST,
        RECEIVED_FINAL_CONFIRM_REQUEST,
        RECEIVED_ONLINE_PROCESS_REQUEST,
        RECEIVED_TRANSACTION_RESULT,
        RECEIVED_CANCEL_CHECK_CARD_RESULT,

        // Application response events
        REQUEST_SET_AMOUNT,
        REQUEST_CANCEL_SET_AMOUNT,
        REQUEST_FINAL_CONFIRM,
        REQUEST_ONLINE_PROCESS_RESULT,

        // Display events
        RECEIVED_DISPLAY_PRESENT_CARD,
        RECEIVED_DISPLAY_PROCESSING,
        RECEIVED_DISPLAY_AUTHORIZING,
        
        // Device events
        RECEIVED_DEVICE_RESET,
        
        // Error event
        RECEIVED_ERROR
    }
    
    // Shared listeners and transaction context
    private static final List<StateChangeListener> listeners = new ArrayList<>();
    /**
     * Static, like the listener list. Every instance shares one context and one set of listeners
     * while each keeps its own state, so resetting or completing on any instance clears data that
     * another instance may be reading.
     */
    private static final TransactionContext context = new TransactionContext();
    
    // Current state
    private State state = State.DISCONNECTED;
    
    /**
     * Get the transaction context for sharing data between states.
     */
    public static synchronized TransactionContext getContext() {
        return context;
    }
    
    /**
     * Set the logger for state machine events and API calls.
     */
    public static void setLogger(EmvSwipeReader.LogConsumer logger) {
        EmvReaderStateMachine.logger = logger;
    }
    
    /**
     * Add a listener to receive state change notifications.
     */
    public static synchronized void addListener(StateChangeListener listener) {
        if (listener == null) return;
        // Duplicates are detected by equals through contains, and null is ignored, so each
        // registered listener is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove a listener from receiving state change notifications.
     */
    public static synchronized void removeListener(StateChangeListener listener) {
        // Removing a listener that is not registered, or null, leaves the list unchanged.
        listeners.remove(listener);
    }
    
    /**
     * Set the listener to receive state change notifications.
     * @param listener Listener to receive state change notifications
     * @deprecated Use {@link #addListener(StateChangeListener)} instead
     */
    @Deprecated
    public static synchronized void setListener(StateChangeListener listener) {
        // This also drops every listener registered through addListener, including ones added by
        // other callers.
        listeners.clear(); // Clear to maintain backward compatibility
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    /**
     * Get the current state.
     */
    public synchronized State getState() {
        return state;
    }
    
    /**
     * Reset the state machine to DISCONNECTED state.
     * This should be called when USB is disconnected.
     */
    public synchronized void resetToDisconnected() {
        // Only the state and the shared context change. Listeners are not notified, and the
        // transition is logged with a null event.
        State oldState = state;
        state = State.DISCONNECTED;
        context.reset();
        if (oldState != state) {
            logStateTransition(oldState, state, null, null);
        }
    }
    
    /**
     * Process an event and update the state.
     * Returns the new state after processing the event.
     */
    public synchronized State processEvent(Event event) {
        return processEvent(event, null);
    }
    
    /**
     * Process an event with associated data and update the state.
     * Returns the new state after processing the event.
     */
    public synchronized State processEvent(Event event, Object result) {
        State oldState = state;
        
        // Update context based on event and result
        updateTransactionContext(event, result);
        
        // Process the event
        State newState = transition(state, event, result);
        state = newState;
        
        // Reset context when completing a transaction
        if (state == State.DISCONNECTED || 
            (isTransactionState(oldState) && state == State.READY)) {
            // This reset runs before any listener is notified, so inside onStateChanged and
            // onTransactionComplete every context field is already null. The transaction result
            // reaches listeners only through the argument built from this call's result. For
            // example, RECEIVED_TRANSACTION_RESULT in WAITING_TRANSACTION_RESULT stores the result
            // in the context, moves to READY, and the result is cleared again here.
            context.reset();
        }
        
        if (oldState != state) {
            logStateTransition(oldState, state, event, result);

            // Notify all listeners
            List<StateChangeListener> listenersCopy;
            synchronized (EmvReaderStateMachine.class) {
                // The copy lets a listener add or remove listeners from inside its callback
                // without disturbing the loops below. The class lock is the same one taken by
                // addListener, removeListener and setListener.
                listenersCopy = new ArrayList<>(listeners);
            }

            // Notify state change to all listeners
            for (StateChangeListener l : listenersCopy) {
                // A listener that throws is logged and skipped, and the remaining listeners are
                // still notified.
                try {
                    // Callbacks run while this instance's monitor is held, so another thread
                    // calling processEvent or any state query on this instance waits until every
                    // listener has returned.
                    l.onStateChanged(oldState, state, event);
                } catch (Exception e) {
                    Log.e(TAG, "Error in listener.onStateChanged", e);
                }
            }

            // Notify transaction complete if transitioning from transaction state to READY
            if (isTransactionState(oldState) && state == State.READY) {
                for (StateChangeListener l : listenersCopy) {
                    try {
                        // Only RECEIVED_TRANSACTION_RESULT passes its data on. Completions caused
                        // by RECEIVED_CHECK_CARD_RESULT, REQUEST_CANCEL_SET_AMOUNT or a cancel
                        // confirmation report null.
                        Object txResult = (event == Event.RECEIVED_TRANSACTION_RESULT) ? result : null;
                        l.onTransactionComplete(txResult);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in listener.onTransactionComplete", e);
                    }
                }
            }

            // Notify error if state is ERROR
            if (state == State.ERROR) {
                // onError fires only on entering ERROR. A further RECEIVED_ERROR while already in
                // ERROR only updates context.errorMessage and is logged as an event with no state
                // change.
                for (StateChangeListener l : listenersCopy) {
                    try {
                        Object errorData = (event == Event.RECEIVED_ERROR) ? result : null;
                        l.onError(errorData);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in listener.onError", e);
                    }
                }
            }
        } else if (event != null) {
            // Even if state didn't change, log the event to show it was processed
            logEventReceived(oldState, event, result);
        }
        
        return state;
    }
    
    /**
     * Update transaction context based on event and result.
     */
    private void updateTransactionContext(Event event, Object result) {
        // This guard is needed because switching on a null enum throws NullPointerException.
        if (event == null) return;
        
        try {
            switch (event) {
                case RECEIVED_ERROR:
                    // The previous errorMessage is kept when the error carries no data. Non-String
                    // data is stored through toString.
                    if (result instanceof String) {
                        context.errorMessage = (String) result;
                    } else if (result != null) {
                        context.errorMessage = result.toString();
                    }
                    break;
                case RECEIVED_ONLINE_PROCESS_REQUEST:
                    if (result instanceof String) {
                        context.tlvData = (String) result;
                    }
                    break;
                case RECEIVED_TRANSACTION_RESULT:
                    // Overwritten even when result is null, unlike cardType.
                    context.result = result;
                    break;
                case RECEIVED_CHECK_CARD_RESULT:
                    // A null check-card result keeps the previous cardType.
                    if (result != null) {
                        context.cardType = result;
                    }
                    break;
                // Other events can be added as needed
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating transaction context", e);
        }
    }
    
    /**
     * Check if the state is a transaction state
     */
    private boolean isTransactionState(State state) {
        // The three cancel-waiting states count as transaction states. A cancel confirmed back to
        // READY therefore also fires onTransactionComplete with a null result and clears the
        // context. ERROR, WAITING_DEVICE_RESET and WAITING_DEVICE_INFO are not listed, so
        // returning to READY from them does neither.
        return state == State.WAITING_CHECK_CARD ||
               state == State.WAITING_EMV_START ||
               state == State.WAITING_SET_AMOUNT ||
               state == State.WAITING_EMV_LISTEN ||
               state == State.WAITING_SWIPE_OR_INSERT_OR_TAP ||
               state == State.WAITING_PROCESSING ||
               state == State.WAITING_AUTHORIZING ||
               state == State.WAITING_FINAL_CONFIRM ||
               state == State.WAITING_SEND_ONLINE_PROCESS_RESULT ||
               state == State.WAITING_TRANSACTION_RESULT ||
               state == State.WAITING_CANCEL_CHECK_CARD ||
               state == State.WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO ||
               state == State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;
    }
    
    /**
     * Check if a transaction is currently in progress
     */
    public synchronized boolean isTransactionInProgress() {
        return isTransactionState(state);
    }
    
    /**
     * Check if a transaction is being processed (after card is presented)
     */
    public synchronized boolean isTransactionProcessing() {
        return state == State.WAITING_PROCESSING ||
               state == State.WAITING_AUTHORIZING ||
               state == State.WAITING_SEND_ONLINE_PROCESS_RESULT ||
               state == State.WAITING_TRANSACTION_RESULT;
    }
    
    /**
     * Check if transaction can be started (device is ready)
     */
    public synchronized boolean canStartTransaction() {
        return state == State.READY;
    }
    
    /**
     * Check if transaction can be canceled
     */
    public synchronized boolean canCancel() {
        // The four processing states are decided here before the switch; they are also listed
        // below with the same result.
        if (isTransactionProcessing()) {
            return false;
        }
        // Any state not listed here falls to default and returns true, so a newly added state is
        // cancelable until it is listed. Today true is returned only for WAITING_CHECK_CARD,
        // WAITING_EMV_START, WAITING_SET_AMOUNT, WAITING_EMV_LISTEN,
        // WAITING_SWIPE_OR_INSERT_OR_TAP and WAITING_FINAL_CONFIRM.
        switch (state) {
            case DISCONNECTED:
            case USB_DETACHING:
            case WAITING_USB_START:
            case WAITING_DEVICE_INFO:
            case READY:
            case WAITING_PROCESSING:
            case WAITING_AUTHORIZING:
            case WAITING_SEND_ONLINE_PROCESS_RESULT:
            case WAITING_TRANSACTION_RESULT:
            case WAITING_CANCEL_CHECK_CARD:
            case WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO:
            case WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE:
            case WAITING_DEVICE_RESET:
            case WAITING_DEVICE_REBOOT:
            case ERROR:
                return false;
            default:
                return true;
        }
    }
    
    /**
     * Check if a transaction is in progress or being processed.
     */
    public synchronized boolean isOpen() {
        // Every processing state is also a transaction state, so this returns the same value as
        // isTransactionInProgress().
        return isTransactionInProgress() || isTransactionProcessing();
    }
    
    /**
     * Check if device is currently connecting.
     * This is true when WAITING_USB_START or WAITING_DEVICE_INFO.
     */
    public synchronized boolean isConnecting() {
        return state == State.WAITING_USB_START || state == State.WAITING_DEVICE_INFO;
    }
    
    /**
     * Check if device is connected.
     * This is true when the state is not DISCONNECTED or USB_DETACHING.
     */
    public synchronized boolean isConnected() {
        // This is also true for ERROR, WAITING_USB_START and every transaction or reset state, so
        // it does not mean device info has been received. isFullyConnected covers that.
        return state != State.DISCONNECTED && state != State.USB_DETACHING;
    }
    
    /**
     * Check if device is fully connected and ready (connected and not in a transient state).
     * This is true when the state is READY or in any operation state (device reset, device reboot, transaction).
     * Device is in READY state after successfully obtaining device info and being fully connected.
     */
    public synchronized boolean isFullyConnected() {
        // False for DISCONNECTED, USB_DETACHING, WAITING_USB_START, WAITING_DEVICE_INFO and ERROR.
        return state == State.READY || isTransactionInProgress() || isTransactionProcessing()
                || state == State.WAITING_DEVICE_RESET || state == State.WAITING_DEVICE_REBOOT;
    }
    
    /**
     * Check if USB is currently detaching.
     */
    public synchronized boolean isUsbDetaching() {
        return state == State.USB_DETACHING;
    }
    
    /**
     * Check if device reset is in progress.
     */
    public synchronized boolean isResetting() {
        return state == State.WAITING_DEVICE_RESET;
    }
    
    /**
     * Check if device reboot is in progress.
     */
    public synchronized boolean isRebooting() {
        return state == State.WAITING_DEVICE_REBOOT;
    }

    /**
     * Convert a DisplayText to a state machine Event.
     * @param displayText The display text enum from the SDK
     * @return The corresponding state machine event, or null if unknown
     */
    public static Event displayTextToEvent(BBDeviceController.DisplayText displayText) {
        if (displayText == null) return null;
        // Only three display texts map to events and all others return null. Passing null to
        // processEvent has no effect.
        switch (displayText) {
            case PRESENT_CARD: return Event.RECEIVED_DISPLAY_PRESENT_CARD;
            case PROCESSING: return Event.RECEIVED_DISPLAY_PROCESSING;
            case AUTHORISING: return Event.RECEIVED_DISPLAY_AUTHORIZING;
            default: return null;
        }
    }

    /**
     * Internal transition function that determines the next state based on current state and event.
     */
    private State transition(State currentState, Event event, Object result) {
        // A null event changes nothing, and processEvent then neither notifies listeners nor logs.
        if (event == null) {
            return currentState; // No event, no state change
        }

        // Handle special events that can occur from any state
        if (event == Event.RECEIVED_USB_DISCONNECTED) {
            // The context is cleared here and again in processEvent once the state is
            // DISCONNECTED; either one alone empties it.
            context.reset();
            return State.DISCONNECTED;
        }
        // When the state is already DISCONNECTED or USB_DETACHING, this falls through to the state
        // switch. Neither state handles REQUEST_USB_STOP there, so the state stays unchanged.
        if (event == Event.REQUEST_USB_STOP) {
            // Only transition to USB_DETACHING if not already disconnected or detaching
            if (currentState != State.DISCONNECTED && currentState != State.USB_DETACHING) {
                return State.USB_DETACHING;
            }
        }
        
        // A detach leads to USB_DETACHING, not DISCONNECTED. DISCONNECTED is reached only through
        // RECEIVED_USB_DISCONNECTED, an error in WAITING_USB_START, or resetToDisconnected. From
        // DISCONNECTED this event falls through and is ignored.
        if (event == Event.RECEIVED_USB_DETACHED) {
            // Only transition if not already disconnected
            if (currentState != State.DISCONNECTED) {
                context.reset();
                return State.USB_DETACHING;
            }
        }

        // Handle state-specific transitions
        switch (currentState) {
            case DISCONNECTED:
                if (event == Event.REQUEST_USB_START) {
                    return State.WAITING_USB_START;
                }
                if (event == Event.RECEIVED_USB_CONNECTED) {
                    return State.WAITING_DEVICE_INFO;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case USB_DETACHING:
                if (event == Event.RECEIVED_USB_CONNECTED) {
                    return State.WAITING_DEVICE_INFO;
                }
                if (event == Event.REQUEST_USB_START) {
                    return State.WAITING_USB_START;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_USB_START:
                if (event == Event.RECEIVED_USB_CONNECTED) {
                    return State.WAITING_DEVICE_INFO;
                }
                // A failed start goes back to DISCONNECTED rather than ERROR, so no onError is
                // fired and processEvent clears the context.
                if (event == Event.RECEIVED_ERROR) {
                    return State.DISCONNECTED;
                }
                break;

            case WAITING_DEVICE_INFO:
                if (event == Event.RECEIVED_DEVICE_INFO) {
                    return State.READY;
                }
                // A cancel during connection waits for its confirmation and then resumes waiting
                // for device info instead of going to READY.
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case READY:
                if (event == Event.REQUEST_GET_DEVICE_INFO) {
                    return State.WAITING_DEVICE_INFO;
                }
                if (event == Event.REQUEST_CHECK_CARD) {
                    return State.WAITING_CHECK_CARD;
                }
                if (event == Event.REQUEST_START_EMV) {
                    return State.WAITING_EMV_START;
                }
                // REQUEST_START_NFC and REQUEST_STOP_NFC and REQUEST_POWER_DOWN don't change state - they're controller operations
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD;
                }
                if (event == Event.REQUEST_RESET_DEVICE) {
                    return State.WAITING_DEVICE_RESET;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_CHECK_CARD:
                if (event == Event.RECEIVED_WAITING_FOR_CARD) {
                    // Returning the same state means no listener is notified; the event is only
                    // logged.
                    return currentState; // Stay in same state, just update info
                }
                if (event == Event.RECEIVED_CHECK_CARD_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE) {
                    return State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_EMV_START:
                if (event == Event.RECEIVED_SET_AMOUNT_REQUEST) {
                    return State.WAITING_SET_AMOUNT;
                }
                if (event == Event.RECEIVED_DISPLAY_PRESENT_CARD) {
                    return State.WAITING_SWIPE_OR_INSERT_OR_TAP;
                }
                if (event == Event.RECEIVED_DISPLAY_PROCESSING) {
                    return State.WAITING_PROCESSING;
                }
                if (event == Event.RECEIVED_DISPLAY_AUTHORIZING) {
                    return State.WAITING_AUTHORIZING;
                }
                if (event == Event.RECEIVED_FINAL_CONFIRM_REQUEST) {
                    return State.WAITING_FINAL_CONFIRM;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE) {
                    return State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;
                }
                if (event == Event.RECEIVED_CHECK_CARD_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_SET_AMOUNT:
                if (event == Event.REQUEST_SET_AMOUNT) {
                    return State.WAITING_EMV_LISTEN;
                }
                if (event == Event.REQUEST_CANCEL_SET_AMOUNT) {
                    return State.READY;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE) {
                    return State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_EMV_LISTEN:
                if (event == Event.RECEIVED_DISPLAY_PRESENT_CARD) {
                    return State.WAITING_SWIPE_OR_INSERT_OR_TAP;
                }
                if (event == Event.RECEIVED_DISPLAY_PROCESSING) {
                    return State.WAITING_PROCESSING;
                }
                if (event == Event.RECEIVED_DISPLAY_AUTHORIZING) {
                    return State.WAITING_AUTHORIZING;
                }
                if (event == Event.RECEIVED_FINAL_CONFIRM_REQUEST) {
                    return State.WAITING_FINAL_CONFIRM;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE) {
                    return State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;
                }
                if (event == Event.RECEIVED_CHECK_CARD_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_SWIPE_OR_INSERT_OR_TAP:
                if (event == Event.RECEIVED_DISPLAY_PROCESSING) {
                    return State.WAITING_PROCESSING;
                }
                if (event == Event.RECEIVED_DISPLAY_AUTHORIZING) {
                    return State.WAITING_AUTHORIZING;
                }
                if (event == Event.RECEIVED_FINAL_CONFIRM_REQUEST) {
                    return State.WAITING_FINAL_CONFIRM;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE) {
                    return State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;
                }
                if (event == Event.RECEIVED_CHECK_CARD_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            // No cancel event is accepted while processing or authorising, so
            // REQUEST_CANCEL_CHECK_CARD leaves the state unchanged here.
            case WAITING_PROCESSING:
            case WAITING_AUTHORIZING:
                if (event == Event.RECEIVED_ONLINE_PROCESS_REQUEST) {
                    return State.WAITING_SEND_ONLINE_PROCESS_RESULT;
                }
                if (event == Event.RECEIVED_FINAL_CONFIRM_REQUEST) {
                    // In case confirmation is required during processing/authorising
                    return State.WAITING_FINAL_CONFIRM;
                }
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_FINAL_CONFIRM:
                // After confirmation the flow goes back to WAITING_PROCESSING, so another
                // final-confirm request or an online process request can follow from there.
                if (event == Event.REQUEST_FINAL_CONFIRM) {
                    return State.WAITING_PROCESSING;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD) {
                    return State.WAITING_CANCEL_CHECK_CARD;
                }
                if (event == Event.REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE) {
                    return State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_SEND_ONLINE_PROCESS_RESULT:
                // The application's REQUEST_ONLINE_PROCESS_RESULT, a transaction result arriving
                // first or an error leaves this state.
                if (event == Event.REQUEST_ONLINE_PROCESS_RESULT) {
                    return State.WAITING_TRANSACTION_RESULT;
                }
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_TRANSACTION_RESULT:
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_CANCEL_CHECK_CARD:
                if (event == Event.RECEIVED_CANCEL_CHECK_CARD_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO:
                if (event == Event.RECEIVED_CANCEL_CHECK_CARD_RESULT) {
                    return State.WAITING_DEVICE_INFO; // Continue waiting for device info
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE:
                if (event == Event.RECEIVED_CANCEL_CHECK_CARD_RESULT) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case ERROR:
                // From ERROR, allow recovery actions
                if (event == Event.RECEIVED_USB_CONNECTED) {
                    return State.WAITING_DEVICE_INFO;
                }
                if (event == Event.REQUEST_USB_START) {
                    return State.WAITING_USB_START;
                }
                // Allow transitions from transaction states (to recover from queued callbacks)
                if (event == Event.RECEIVED_ONLINE_PROCESS_REQUEST) {
                    return State.WAITING_SEND_ONLINE_PROCESS_RESULT;
                }
                // Leaving ERROR for READY does not count as a transaction completion, because
                // ERROR is not a transaction state. No onTransactionComplete fires and the context
                // is not reset.
                if (event == Event.RECEIVED_TRANSACTION_RESULT) {
                    return State.READY;
                }
                // Other transaction events can be ignored in ERROR state
                break;

            case WAITING_DEVICE_RESET:
                // RECEIVED_DEVICE_RESET is accepted only in this state. Going from here to READY
                // fires no completion callback.
                if (event == Event.RECEIVED_DEVICE_RESET) {
                    return State.READY;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;

            case WAITING_DEVICE_REBOOT:
                // After reboot, device will reconnect - transition to WAITING_DEVICE_INFO
                if (event == Event.RECEIVED_USB_CONNECTED) {
                    return State.WAITING_DEVICE_INFO;
                }
                if (event == Event.RECEIVED_ERROR) {
                    return State.ERROR;
                }
                break;
        }

        // If no transition matches, stay in current state
        return currentState;
    }
    
    /**
     * Log state transition to SDK logger and LogCat
     */
    private void logStateTransition(State oldState, State newState, Event event, Object data) {
        String logMessage = String.format("State transition: %s -> %s (event: %s)", 
            oldState, newState, event != null ? event : "null");
        
        // Log to Android LogCat
        Log.d(TAG, "@@@@@@@@@@@@@@@@ " + logMessage);
        
        // Log to SDK logger
        if (logger != null) {
            // A failure inside the external logger is caught here so it cannot interrupt
            // processEvent or the listener notifications that follow.
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("old_state", oldState != null ? oldState.toString() : "null");
                params.put("new_state", newState != null ? newState.toString() : "null");
                params.put("event", event != null ? event.toString() : "null");
                // Data is recorded through toString and omitted when null or when it holds card data.
                if (data != null && event != Event.RECEIVED_ONLINE_PROCESS_REQUEST) {
                    params.put("data", data.toString());
                }
                logger.logEvent("EmvReaderStateMachine_stateTransition", params);
            } catch (Exception e) {
                Log.e(TAG, "Error logging state transition to Firebase", e);
            }
        }
    }
    
    /**
     * Log event received (even when state doesn't change)
     */
    private void logEventReceived(State state, Event event, Object data) {
        String logMessage = String.format("Event received (no state change): state=%s, event=%s", 
            state, event != null ? event : "null");
        
        // Log to Android LogCat
        Log.d(TAG, "@@@@@@@@@@@@@@@@ " + logMessage);
        
        // Log to SDK logger
        if (logger != null) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("state", state != null ? state.toString() : "null");
                params.put("event", event != null ? event.toString() : "null");
                if (data != null && event != Event.RECEIVED_ONLINE_PROCESS_REQUEST) {
                    params.put("data", data.toString());
                }
                logger.logEvent("EmvReaderStateMachine_eventReceived", params);
            } catch (Exception e) {
                Log.e(TAG, "Error logging event to Firebase", e);
            }
        }
    }
    
    /**
     * Listener interface for receiving state change notifications.
     */
    public interface StateChangeListener {
        /**
         * Called when state changes
         * @param oldState Previous state
         * @param newState New state
         * @param event Event that triggered the transition
         */
        void onStateChanged(State oldState, State newState, Event event);
        
        /**
         * Called when transaction completes (transitions from transaction state to READY)
         * @param result Transaction result data (may be null)
         */
        void onTransactionComplete(Object result);
        
        /**
         * Called when error occurs (transitions to ERROR state)
         * @param errorData Error data or message
         */
        void onError(Object errorData);
    }
    
    /**
     * Transaction context for sharing data between states
     */
    public static class TransactionContext {
        public String amount;
        public String currencyCode;
        public Object cardType;
        public Boolean isSwipeEnabled;
        public Boolean isChipEnabled;
        public Boolean isContactlessEnabled;
        public String tlvData;  // For ONLINE_PROCESS_REQUEST
        public String batchData;
        public Object result;  // For transaction results
        public String errorMessage;
        
        /**
         * Clears every field, including those this class never assigns itself.
         */
        public void reset() {
            amount = null;
            currencyCode = null;
            cardType = null;
            isSwipeEnabled = null;
            isChipEnabled = null;
            isContactlessEnabled = null;
            tlvData = null;
            batchData = null;
            result = null;
            errorMessage = null;
        }
    }
}
