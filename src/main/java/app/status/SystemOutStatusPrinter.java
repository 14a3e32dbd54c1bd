/*
 * Prints statuses to standard output.
 */
package app.status;

import java.io.PrintStream;

import app.core.StatusContext;

public class SystemOutStatusPrinter extends AbstractStatusPrinter {
    public static void attach(StatusContext context) {
        SystemOutStatusPrinter systemOutStatusPrinter = new
                SystemOutStatusPrinter();
        systemOutStatusPrinter.setContext(context);

        // The printer is started, which replays recent statuses, only if the manager accepts it as
        // a listener; otherwise it stays stopped and prints nothing.
        if (context.getStatusManager().tryAddListener(systemOutStatusPrinter, context)) {
            systemOutStatusPrinter.start();
        }
    }

    @Override
    protected PrintStream getPrintStream() {
        return System.out;
    }
}
