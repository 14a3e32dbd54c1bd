package com.evdetor.mobile.core.async;

import android.os.Handler;

import androidx.test.espresso.idling.concurrent.IdlingThreadPoolExecutor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

import logging.Logger2;
import base.AppDispatchers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This manages all threads and resources for running tasks.
 * 
 */
public class AsyncJobExecutor implements ThreadFactory {
  /**
   * Created by getInstance and cleared by reset. While it is null, RWAsyncJob.enqueue drops jobs.
   */
  private static AsyncJobExecutor instance = null;
  private ThreadPoolExecutor executor;

  private int threadCount = 0;

  private final static TimeUnit keepAliveUnit  = TimeUnit.SECONDS;

  /**
   * Besides listing tracked handlers, this list is the lock held for result dispatch and for most
   * reads and writes of pauseCounts and tagJobs.
   */
  private final List<AsyncRequestHandler> activeJobs = new LinkedList<AsyncRequestHandler>();
  /**
   * Built with no Looper, so it posts to the looper of the thread that constructed the executor.
   * Every result dispatch runs on that thread, not on a worker.
   */
  private Handler handler = new Handler();

  private HashMap<String, PauseRecord> pauseCounts = new HashMap<String, PauseRecord>();
  private HashMap<String, List<AsyncRequestHandler>> tagJobs = new HashMap<String, List<AsyncRequestHandler>>();

  /**
   * Unbounded, so with core and max both 10 the pool never grows past 10 threads and further jobs
   * wait here. cancelJobs and hasPendingJob scan it and treat every entry as a JobRunner.
   */
  private final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
  private final List<RWAsyncJob> runningJobs = new LinkedList<RWAsyncJob>();

  /**
   * Recycled runners and dispatchers. Each one clears its job field before returning itself, so a
   * pooled object never keeps a finished job alive.
   */
  private final Queue<JobRunner> jobPool = new LinkedBlockingQueue<JobRunner>();
  private final Queue<ResultDispatcher> resultPool = new LinkedBlockingQueue<ResultDispatcher>();

  /**
   * pauseCount counts pauses beyond the first. It starts at 0 on the first pause, and the record
   * is removed once releases drive it below 0. pendingJobs holds finished jobs whose tag was
   * paused when they completed.
   */
  private static class PauseRecord {
    int pauseCount = 0;
    public LinkedList<RWAsyncJob> pendingJobs = new LinkedList<RWAsyncJob>();
  }

  /**
   * When the job is finished executing, the thread running it will instantiate
   * this to forward the information the handler to allow additional processing.
   * 
   */
  private class ResultDispatcher implements Runnable {
    public RWAsyncJob job;

    /**
     * This will attempt to notify each {@link AsyncRequestHandler} of the job
     * completing.
     * 
     * @param handlers The {@link AsyncRequestHandler}s to notify.
     */
    private void notifyJobs(List<AsyncRequestHandler> handlers) {
      AsyncRequestHandler handler = null;

      try {

        // handler tracks the current entry so the log names the handler whose delivery threw. One
        // exception stops delivery to the handlers after it.
        for (AsyncRequestHandler rh : handlers) {
          handler = rh;
          job.deliver(rh);
        }

      } catch(Exception e) {
        final String msg = String.format("Async return failure: %s calling %s", job.getClass().getName(), (handler == null) ? "???" : handler.getClass().getName());
        Logger2.error(e, msg);
        FirebaseCrashlytics.getInstance().recordException(new Exception(msg, e));
      }
    }

    @Override
    public void run() {
      // Tagged jobs go to the handlers tracking the tag. If none track it but the tag is paused,
      // the job is held; otherwise only its callbacks fire. A result target is delivered to
      // separately. Jobs with neither a tag nor a target go to their callbacks or, without
      // callbacks, to every tracked handler.
      synchronized(activeJobs) {

        if(job.getTag() != null) {
          String key = job.getTag();

          if(tagJobs.containsKey(key)) {
            notifyJobs(tagJobs.get(key));

          } else if(pauseCounts.containsKey(key)) {
            PauseRecord pr = pauseCounts.get(key);
            pr.pendingJobs.add(job);

          } else if(job.hasCallback()) {
            job.deliver(null);
          }
        }

        if(job.getResultTarget() != null) {
          job.deliver(job.getResultTarget());
        }

        if(job.getResultTarget() == null && job.getTag() == null) {
          if(job.hasCallback()) {
            job.deliver(null);
          } else {
            notifyJobs(activeJobs);
          }
        }

      }

      job = null;
      resultPool.offer(this);
    }
  }

  /**
   * This represents a thread running an {@link RWAsyncJob}. Once finished, it
   * will execute the {@link ResultDispatcher} to hand off the return values. 
   * 
   */
  private class JobRunner implements Runnable {
    public RWAsyncJob job;

