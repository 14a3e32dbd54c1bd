package fsm;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Stack;

/**
 * Every field is transient. After deserialization only changeSupport is rebuilt, leaving name,
 * currentState and logStream null and debug false.
 */
public abstract class StateContext implements Serializable {
    protected transient String name = "FSMContext";
    protected transient State currentState;
    protected transient String event;
    protected transient State previousState;
    protected transient Stack<State> stateStack;
    protected transient boolean debug;
    protected transient PrintStream logStream;

    // Support for listeners
    private transient PropertyChangeSupport changeSupport;

    //
    // Constructor
    //
    protected StateContext(final State initialState) {
        currentState = initialState;
        event = "";
        previousState = null;
        stateStack = null;
        debug = false;
        logStream = System.err;
        changeSupport = new PropertyChangeSupport(this);
    }

    // Recreates the transient listener support after deserialization
    private void readObject(final ObjectInputStream in) throws IOException,ClassNotFoundException {
        in.defaultReadObject();
        // Without this, setCurrentState and addStateListener would throw NullPointerException on a
        // deserialized context.
        changeSupport = new PropertyChangeSupport(this);
    }

    //
    // Moves the current state to the previous state, leaving the current state null
    //
    public void clearCurrentState() {
        // After this, setCurrentState keeps the cleared state as previousState because
        // currentState is null.
        previousState = currentState;
        currentState = null;
    }

    //
    // Set the internal state to the passed state
    //
    public void setCurrentState(final State state) {
        if (isDebug()) {
            // With debug logging on, state must be non-null.
            getLogStream().println("ENTER STATE     : " + state.getName());
        }
        if (currentState != null) {
            previousState = currentState;
        }
        currentState = state;
        // PropertyChangeSupport fires nothing when old and new are equal and non-null, so
        // re-entering the current state notifies no listener.
        changeSupport.firePropertyChange("State", previousState, state);
    }

    //
    // Adds a PropertyChangeListener
    //
    public void addStateListener(final PropertyChangeListener pcl) {
        changeSupport.addPropertyChangeListener("State", pcl);
    }

    //
    // Returns true if this StateModel is in debug mode and logging outputs are set.
    //
    public boolean isDebug() {
        // Debug output needs both the flag and a stream.
        return (this.debug && this.logStream != null);
    }

    //
    // Returns the destination for logging output.
    //
    public PrintStream getLogStream() {
        // Always return an error stream for the logs, even when null
        if (logStream == null) {
            return System.err;
        } else {
            return logStream;
        }
    }

    //
    // Returns the current event
    //
    public String getEvent() {
        return event;
    }
}
