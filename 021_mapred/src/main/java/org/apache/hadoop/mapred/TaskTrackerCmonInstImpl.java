/*
 * Serves a small JSON HTTP endpoint, embedded in Jetty, that reports the task tracker's summary,
 * its running attempts and recently finished ones. One eagerly built singleton owns the server, a
 * sorted cache of finished attempts and a daemon thread that evicts old cache entries. initialize
 * must run first: it records the tracker, which the handler and cacheDoneTasks lock and read, and
 * starts the server once. Instrumentation hooks feed cacheDoneTasks and reportTaskLaunch, and
 * request threads merge live statuses with the cache when answering.
 */
package org.apache.hadoop.mapred;

import java.io.IOException;
import java.io.StringWriter;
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

public class TaskTrackerCmonInstImpl {
  private static final Log LOG =
      LogFactory.getLog(TaskTrackerCmonInstImpl.class);

  private static final String CONF_CMON_HOST =
      "mapred.tasktracker.instrumentation.cmon.jettyhost";
  private static final String CONF_CMON_PORT =
      "mapred.tasktracker.instrumentation.cmon.jettyport";

  private static final String DEFAULT_JETTY_BIND = "127.0.0.1";
  private static final int DEFAULT_JETTY_PORT = 4867;

  /**
   * The number of milliseconds to linger completed attempt information in the
   * cache (default is one minute).
   */
  private static final int CACHE_LINGER_MS = 60 * 1000;

  private static final int MAX_THREADS = 10;

  /**
   * Pause between eviction passes; with the 60 s linger, an entry can stay cached for up to about
   * two minutes after its finish time.
   */
  public static final int evictionIntervalMs = 60000;

  /**
   * Built when the class loads, so the constructor and its evicter thread start once per JVM,
   * before any tracker is known.
   */
  private static final TaskTrackerCmonInstImpl INSTANCE =
      new TaskTrackerCmonInstImpl();

  /**
   * Indicates whether the first task has been launched so that we know whether
   * we can read currentTaskTracker safely.
   */
  private volatile boolean firstTaskLaunched = false;

  /**
   * Replaced on each initialize; request handlers read it at request time, so they follow the
   * latest tracker, and it also serves as the lock guarding that tracker's task maps.
   */
  private volatile TaskTracker currentTaskTracker = null;

  /**
   * Routes requests: exactly "/attempt/" gives an array of attempt ids, "/attempt/<id>" gives that
   * attempt's full status, and any other path gives the tracker summary; the status is always 200
   * even when no attempt matches.
   */
  protected class JettyHandler extends AbstractHandler {
    private static final String attempt_root = "/attempt/";

    public void handle(String target, HttpServletRequest request,
        HttpServletResponse response, int dispatch) throws IOException,
        ServletException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);

      if (target.startsWith(attempt_root)) {
        List<TaskStatusAndType> taskInfos = new ArrayList<TaskStatusAndType>();

        // Live tasks are read only after a launch has been reported; before that, only cached
        // finished attempts are listed.
        if (firstTaskLaunched) {
          // We do this synchronized with the TaskTracker's tasks collection so
          // the instrumentation can't be called at the same time and cause
          // problems with concurrent collection modification.
          synchronized (currentTaskTracker) {
            // We should be able to do this safely since the first task has
            // already been launched.
            for (TaskTracker.TaskInProgress t : currentTaskTracker.runningTasks
                .values()) {
              taskInfos.add(new TaskStatusAndType(t.getStatus(),
                  getTaskType(t.getTask())));
            }
          }
        }
        // Running attempts come first, then cached ones in finish-time order; the list is rebuilt
        // for every request.
        taskInfos.addAll(cachedTaskInfos);

        // For "/attempt/attempt_x" each candidate is compared as "/attempt/" + id; the first match
        // is written, and if none matches the body stays empty.
        if (!target.equals(attempt_root)) {
          for (TaskStatusAndType taskInfo : taskInfos) {
            TaskStatus status = taskInfo.getTaskStatus();
            TaskAttemptID attemptId = status.getTaskID();
            if (target.equals(attempt_root + attemptId.toString())) {
              TaskType taskType = taskInfo.getTaskType();
              response.getWriter().println(jsonTaskStatus(status, taskType));
              break;
            }
          }
        } else {
          response.getWriter().println(jsonTaskAttemptList(taskInfos));
        }

      } else {
        response.getWriter().println(jsonRootPage());
      }

