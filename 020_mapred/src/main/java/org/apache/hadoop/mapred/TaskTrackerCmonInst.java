package org.apache.hadoop.mapred;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.TaskType;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.thread.QueuedThreadPool;

/**
 * A TaskTracker instrumentation implementation.
 * Starts an embedded Jetty server that exposes data about the TaskTracker and its task attempts.
 */
class TaskTrackerCmonInst extends TaskTrackerMetricsInst {

  private static final Log LOG =
        LogFactory.getLog(TaskTrackerCmonInst.class);

  protected static final String DEFAULT_JETTY_BIND = "127.0.0.1";
  protected static final int DEFAULT_JETTY_PORT = 4867;

  /**
   * The cache linger time. Once a running task completes, its status is moved
   * to an in memory cache {@link #cachedTaskInfos} so that we can expose its last
   * state. Entries older than {@link #CACHE_LINGER_MS} get evicted.
   */
  protected static final int CACHE_LINGER_MS = 60000; // 1 minute

  private static final int MAX_THREADS = 10;

  public volatile boolean firstTaskLaunched = false;

  /**
   * Caches the statuses of finished tasks, sorted by finish time so that
   * stale entries can be evicted from the head of the set.
   */
  private final SortedSet<TaskStatusAndType> cachedTaskInfos = Collections.synchronizedSortedSet(
          new TreeSet<TaskStatusAndType>(new Comparator<TaskStatusAndType>() {
            @Override
            public int compare(TaskStatusAndType a, TaskStatusAndType b) {
              Long finA = a.getTaskStatus().getFinishTime();
              Long finB = b.getTaskStatus().getFinishTime();
              // Finish time is boxed and compared as Long; an entry whose status has finish time 0
              // sorts first and is evicted on the next pass.
              int result = finA.compareTo(finB);
              if (result == 0) {
                // Keep distinct attempts that finished at the same time
                result = a.getTaskStatus().getTaskID().compareTo(b.getTaskStatus().getTaskID());
              }
              return result;
            }
          })
  );

  /**
   * Thread whose sole job is to periodically evict the stale
   * finished tasks.
   */
  private final Thread cacheEvicter = new Thread() {
    // Eviction runs once per linger period, so an entry can stay up to about twice
    // CACHE_LINGER_MS: finishing at t=0 with a pass at t=59999 leaves it until the pass near
    // t=119999.
    public static final int evictionIntervalMs = CACHE_LINGER_MS;

    @Override
    public void run() {
      try {
        internalRun();
      } catch (Throwable t) {
        // Any failure here ends the process, because without eviction the cache grows with every
        // finished attempt.
        LOG.fatal("Cache eviction thread has failed. Aborting TT since it will soon" +
                  " cause OOME.", t);
        System.exit(1);
      }
    }

    private void internalRun() {
      while(!isInterrupted()) {
        long now = System.currentTimeMillis();

        // Iterating a synchronized sorted set requires holding its lock by hand; the wrapper only
        // locks single calls.
        synchronized(cachedTaskInfos) {
          Iterator<TaskStatusAndType> iter = cachedTaskInfos.iterator();

          while(iter.hasNext()) {
            TaskStatusAndType taskInfo = iter.next();

            // Strictly greater than, so an entry finishing exactly CACHE_LINGER_MS ago survives
            // one more pass.
            if (now > taskInfo.getTaskStatus().getFinishTime() + evictionIntervalMs) {
              iter.remove();
            } else {
              // Since the cache entries are sorted in order of increasing finish time,
              // we can stop looking the moment an entry is not stale.
              break;
            }
          }
        }
        try {
          Thread.sleep(evictionIntervalMs);
        } catch (InterruptedException ex) {
          // An interrupt during sleep ends the loop; interrupted() is not re-checked since the
          // flag is cleared by the exception.
          break;
        }
      }
    }
  };

  protected final String CONF_CMON_HOST = "mapred.tasktracker.instrumentation.cmon.jettyhost";
  protected final String CONF_CMON_PORT = "mapred.tasktracker.instrumentation.cmon.jettyport";

  private String jsonRootPage() throws IOException {
    StringWriter jsonWriter = new StringWriter();
    JsonFactory f = new JsonFactory();
    JsonGenerator g = f.createJsonGenerator(jsonWriter);

    g.writeStartObject();
    g.writeNumberField("version", 1);
    g.writeNumberField("timestamp", System.currentTimeMillis());
    g.writeNumberField("maps_running", tt.mapTotal);
    g.writeNumberField("map_slots", tt.getMaxCurrentMapTasks());
    g.writeNumberField("reduces_running", tt.reduceTotal);
    g.writeNumberField("reduce_slots", tt.getMaxCurrentReduceTasks());
    g.writeStringField("tt_name", tt.getName());
    g.writeEndObject();
    g.close();

    return jsonWriter.toString();
  }

