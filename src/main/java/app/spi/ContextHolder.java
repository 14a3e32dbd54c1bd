package app.spi;

import app.core.StatusContext;

/**
 * Base of the parts that are attached to a status context; the context is set once attached.
 */
public class ContextHolder {
    protected StatusContext context;

    public void setContext(StatusContext context) {
        this.context = context;
    }
}
