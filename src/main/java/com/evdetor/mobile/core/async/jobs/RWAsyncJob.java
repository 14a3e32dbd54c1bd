package com.evdetor.mobile.core.async.jobs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdetor.mobile.core.async.AsyncJobExecutor;
import com.evdetor.mobile.core.async.AsyncRequestHandler;

import logging.Logger2;
import base.AppDispatchers;
import sync.JobStarter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * This provides the ability to execute a job in a background thread using the
 * {@link AsyncJobExecutor}.
 * 
 */
public class RWAsyncJob{
  public enum Priority {
    Low,
    Normal,
    High
  }

  public interface Callback<T extends RWAsyncJob> {
    public void onComplete(T result);
  }

  /**
   * The key joins handler class name, method name and job class name. A lookup that found nothing
   * is stored as noMethodMarker so it is not repeated.
   */
  private static HashMap<String, Method> methodCache = new HashMap<String, Method>(50);
  /**
   * Any existing Method can serve as the sentinel; it is only ever compared by identity.
   */
  private static Method noMethodMarker = RWAsyncJob.class.getMethods()[0];

  private String tag;
  private String key;
  private AsyncRequestHandler resultTarget;
  private Callback successCallback;
  private Callback errorCallback;

  public boolean canceled = false;
  protected String error = null;
  protected int responseCode;

  /**
   * Shared by both callbacks, so at most one of them runs, and only once, per job, even when
   * deliver is called for several handlers.
   */
  private boolean notified = false;

  /**
   * Invoke a handler method on the source object for this job.
   *
   * The method is looked up by name on the source's class, taking this job's
   * class as its parameter. If none is found, the superclasses of this job are
   * tried in turn. Lookup results are cached.
   *
   * If there is no function available, nothing is executed and the system fails
   * silently.
   *
   * @param source The handler object to invoke the method on.
   * @param fnName The function name to execute
   */
  protected void invokeHandler(AsyncRequestHandler source, String fnName){
    if(source == null){
      return;
    }

    Class<?> klass = getClass();
    String methodHash = source.getClass().getName() + fnName + klass.getName();

    // Check if we out point to something that doesn't resolve to anything.
    Method cachedMethod = methodCache.get(methodHash);
    if(cachedMethod == noMethodMarker){
      return;
    }

    Method m = null;
    boolean exit = false;
    boolean cachable = true;

    // Traverse up the class hierarchy until we find something to call
    while(!exit && klass != null) {
      try {
        // If one wasn't found in the cache look it up in the classes methods
        if(cachedMethod == null) {
          cachable = false;

          // Reflect on the method we're planning to invoke and see if we can execute it.
          m = source.getClass().getMethod(fnName, klass);
        } else {
          m = cachedMethod;
        }

        // Invoke it with the current object as the parameter (for named delegation). Handlers are often private or
        // anonymous classes: Android's runtime calls their public methods by reflection, the JVM only once allowed.
        m.setAccessible(true);
        m.invoke(source, this);

        if(cachable) {
          exit = true;
        } else {
          // Stored under the key of the job's own class even when found for a superclass, so later
          // calls skip the walk.
          methodCache.put(methodHash, m);

          exit = true;
        }
      } catch (NoSuchMethodException e) {
        // Retry with the parent job type. Once past Object, the key is marked as having no handler
        // method.
        klass = klass.getSuperclass();
        if(klass == null) {
          methodCache.put(methodHash, noMethodMarker);
        }

        cachedMethod = null;
      } catch (SecurityException e) {
        // Crash on dev builds and crashlytics on production
        if (AppDispatchers.getInstance().isDebugBuild()) {
          throw new RuntimeException(e);
        } else {
          FirebaseCrashlytics.getInstance().recordException(e);
          exit = true;
        }
      } catch (IllegalArgumentException e) {
        // Crash on dev builds and crashlytics on production
        if(AppDispatchers.getInstance().isDebugBuild()) {
          throw new RuntimeException(e);
        } else {
          FirebaseCrashlytics.getInstance().recordException(e);
          exit = true;
        }
      } catch (IllegalAccessException e) {
        // Crash on dev builds and crashlytics on production
        if (AppDispatchers.getInstance().isDebugBuild()) {
          throw new RuntimeException(e);
        } else {
          FirebaseCrashlytics.getInstance().recordException(e);
          exit = true;
        }
      } catch (InvocationTargetException e) {
        // Crash on dev builds and crashlytics on production
        if (AppDispatchers.getInstance().isDebugBuild()) {
          throw new RuntimeException(e);
        } else {
          FirebaseCrashlytics.getInstance().recordException(e);
          exit = true;
        }
      }
    }
  }

  /**
   * This will send the response from the job to the {@link AsyncRequestHandler}.
   * If there is no {@link AsyncRequestHandler}, it will instead notify only
   * the callback, if available.
   * 
   * @param handler The {@link AsyncRequestHandler} that initiated this job.
   */
  public void deliver(AsyncRequestHandler handler) {
    // Canceled jobs deliver nothing, not even their callbacks.
    if (canceled) {
      Logger2.debug("Canceled!");
      return;
    }

    if (hasNoError()) {
      if (successCallback != null && !notified) {
        successCallback.onComplete(this);
        notified = true;
      }

      if (handler != null) {
        String callbackName = getSuccessMethodName();

        invokeHandler(handler, callbackName);
      }
    } else {
      // An offline failure also enqueues a sync job before the error is reported.
      if (isOffline()){
        new JobStarter(this).setTag("com.evdetor.mobile.activity.HelpfulAppCompatActivity.DataSync").enqueue();
      }

      Logger2.debug("Error: %s", error);

      notifyFailure();

      String callbackName = getErrorMethodName();
      // handler may be null here; invokeHandler then returns early, so only the error callback
      // runs.
      invokeHandler(handler, callbackName);
    }
  }

