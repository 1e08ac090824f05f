package com.wellerix.server.cmf.fake;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a number of FakeAgents at predefined frequency, using the start() and stop() methods.
 */
public class FakeAgentsRunner {
  static final Logger LOG = LoggerFactory.getLogger(FakeAgentsRunner.class);
  private final ImmutableList<FakeAgent> agents;
  private final ScheduledExecutorService executor;
  private final List<ScheduledFuture<?>> futures;
  private AtomicInteger messagesSent = new AtomicInteger(0);
  private boolean ownExecutor;

  /**
   * Create an agent runner using a default scheduled executor - the runner will own this
   * executor and call shutdown() on it in shutdown().
   */
  public FakeAgentsRunner(ImmutableList<FakeAgent> agents) {
    this(agents,
        Executors.newScheduledThreadPool(8, new ThreadFactoryBuilder()
            .setNameFormat("FakeAgentsRunner-%s").build()));
    // Set after the delegated constructor, which resets it to false, so this order must stay.
    ownExecutor = true;
  }

  /**
   * Create an agent runner using a scheduled executor passed in as a parameter - the caller
   * will own this executor and is required to call shutdown() on it
   */
  public FakeAgentsRunner(ImmutableList<FakeAgent> agents,
      ScheduledExecutorService executor) {
    this.agents = agents;
    this.executor = executor;
    futures = Lists.newArrayListWithCapacity(agents.size());
    ownExecutor = false;
  }

  public void start() {
    Random r = new Random();
    for (final FakeAgent agent : agents) {
      // Spreads agent start times over one period so they do not all fire together, e.g. a 60
      // second period gives a delay of 0 to 59 seconds. The period must be at least 1 second or
      // nextInt throws, and it must fit in an int after the cast.
      long initalDelay = r.nextInt((int) agent.getPeriodInSeconds());
      futures.add(executor.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          agent.sendAgentMessage();
          // Counts ticks run, one per agent per period, whether or not the send succeeded, since
          // sendAgentMessage never throws.
          messagesSent.incrementAndGet();
        }
      }, initalDelay, agent.getPeriodInSeconds(), TimeUnit.SECONDS));
      if(LOG.isDebugEnabled()) {
        LOG.debug("Starting fake agent with initial delay=" + initalDelay + "sec");
      }
    }
  }
  
  /**
   * Attempt to send agent messages - unlike start(), this method ignores
   * the schedule for sending the heartbeats and just attempts to send 
   * each batch of heartbeats a single time.
   */
  public void tryToSendMessages() throws IOException {
    for (final FakeAgent agent : agents) {
      // Stops at the first agent that throws; later agents are not tried.
      agent.tryToSendAgentMessage();
    }
  }

  public void stop() {
    for (ScheduledFuture<?> future : futures) {
      // false lets a tick already in progress finish; the futures stay in the list, so calling
      // start() again adds new ones alongside them.
      future.cancel(false);
    }
  }

  public void shutdown() {
    // Only a runner that created its own executor may shut it down; a runner given an executor
    // fails here and leaves shutdown to the caller.
    Preconditions.checkState(ownExecutor);
    stop();
    executor.shutdown();
  }

  public int getMessagesSent() {
    return messagesSent.get();
  }
  
  public int getAndResetMessagesSent() {
    return messagesSent.getAndSet(0);
  }
}
