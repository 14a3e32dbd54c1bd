/*
 * Async job type with no behaviour of its own beyond what RWAsyncJob provides.
 */
package com.evdetor.mobile.lib.jobs;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

public class EmptyAsyncJob extends RWAsyncJob {
}