    @Override
    public void run() {
      // Track the job as running while it executes
      synchronized(runningJobs) {
        runningJobs.add(job);
      }

      try {
        job.doWork();
      } catch(Exception e) {
        if(AppDispatchers.getInstance().isDebugBuild()) {
          Logger2.error(e, "Problem running async job");
        } else {
          FirebaseCrashlytics.getInstance().recordException(new Exception("Problem running async job: " + job.getClass().getName(), e));
        }
      }

      synchronized(runningJobs) {
        runningJobs.remove(job);
      }

      // This runs even when doWork threw, so the job is still dispatched. It is handed to the main
      // handler rather than delivered on the worker thread.
      ResultDispatcher result = resultPool.poll();
      if(result == null) {
        result = new ResultDispatcher();
      }
      result.job = job;
      handler.post(result);

      job = null;
      jobPool.offer(this);
    }
  }

  /**
   * This creates a new AsyncJobExecutor, creating a thread pool with the
   * standard number of threads.
   * 
   */
  private AsyncJobExecutor() {
    AppDispatchers dispatchers = AppDispatchers.getInstance();
    if(dispatchers != null && dispatchers.isRunningTests()) {
      // Under tests the idling executor lets Espresso wait for background jobs. Both branches use
      // 10 core and 10 max threads with a 60 second keep-alive.
      executor = new IdlingThreadPoolExecutor("backgroundThreads", 
        10, 
        10, 
        60L, 
        keepAliveUnit,
        workQueue,
        this
      );
    } else {
      executor = new ThreadPoolExecutor(
        10, 
        10, 
        60L, 
        keepAliveUnit,
        workQueue,
        this
      );
    }
    // Core threads also exit after 60 idle seconds, so an idle executor holds no worker threads.
    executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Return an existing instance of the AsyncJobExecutor if available, otherwise
   * creates a new instance and returns that.
   * 
   * @return The {@link AsyncJobExecutor}
   */
  public static AsyncJobExecutor getInstance() {
    if(instance == null)
      instance = new AsyncJobExecutor();

    return instance;
  }

  /**
   * This will attempt to unpause all jobs associated with the given handler 
   * and execute the resume callback when all jobs for the tag are finished.
   * 
   * @param handler The {@link AsyncRequestHandler} requesting to unpause.
   * @param shouldNotify Boolean determining if the job returns should be executed.
   */
  private void releasePause(AsyncRequestHandler handler, boolean shouldNotify) {
    final String tag = handler.tag;

    synchronized(activeJobs) {
      // Acts only for a handler that paused itself. Held jobs are delivered only when shouldNotify
      // is set.
      if(pauseCounts.containsKey(tag) && handler.wasPaused) {
        final PauseRecord pr = pauseCounts.get(tag);

        if(shouldNotify) {
          for(RWAsyncJob job : pr.pendingJobs) {
            job.deliver(handler);
          }
        }

        // Example: two pauses leave pauseCount at 1. The first release brings it to 0 and keeps
        // the record; the second brings it to -1 and removes it.
        if(--pr.pauseCount < 0)
          pauseCounts.remove(tag);
      }
    }

    handler.wasPaused = false;
  }

  /**
   * This will search through the work queue and remove jobs based off the
   * provided tag and or class signature.
   * 
   * @param tag The tag associated with the job.
   * @param jobType The class signature associated with the job.
   */
  public void cancelJobs(final String tag, final Class<? extends RWAsyncJob> jobType) {
    synchronized(workQueue) {
      Iterator<Runnable> iterable = workQueue.iterator();
      while(iterable.hasNext()) {
        final Runnable requestJob = iterable.next();

        JobRunner job = (JobRunner)requestJob;

        if(job.job != null && (tag != null || jobType != null)
            && (tag == null || tag.equals(job.job.getTag()))
            && (jobType == null || jobType.equals(job.job.getClass()))) {
          iterable.remove();
        }
      }
    }

    // Running jobs are only flagged. A null tag or type matches anything here, so cancelJobs(null,
    // null) flags every running job.
    synchronized(runningJobs) {
      for(RWAsyncJob currentJob : runningJobs) {
        if((tag == null || tag.equals(currentJob.getTag()))
            && (jobType == null || currentJob.getClass().equals(jobType))) {
          currentJob.cancel();
        }
      }
    }
  }

  /**
   * This will check the worker queue to see if any of the jobs in the queue 
   * match the supplied tag. If not, it will return false.
   * 
   * @param tag The tag to compare with the worker queue.
   * @return Boolean if the tag matches any in the worker queue.
   */
  public boolean hasPendingJob(final String tag) {
    // tag must not be null. Counts queued jobs, finished jobs held by a pause, and running jobs
    // that are not canceled.
    synchronized(workQueue) {
      for(Runnable requestJob : workQueue) {
        JobRunner job = (JobRunner)requestJob;

        if(job.job != null && job.job.getTag() != null && tag.equals(job.job.getTag())) {
          return true;
        }
      }

      if(pauseCounts.containsKey(tag)) {
        PauseRecord pr = pauseCounts.get(tag);

        if(pr.pendingJobs.size() > 0)
          return true;
      }
    }

    synchronized(runningJobs) {
      for(RWAsyncJob currentJob : runningJobs) {
        if(tag.equals(currentJob.getTag()) && !currentJob.canceled)
          return true;
      }
    }

    return false;
  }

  /**
   * This adds a new JobRunner to the worker thread, assigning the provided
   * AsyncJob.
   * 
   * @param job The {@link RWAsyncJob} to execute in a new JobRunner object.
   */
  public void execute(final RWAsyncJob job) {

    // Offline-capable jobs are marked with the offline error before being queued, but doWork still
    // runs.
    if(job.isOfflineCapable() && AppDispatchers.getInstance().isOffline()) {
      job.setOffline();
    }

    JobRunner runner = jobPool.poll();

    if(runner == null) {
      runner = new JobRunner();
    }

    runner.job = job;

    executor.execute(runner);
  }

  /**
   * This will monitor the supplied {@link AsyncRequestHandler} and will notify
   * it when a job has completed.
   * 
   * @param handler The {@link AsyncRequestHandler} to add to the notifying list.
   */
  public void track(final AsyncRequestHandler handler) {
    synchronized(activeJobs) {
      // Tracking again moves the handler to the end of activeJobs instead of listing it twice.
      if(activeJobs.contains(handler))
      activeJobs.remove(handler);
      activeJobs.add(handler);

      if(handler.tag != null) {
        List<AsyncRequestHandler> handlers = tagJobs.get(handler.tag);

        if(handlers == null) {
          handlers = new LinkedList<AsyncRequestHandler>();
          tagJobs.put(handler.tag, handlers);
        }

        if(!handlers.contains(handler))
          handlers.add(handler);

        // A paused handler that tracks again receives the held results, and its pause is released.
        if(handler.wasPaused) {
          releasePause(handler, true);
        }
      }
    }
  }

  /**
   * The handlers registered under the tag, as a copy taken under the lock.
   */
  public List<AsyncRequestHandler> getHandlers(final String tag) {
    synchronized(activeJobs) {
      List<AsyncRequestHandler> lst = tagJobs.get(tag);
      return lst == null ? new LinkedList<AsyncRequestHandler>() : new LinkedList<AsyncRequestHandler>(lst);
    }
  }

  /**
   * This creates a new Thread when work is requested on the worker queue and no
   * free threads are available.
   */
  @Override
  public Thread newThread(final Runnable entry) {
    // Names run RWExecutorThread_0, _1 and so on. Priority is one step below normal.
    Thread thread = new Thread(entry, "RWExecutorThread_" + (threadCount++));
    thread.setPriority(Thread.NORM_PRIORITY - 1);

    return thread;
  }

  /**
   * Resets the AsyncJobExecutor to a normal state. This clears all pending jobs.
   */
  public void reset() {
    // With the singleton cleared, the next getInstance builds a fresh pool, and enqueue does
    // nothing until then.
    instance = null;
    executor.shutdownNow();
    workQueue.clear();
    runningJobs.clear();
    activeJobs.clear();
    pauseCounts.clear();
    tagJobs.clear();
    jobPool.clear();
    resultPool.clear();
  }

  /**
   * This will attempt to pause or unpause the {@link AsyncRequestHandler} with the 
   * given tag.
   * 
   * @param handler The {@link AsyncRequestHandler} to release or hold jobs for.
   * @param tag The tag associated with this handler object.
   * @param shouldCancel Boolean allowing to cancel jobs for this tag.
   * @param shouldPause Boolean to determine if this tag should be paused or
   *                    released.
   */
  public void setJobPaused(final AsyncRequestHandler handler, String tag, boolean shouldCancel, boolean shouldPause) {
    // The handler always leaves activeJobs. Cancel or unpause releases its pause without
    // delivering held results, and a handler counts toward the pause only once. When the last
    // handler for the tag leaves, or on cancel, the tag's jobs are canceled.
    synchronized(activeJobs) {
      boolean releaseTag = false;

      if(tag != null) {

        if(shouldCancel || !shouldPause) {
          if(handler.wasPaused) {
            releasePause(handler, false);
          }
        } else if(!handler.wasPaused) {
          if(!pauseCounts.containsKey(tag)) {
            pauseCounts.put(tag, new PauseRecord());
          } else {
            pauseCounts.get(tag).pauseCount++;
          }

          handler.wasPaused = true;
        }

        if(tagJobs.containsKey(tag)) {
          List<AsyncRequestHandler> lst = tagJobs.get(tag);
          lst.remove(handler);

          if(lst.size() == 0) {
            tagJobs.remove(tag);
            releaseTag = true;
          }

          if(releaseTag || shouldCancel) {
            cancelJobs(tag, null);
          }
        }
      }

      activeJobs.remove(handler);
    }
  }

  /**
   * This returns the existing instance of the AsyncJobExecutor.
   * 
   * @return The singleton instance of the AsyncJobExecutor.
   */
  public static AsyncJobExecutor peekInstance() {
    return instance;
  }

}
