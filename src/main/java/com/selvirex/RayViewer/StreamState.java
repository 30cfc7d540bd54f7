package com.selvirex.RayViewer;

import java.util.Observable;
import java.util.Observer;

// The streaming state of the application.
// Provides the ability to set the state, or to set it
// only when it does not equal a given value.
public final class StreamState extends Observable {
    private AppState state;

    /**
     * Starts at APP_START without notifying the observer.
     */
    public StreamState(Observer observer) {
        addObserver(observer);
        this.state = AppState.APP_START;
    }

    public final AppState getState() {
        return this.state;
    }

    public final void setState(AppState newState) {
        setState(newState, true);
    }

    /**
     * The state is stored before observers are told. Observers are called synchronously on the
     * calling thread.
     */
    public final void setState(AppState newState, boolean shouldNotify) {
        Logger.debug("streamer-state", "setState = " + newState + ", notifyObservers = " + shouldNotify);
        this.state = newState;
        if (shouldNotify) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Sets the state and notifies unless the current state equals stateToCheckAgainst, and returns
     * whether it did. The current state must not be null, because equals is called on it.
     */
    public final boolean setStateIfNot(AppState stateToSet, AppState stateToCheckAgainst) {
        boolean changed = true;
        if (!this.state.equals(stateToCheckAgainst)) {
            setState(stateToSet, true);
        } else {
            Logger.debug("streamer-state", "setState hold by ifNotState = " + stateToCheckAgainst);
            changed = false;
        }
        return changed;
    }
}
