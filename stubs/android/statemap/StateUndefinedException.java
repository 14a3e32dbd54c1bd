// Stand-in for the SMC (State Machine Compiler) runtime, statemap (not served): thrown when a state
// machine is asked for its state before it has one.
package statemap;

public final class StateUndefinedException extends RuntimeException {
    public StateUndefinedException() { super(); }
}
