/*
 * Wraps an IntervalCalculator in an RWAsyncJob with a fixed tag. The static register method builds
 * the job and enqueues it in one call.
 */
package app.jobs2;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.core.metrics.IntervalCalculator;

public class IntervalCalculatorRegisterJob extends RWAsyncJob {
    public IntervalCalculatorRegisterJob(IntervalCalculator calc) {
        this.calculator = calc;
        this.setTag("com.evdetor.mobile.lib.jobs.IC_REGISTER");
    }

    public static void register(IntervalCalculator calc) {
        new IntervalCalculatorRegisterJob(calc).enqueue();
    }

    public IntervalCalculator calculator;
}
