// Stand-in for the SMC (State Machine Compiler) runtime, statemap (not served): thrown when the
// current state has no transition for the event.
package statemap;

public final class TransitionUndefinedException extends RuntimeException {
    public TransitionUndefinedException(String reason) { super(reason); }
}