      ((Request) request).setHandled(true);
    }

  }

  /**
   * Flag to indicate if the JETTY server thread has been started.
   */
  private boolean jettyInitalized = false;

  /**
   * Holds finished attempts ordered oldest finish first, which lets the evicter stop at the first
   * entry still inside the linger window; explicit iteration must lock the set itself, as
   * internalRun does.
   */
  private final SortedSet<TaskStatusAndType> cachedTaskInfos =
      Collections.synchronizedSortedSet(new TreeSet<TaskStatusAndType>(
          new Comparator<TaskStatusAndType>() {
            @Override
            public int compare(TaskStatusAndType a, TaskStatusAndType b) {
              Long finA = a.getTaskStatus().getFinishTime();
              Long finB = b.getTaskStatus().getFinishTime();
              // Attempts with equal finish times are ordered by attempt id, so the TreeSet keeps
              // each distinct attempt.
              int cmp = finA.compareTo(finB);
              if (cmp != 0) {
                return cmp;
              }
              return a.getTaskStatus().getTaskID().compareTo(
                  b.getTaskStatus().getTaskID());
            }
          }));

  private final Thread cacheEvicter;

  private TaskTrackerCmonInstImpl() {
    jettyInitalized = false;

    // Any failure of eviction ends the process, since an unevicted cache would keep growing.
    cacheEvicter = new Thread() {
      @Override
      public void run() {
        try {
          internalRun();
        } catch (Throwable t) {
          LOG.fatal("Cache eviction thread has failed."
              + " Aborting TT since it will soon cause OOME.", t);
          // Abort since an OOME is likely to follow shortly
          System.exit(1);
        }
      }
    };
    cacheEvicter.setName("CMON cache evicter");
    // Daemon, so the thread never keeps the JVM alive on its own.
    cacheEvicter.setDaemon(true);

    LOG.info("Starting CMON instrumentation cache evicter");
    cacheEvicter.start();
  }

  public static TaskTrackerCmonInstImpl getInstance() {
    return INSTANCE;
  }

  /**
   * Synchronized because initializeJettyServer requires this monitor; a repeat call swaps the
   * tracker and clears the launch flag, but the server stays bound to the address read from the
   * first successful call's configuration.
   */
  public synchronized void initialize(TaskTracker taskTracker) {
    LOG.info(String.format(
        "Initializing TaskTrackerCmonInstImpl with tasktracker: @%s",
        Integer.toString(System.identityHashCode(taskTracker), 16)));
    firstTaskLaunched = false;
    currentTaskTracker = taskTracker;
    initializeJettyServer(taskTracker);
  }

  private void initializeJettyServer(TaskTracker taskTracker) {
    // Enforces that the server is set up only through initialize, so two callers cannot both pass
    // the jettyInitalized check.
    if (!Thread.holdsLock(this)) {
      throw new IllegalStateException("Cannot initialing jetty server without"
          + " holding proper lock");
    }

    // Set only after a successful start, so a failed start is retried on the next initialize.
    if (jettyInitalized) {
      LOG.debug("Jetty server already initialized for TaskTrackerCmonInst.");
      return;
    }

    final Connector connector;
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case; this
    // picks the blocking connector, otherwise the NIO one is used.
    if (Boolean.getBoolean("cloudera.tasktrackercmoninst.usesocket")) {
      connector = new SocketConnector();
    } else {
      connector = new SelectChannelConnector();
    }
    String bind =
        taskTracker.getJobConf().get(CONF_CMON_HOST, DEFAULT_JETTY_BIND);
    int port =
        taskTracker.getJobConf().getInt(CONF_CMON_PORT, DEFAULT_JETTY_PORT);
    connector.setHost(bind);
    connector.setPort(port);

    Server server = new Server();
    server.addConnector(connector);

    // Set the thread-pool so its threads are daemon threads
    QueuedThreadPool qtp = new QueuedThreadPool();
    qtp.setName("CmonTaskTrackerInstrumentation");
    qtp.setDaemon(true);
    // At most 10 pool threads, covering both connector accepting and request handling.
    qtp.setMaxThreads(MAX_THREADS);
    server.setThreadPool(qtp);

    server.setHandler(new JettyHandler());

    try {
      LOG.info("Starting CMON instrumentation jetty server on " + bind + ":"
          + port);
      server.start();
      jettyInitalized = true;
    } catch (Exception e) {
      // Failure is logged, not rethrown, so the tracker keeps running without the endpoint.
      LOG.error("Unable to start jetty server", e);
    }
  }

  private void internalRun() {
    // Exits when interrupted, either seen here or raised during the sleep below.
    while (!cacheEvicter.isInterrupted()) {
      long now = System.currentTimeMillis();

      synchronized (cachedTaskInfos) {
        // By the type of comparator this will be in order from least recently
        // finished to most recently finished. Iterate through and remove the
        // older ones until we get to an item that's too recent.
        Iterator<TaskStatusAndType> iter = cachedTaskInfos.iterator();
        while (iter.hasNext()) {
          TaskStatusAndType taskInfo = iter.next();
          // Example: an attempt finishing at 10,000 ms stays until now exceeds 70,000; stopping
          // here is valid because every later entry finished at least as late.
          if (now <= taskInfo.getTaskStatus().getFinishTime()
              + CACHE_LINGER_MS) {
            break;
          }
          iter.remove();
        }
      }

      try {
        Thread.sleep(evictionIntervalMs);
      } catch (InterruptedException ex) {
        break;
      }
    }
  }

  /**
   * Summary of slot use read directly from the current tracker's counters and limits, with a fresh
   * timestamp per request.
   */
  private String jsonRootPage() throws IOException {
    StringWriter jsonWriter = new StringWriter();
    JsonFactory f = new JsonFactory();
    JsonGenerator g = f.createJsonGenerator(jsonWriter);
    g.writeStartObject();

    g.writeNumberField("version", 1);
    g.writeNumberField("timestamp", System.currentTimeMillis());
    g.writeNumberField("maps_running", currentTaskTracker.mapTotal);
    g.writeNumberField("map_slots",
        currentTaskTracker.getMaxCurrentMapTasks());
    g.writeNumberField("reduces_running", currentTaskTracker.reduceTotal);
    g.writeNumberField("reduce_slots",
        currentTaskTracker.getMaxCurrentReduceTasks());
    g.writeStringField("tt_name", currentTaskTracker.getName());

    g.writeEndObject();
    g.close();

    return jsonWriter.toString();
  }

  /**
   * Writes the identity fields shared by one attempt's JSON object; job and task ids are derived
   * from the attempt id, and a missing pid is written as -1.
   */
  private void jsonWriteAttemptInfo(JsonGenerator generator,
      TaskAttemptID attemptId, String pid, String ttName, TaskType taskType)
      throws IOException {
    // Attempt and Task ids
    org.apache.hadoop.mapreduce.JobID jobId = attemptId.getJobID();
    org.apache.hadoop.mapreduce.TaskID taskId = attemptId.getTaskID();
    generator.writeStringField("job_id", jobId.toString());
    generator.writeStringField("task_id", taskId.toString());
    generator.writeStringField("task_attempt_id", attemptId.toString());

    // TT name
    generator.writeStringField("tt_name", ttName);

    // PID
    if (pid != null) {
      generator.writeNumberField("pid", Integer.parseInt(pid));
    } else {
      generator.writeNumberField("pid", -1);
    }

    // Task type (i.e., JOB_SETUP, MAP, REDUCE)
    if (taskType != null) {
      generator.writeStringField("task_type", taskType.toString());
    }
  }

  /**
   * Flattens all counter groups into plain fields named by counter name only, without the group
   * name.
   */
  private void jsonWriteCounters(JsonGenerator generator, Counters counters)
      throws IOException {
    Iterator<Counters.Group> it = counters.iterator();
    while (it.hasNext()) {
      Counters.Group group = it.next();
      Iterator<Counters.Counter> jt = group.iterator();
      while (jt.hasNext()) {
        Counters.Counter counter = jt.next();
        String metric_name = counter.getName();
        long metric_value = counter.getCounter();
        generator.writeNumberField(metric_name, metric_value);
      }
    }
  }

  private void jsonWriteAttemptStatus(JsonGenerator generator, TaskStatus status)
      throws IOException {
    generator.writeNumberField("progress", status.getProgress());
    generator.writeStringField("state", status.getRunState().toString());
    generator.writeStringField("phase", status.getPhase().toString());
    generator.writeNumberField("start_time", status.getStartTime());
    generator.writeNumberField("finish_time", status.getFinishTime());
    // Reduce attempts also report the sort and shuffle finish times.
    if (!status.getIsMap()) {
      generator.writeNumberField("sort_finish_time",
          status.getSortFinishTime());
      generator.writeNumberField("shuffle_finish_time",
          status.getShuffleFinishTime());
    }
    jsonWriteCounters(generator, status.getCounters());
  }

  /**
   * The pid is asked from the current tracker by attempt id and the tracker name comes from the
   * status, then identity, status and counters are written into one object.
   */
  private String jsonTaskStatus(TaskStatus status, TaskType taskType)
      throws IOException {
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

    for (final TaskStatusAndType info : infoList) {
      TaskStatus status = info.getTaskStatus();
      TaskAttemptID attemptId = status.getTaskID();
      g.writeString(attemptId.toString());
    }

    g.writeEndArray();
    g.close();
    return jsonWriter.toString();
  }

  /**
   * Setup and cleanup checks come before the map test, so such attempts are reported by their role
   * rather than as MAP or REDUCE.
   */
  private static TaskType getTaskType(Task task) {
    if (task.isJobSetupTask()) {
      return TaskType.JOB_SETUP;
    } else if (task.isJobCleanupTask()) {
      return TaskType.JOB_CLEANUP;
    } else if (task.isTaskCleanupTask()) {
      return TaskType.TASK_CLEANUP;
    }
    return task.isMapTask() ? TaskType.MAP : TaskType.REDUCE;
  }

  private String getAttemptPid(TaskAttemptID attempt) {
    return currentTaskTracker.getPid(attempt);
  }

  /**
   * Looks the attempt up in the tracker's tasks map, then in runningTasks, while holding the
   * tracker's lock, and caches that attempt's status with its type.
   */
  public void cacheDoneTasks(TaskAttemptID attempt) {
    TaskTracker.TaskInProgress tip;
    // Wrap the get calls in a synchronized block so the TaskTracker can't
    // modify its task collections while we look the attempt up.
    synchronized (currentTaskTracker) {
      tip = currentTaskTracker.tasks.get(attempt);
      // Fall back to the running tasks if the attempt isn't in tasks.
      if (tip == null) {
        tip = currentTaskTracker.runningTasks.get(attempt);
      }
    }
    if (tip != null) {
      cachedTaskInfos.add(new TaskStatusAndType(tip.getStatus(),
          getTaskType(tip.getTask())));
    } else {
      // Logs the task id rather than the attempt id, and nothing is cached.
      LOG.warn("Could not cache TaskInProgress "
          + attempt.getTaskID().toString());
    }
  }

  /**
   * Called on every launch; only the first call changes anything, by letting handlers read the
   * tracker's running tasks.
   */
  public void reportTaskLaunch() {
    firstTaskLaunched = true;
  }
}
