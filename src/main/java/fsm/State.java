package fsm;

import java.io.Serializable;

/**
 * No equals override, so states compare by identity.
 */
public abstract class State implements Serializable {
    /**
     * new Integer creates instances distinct from Integer.valueOf values, so compare these with
     * equals, not ==.
     */
    public static final Integer ZERO = new Integer(0);
    public static final Integer ONE = new Integer(1);
    public static final Integer TWO = new Integer(2);

    private final String name;
    private final int code;

    /**
     * Creates an instance of the <code>State</code> with specific name.
     *
     * @param newName the character sequence describing the state
     * @param newCode the integer code of the state
     */
    protected State(final String newName, final int newCode){
      this.name = newName;
      this.code = newCode;
    }

    /**
     * Returns the code of the state
     */
   public int getCode() {
      return code;
   }

    /**
     * Returns the name of the state
     */
    public String getName() {
        return name;
    }
    /**
     * Returns the name of the state for printing
     */
    @Override
    public String toString(){
        return name;
    }
}
