package com.wellerix.server.cmf.log;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The representation of the data returned from the CM agent.
 */
public class LogSearchEvents {

  public DateTime start;
  public DateTime end;
  public Cost cost;
  public List<LogEvent> events;
  public String host;
  public int port;
  public boolean success;
  public String usage;
  public List<String> messages;

  public static final class LogEvent implements Comparable<LogEvent> {

    public String loglevel;
    public String path;
    public String message;
    public String source;
    public DateTime time;
    public long offset;
    public long roleId;
    public String host;
    public int port;

    /**
     * Create a blank LogEvent that must be populated in-place.
     */
    public LogEvent() {
      // Do nothing.
    }

    /**
     * Copy constructor.
     */
    public LogEvent(LogEvent other) {
      this.loglevel = other.loglevel;
      this.path = other.path;
      this.message = other.message;
      this.source = other.source;
      this.time = other.time;
      this.offset = other.offset;
      this.roleId = other.roleId;
    }

    /**
     * Compare two LogEvents by order of their time fields.
     */
    @Override
    public int compareTo(LogEvent e) {
      // Orders by time only; a null time on either side throws NullPointerException.
      return time.compareTo(e.time);
    }
  }

  /**
   * Contains information on the resources used to perform a log search.
   * The following fields aggregate the results from the agents of a search
   * over one or more paths on a single host:
   * <p>
   * - time
   * - cpu.user
   * - cpu.system
   * - num (the number of agents that returned cost info for a search)
   * <p>
   * The following fields provide the costs for a single log file search (in
   * one or more paths of a host):
   * <p>
   * - io.write.count
   * - io.write.bytes
   * - io.read.count
   * - io.read.bytes
   */
  public static class Cost {

    public Cost() {
    }

    public Cpu cpu = new Cpu();
    public Io io = new Io();
    public float time;

    /**
     * Adds another cost into this one; num counts merged costs, so two defaults summed give num 2.
     */
    public void sum(Cost c) {
      this.cpu.sum(c.cpu);
      this.io.sum(c.io);
      this.time += c.time;
      this.num += c.num;
    }

    /**
     * Starts at 1 so each single agent result counts as one contributor when summed.
     */
    public int num = 1;

    @Override
    public String toString() {
      return num + " Cost(s): time=" + time + " " + cpu + " " + io;
    }
  }

  public static class Cpu {

    public Cpu() {
    }

    public float system;
    public float user;

    public void sum(Cpu c) {
      this.system += c.system;
      this.user += c.user;
    }
  }

  public static class Io {

    public Io() {
    }

    public Write write = new Write();
    public Read read = new Read();

    public void sum(Io i) {
      this.write.sum(i.write);
      this.read.sum(i.read);
    }
  }

  public static class Write {

    public Write() {
    }

    public long count;
    public long bytes;

    public void sum(Write r) {
      this.count += r.count;
      this.bytes += r.bytes;
    }
  }

  public static class Read {

    public Read() {
    }

    public long count;
    public long bytes;

    public void sum(Read r) {
      this.count += r.count;
      this.bytes += r.bytes;
    }
  }
}
