/*
 * Plain public-field objects that hold one agent's answer to a log search: the matched log events,
 * the search window, and the CPU, I/O and time cost of the search. The nested Cost, Cpu, Io, Read
 * and Write types each have a sum method that adds another instance's values into this one. So
 * costs from many answers can be summed into one total, which is how the server-side response uses
 * them.
 */
package com.wellerix.server.cmf.log;

import java.util.List;

import org.joda.time.DateTime;

/**
 * POJO for the response of a log search query to agents.
 *
 */
public class AgentLogSearchResponse {

  /**
   * Adds the other Io's write and read counters into this one, field by field. The argument is
   * left unchanged.
   */
  public static class Io {
    public Write write = new Write();
    public Read read = new Read();
    public void sum(Io i) {
      write.sum(i.write);
      read.sum(i.read);
    }
  }
  public static class Write {
    public long count;
    public long bytes;
    public void sum(Write r) {
      count += r.count;
      bytes += r.bytes;
    }
  }
  public static class Read {
    public long count;
    public long bytes;
    public void sum(Read r) {
      count += r.count;
      bytes += r.bytes;
    }
  }
  public static class Cpu {
    public float system;
    public float user;
    public void sum(Cpu c) {
      system += c.system;
      user += c.user;
    }
  }
  /**
   * sum adds the CPU, I/O, time and num values of the argument into this Cost.
   */
  public static class Cost {
    public Cost() {}
    public void sum(Cost c) {
      cpu.sum(c.cpu);
      io.sum(c.io);
      time += c.time;
      num += c.num;
    }
    public Cpu cpu = new Cpu();
    public Io io = new Io();
    public float time;
    /**
     * Starts at 1, so one Cost counts as one answer. Summing three fresh agent costs into a total
     * that starts at 0 gives num = 3.
     */
    public int num = 1;
    @Override
    public String toString() {
      return num + " Cost(s): time=" + time + " " + cpu + " " + io;
    }
  }
  public static class LogEvent implements Comparable<LogEvent> {
    public LogEvent() {}
    public String loglevel;
    public String path;
    public String message;
    public String source;
    public DateTime time;
    public int offset;
    public long roleId;
    public String host;
    public int port;
    /**
     * Orders events by time alone, so time must be non-null on both events, or compareTo throws.
     */
    @Override
    public int compareTo(LogEvent e) {
      return this.time.compareTo(e.time);
    }
  }

  /**
   * The response fields are filled directly, and each is null, zero or false until it is set.
   */
  public DateTime start;
  public DateTime end;
  public Cost cost;
  public List<LogEvent> events;
  public String host;
  public int port;
  public boolean success;
  public String usage;
  public List<String> messages;
}