  // Takes a JsonGenerator and writes out basic information about a TA in progress.
  private void jsonWriteAttemptInfo(JsonGenerator generator,
      TaskAttemptID attemptId,
      String pid,
      String ttName,
      TaskType taskType)
      throws IOException {
    org.apache.hadoop.mapreduce.JobID jobId = attemptId.getJobID();
    org.apache.hadoop.mapreduce.TaskID taskId = attemptId.getTaskID();
    generator.writeStringField("job_id", jobId.toString());
    generator.writeStringField("task_id", taskId.toString());
    generator.writeStringField("task_attempt_id", attemptId.toString());
    generator.writeStringField("tt_name", ttName);
    if(pid == null) {
      generator.writeNumberField("pid", -1);
    } else {
      // Integer.parseInt throws NumberFormatException on a non-numeric pid, which aborts the whole
      // response.
      generator.writeNumberField("pid", Integer.parseInt(pid));
    }
    // Task type is omitted rather than written as null when unknown.
    if(taskType != null) {
      generator.writeStringField("task_type", taskType.toString());
    }
  }

  /**
   * Writes all counter values onto the generator as numeric fields:
   * {
   *   "counter_name": counter_value,
   *   ...
   * }
   */
  private void jsonWriteCounters(JsonGenerator generator,
                                 Counters counters) throws IOException {
    for(Counters.Group group : counters) {
      for(Counters.Counter counter : group) {
        String metric_name = counter.getName();
        long metric_value = counter.getCounter();
        generator.writeNumberField(metric_name, metric_value);
      }
    }
  }

  // Takes a JsonGenerator and writes out task attempt status info as fields of the current object
  private void jsonWriteAttemptStatus(JsonGenerator generator,
      TaskStatus status)
      throws IOException {
    generator.writeNumberField("progress", status.getProgress());
    generator.writeStringField("state", status.getRunState().toString());
    generator.writeStringField("phase",status.getPhase().toString());
    generator.writeNumberField("start_time", status.getStartTime());
    generator.writeNumberField("finish_time", status.getFinishTime());

    // Sort and shuffle finish times exist only for reduce-side attempts.
    if(!status.getIsMap()) {
      generator.writeNumberField("sort_finish_time", status.getSortFinishTime());
      generator.writeNumberField("shuffle_finish_time",status.getShuffleFinishTime());
    }

    jsonWriteCounters(generator, status.getCounters());
  }

  // Generates a JSON object holding the attempt's info, status and counters
  private String jsonTaskStatus(TaskStatus status, TaskType taskType) throws IOException {
    TaskAttemptID attemptId = status.getTaskID();
    String taskTrackerName = status.getTaskTracker();
    String pid = getAttemptPid(attemptId);

    StringWriter jsonWriter = new StringWriter();
    JsonFactory f = new JsonFactory();
    JsonGenerator g = f.createJsonGenerator(jsonWriter);

    g.writeStartObject();
    jsonWriteAttemptInfo(g, attemptId, pid, taskTrackerName, taskType);
    jsonWriteAttemptStatus(g, status);
    g.writeEndObject();
    g.close();

    return jsonWriter.toString();
  }

  private String jsonTaskAttemptList(List<TaskStatusAndType> infoList)
      throws IOException {
    StringWriter jsonWriter = new StringWriter();
    JsonFactory f = new JsonFactory();
    JsonGenerator g = f.createJsonGenerator(jsonWriter);

    g.writeStartArray();
    for(TaskStatusAndType info : infoList) {
      TaskAttemptID attemptId = info.getTaskStatus().getTaskID();
      g.writeString(attemptId.toString());
    }
    g.writeEndArray();
    g.close();

    return jsonWriter.toString();
  }

  /**
   * Serves "/attempt/" as a JSON array of attempt IDs, "/attempt/<id>" as one attempt's details,
   * and any other path as a tracker summary.
   */
  protected class JettyHandler extends AbstractHandler {

    private static final String attempt_root = "/attempt/";

    public void handle(String target,
                       HttpServletRequest request,
                       HttpServletResponse response,
                       int dispatch)
        throws IOException, ServletException {

      // The body is JSON despite the text/html content type, and status 200 is returned even when
      // no attempt matches.
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);

      if(target.startsWith(attempt_root)) {
        List<TaskStatusAndType> taskInfos = new ArrayList<TaskStatusAndType>();

        // Until a task has launched, running tasks are not read, and only cached finished attempts
        // are listed.
        if(firstTaskLaunched) {
          // Synchronize to make sure that tt.runningTasks is safe to read from
          synchronized (tt) {
            // Populate taskInfos with the list of running task attempts
            for(TaskTracker.TaskInProgress tip : tt.runningTasks.values()) {
              taskInfos.add(
                  new TaskStatusAndType(tip.getStatus(), getTaskType(tip.getTask())));
            }
          }
        }

        // addAll iterates the synchronized set through the collection's own lock for the copy;
        // running and cached lists can both hold the same attempt for a moment.
        taskInfos.addAll(cachedTaskInfos);

        if(target.equals(attempt_root)) {
          response.getWriter().println(jsonTaskAttemptList(taskInfos));
        } else {
          // Just display the single attempt
          for(TaskStatusAndType taskInfo : taskInfos) {
            TaskStatus status = taskInfo.getTaskStatus();
            TaskAttemptID attemptId = status.getTaskID();

            if(target.equals(attempt_root + attemptId.toString())) {
              TaskType taskType = taskInfo.getTaskType();
              response.getWriter().println(jsonTaskStatus(status, taskType));
              break;
            }
          }
        }
      } else {
        response.getWriter().println(jsonRootPage());
      }