  /**
   * Notifies the error callback one time.
   */
  protected void notifyFailure() {
    if (errorCallback != null && !notified) {
      errorCallback.onComplete(this);
      notified = true;
    }
  }

  /**
   * This determines the execution method of the job. Override this function
   * to provide additional details to the {@link AsyncJobExecutor}. This
   * occurs inside the worker thread.
   */
  public void doWork() {

  }

  /**
   *  Enqueue this RWAsyncJob for execution in a background Thread.
   */
  public void enqueue(){
    // Jobs enqueued before the executor exists, or after reset, are dropped without notice.
    AsyncJobExecutor executor = AsyncJobExecutor.peekInstance();
    if(executor != null){
      executor.execute(this);
    }
  }

  /**
   * @return True if the job failed with the offline error.
   */
  public boolean isOffline() {
    return "com.evdetor.mobile.lib.error.OFFLINE" == error;
  }

  /**
   * @return The resulting response code from the IO request.
   */
  public int getResponseCode() {
    return responseCode;
  }

  /**
   * This will evaluate the job's response to see if it was successful and
   * returned a valid 2xx number code. 
   * 
   * @return Boolean if this has a valid response code.
   */
  public boolean isHttpOk() {
    // Example: 204 with no error is OK; 200 with an error set is not, and neither is 302.
    return hasNoError() && responseCode >= 200 && responseCode <= 299;
  }

  /**
   * Override what method is invoked on success of the job.
   *
   * @return The name of the callback function if the request completes
   * successfully.
   */
  protected String getSuccessMethodName(){
    return "onRequestOk";
  }

  /**
   * @return The grouping tag to dispatch-to.
   */
  public String getTag(){
    return this.tag;
  }

  /**
   * @return Does the job have an Callback handler associated with it?
   */
  public boolean hasCallback() {
    return successCallback != null || errorCallback != null;
  }

  public RWAsyncJob setKey(String key) {
    this.key = key;

    return this;
  }

  /**
   * This will determine what the overall status was of the job. This is checked
   * on the job result.
   * 
   * @param error The reason why the job was causing an error.
   */
  public void setError(String error) {
    this.error = error;
  }

  /**
   * Set the target to notify upon completion (or failure).
   *
   * @param target The target to notify.
   *
   * @return A self-reference to be able to cascade members.
   */
  public RWAsyncJob setResultTarget(AsyncRequestHandler target){
    this.resultTarget = target;

    return this;
  }

  /**
   * Marks the job as failed with the offline error.
   */
  public void setOffline() {
    error = "com.evdetor.mobile.lib.error.OFFLINE";
  }

  /**
   * Sets the grouping tag used to dispatch the result to handlers.
   *
   * @param tag The tag to associate the job with.
   *
   * @return A self-reference to be able to cascade members.
   */
  public RWAsyncJob setTag(String tag){
    this.tag = tag;

    return this;
  }

  /**
   * Sets the callback to run if the job was successful.
   *
   * @param callback The code to run upon successful completion.
   *
   * @return A self-reference to be able to cascade members.
   */
  public RWAsyncJob setSuccessCallback(Callback callback){
    this.successCallback = callback;

    return this;
  }

  /**
   * Simply cancel the job, if it hasn't started it will prevent it, if it has
   * it will do what it can to stop the processing.
   */
  public void cancel() {
    // Only sets a flag. doWork has to check canceled itself to stop early, while deliver skips
    // canceled jobs.
    canceled = true;
  }

  /**
   * Indicates if the executor should mark this job as offline when no network
   * is available.
   *
   * @return True if this offline tolerant.
   */
  public boolean isOfflineCapable() { return false; }

  /**
   * Sets the callback to run if the job failed in some way.
   *
   * @param callback The code to run upon failure.
   *
   * @return A self-reference to be able to cascade members.
   */
  public RWAsyncJob setErrorCallback(Callback callback){
    this.errorCallback = callback;

    return this;
  }

  /**
   * @return The key under consideration by this request.  If not set, the
   * it is null.
   */
  public String getKey() {
    return this.key;
  }

  /**
   * This will determine what the overall status was of the job. This is checked
   * on the job result.
   * 
   * @return A string explaining why the job was causing an error.
   */
  public String getError() {
    return error;
  }

  /**
   * Override what method is invoked on error of the job.
   *
   * @return The method name for an error callback on handlers.
   */
  protected String getErrorMethodName(){
    return "onRequestError";
  }

  /**
   * Simple method to indicate that an error DIDN'T occur to a handler function.
   *
   * @return True if no error was set.
   */
  public boolean hasNoError() {
    return error == null;
  }

  /**
   * This returns the {@link AsyncRequestHandler} object associated with
   * this job.
   * 
   * @return The {@link AsyncRequestHandler} object.
   */
  public AsyncRequestHandler getResultTarget() {
    return resultTarget;
  }
}