      ((Request)request).setHandled(true);
    }
  }

  /**
   * Initializes and starts the Jetty server and the cache evicter.
   */
  public TaskTrackerCmonInst(TaskTracker tracker) throws UnknownHostException, SocketException {
    super(tracker);
    Connector connector;

    // A blocking socket connector is used when this system property is set,
    // otherwise a select channel connector.
    boolean useSocket = Boolean.getBoolean("cloudera.tasktrackercmoninst.usesocket");

    if(useSocket) {
      connector = new SocketConnector();
    } else {
      connector = new SelectChannelConnector();
    }

    // Binds to loopback by default, so the server is reachable only locally unless the host is
    // configured.
    String bind = tracker.getJobConf().get(CONF_CMON_HOST, DEFAULT_JETTY_BIND);
    int port = tracker.getJobConf().getInt(CONF_CMON_PORT, DEFAULT_JETTY_PORT);

    connector.setHost(bind);
    connector.setPort(port);

    Server server = new Server();
    server.addConnector(connector);

    // Make sure that the server keeps a low profile
    QueuedThreadPool qtp = new QueuedThreadPool();
    qtp.setName("CmonTaskTrackerInstrumentation");
    // Daemon threads and a small pool keep the server from holding the JVM open or consuming many
    // threads.
    qtp.setDaemon(true);
    qtp.setMaxThreads(MAX_THREADS);
    server.setThreadPool(qtp);

    server.setHandler(new JettyHandler());

    // A start failure is only logged; the tracker keeps running without the HTTP endpoint, and the
    // evicter still starts.
    try {
      LOG.info("Starting CMON instrumentation jetty server on " + bind + ":" + port);
      server.start();
    } catch (Exception e) {
      LOG.error("Unable to start jetty server", e);
    }

    cacheEvicter.setName("CMON cache evicter");
    cacheEvicter.setDaemon(true);
    LOG.info("Starting CMON instrumentation cache evicter");
    cacheEvicter.start();
  }

  private String getAttemptPid(TaskAttemptID attempt) {
    return tt.getPid(attempt);
  }

  /**
   * Setup and cleanup checks come before isMapTask because those tasks may also report as maps;
   * anything unmatched is treated as a reduce.
   */
  private TaskType getTaskType(Task task) {
    if (task.isJobSetupTask()) {
      return TaskType.JOB_SETUP;
    } else if (task.isJobCleanupTask()) {
      return TaskType.JOB_CLEANUP;
    } else if (task.isTaskCleanupTask()) {
      return TaskType.TASK_CLEANUP;
    } else if(task.isMapTask()) {
      return TaskType.MAP;
    }
    return TaskType.REDUCE;
  }

  // Stores the task's status into the cachedTaskInfos set
  private void cacheDoneTasks(TaskAttemptID attempt) {
    TaskTracker.TaskInProgress tip;

    // The finished attempt is looked up in tt.tasks first and then in runningTasks, under the
    // tracker's lock so both maps are read consistently.
    synchronized (tt) {
      tip = tt.tasks.get(attempt);
      if(tip == null) {
        tip = tt.runningTasks.get(attempt);
      }
    }

    if(tip != null) {
      // The status object is cached as a reference, so later changes to it show in the cache and
      // can shift its sort position.
      cachedTaskInfos.add(new TaskStatusAndType(tip.getStatus(),
                                                getTaskType(tip.getTask())));
    } else {
      LOG.warn("Could not cache TaskInProgress " + attempt.getTaskID().toString());
    }
  }

  @Override
  public synchronized void completeTask(TaskAttemptID attempt) {
    super.completeTask(attempt);
    cacheDoneTasks(attempt);
  }

  @Override
  public synchronized void timedoutTask(TaskAttemptID attempt) {
    super.timedoutTask(attempt);
    cacheDoneTasks(attempt);
  }

  @Override
  public synchronized void taskFailedPing(TaskAttemptID attempt) {
    super.taskFailedPing(attempt);
    cacheDoneTasks(attempt);
  }

  @Override
  public void reportTaskLaunch(TaskAttemptID attempt, File stdout, File stderr) {
    super.reportTaskLaunch(attempt, stdout, stderr);

    // Volatile write so handler threads see it; it is set after the parent call and never reset.
    firstTaskLaunched = true;
  }

}
