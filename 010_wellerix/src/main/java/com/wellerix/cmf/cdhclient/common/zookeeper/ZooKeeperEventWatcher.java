package com.wellerix.cmf.cdhclient.common.zookeeper;

import com.google.common.collect.Maps;

import java.util.Map;

public interface ZooKeeperEventWatcher {
  /**
   * What event are we waiting for
   */
  public enum Event {
    // Waiting for the node to be created
    NODE_CREATION(0),
    // Waiting for the node to be deleted
    NODE_DELETION(1),
    // Waiting for a connection to be established
    CONNECTION_CREATION(2);

    /**
     * Stable numeric id used for lookup through fromId, independent of ordinal.
     */
    public final long id;
    Event(long id) {
      this.id = id;
    }

    /**
     * Filled once when the class loads; ids must stay unique or later constants overwrite earlier
     * ones in the map.
     */
    private static final Map<Long, Event> idMap = Maps.newHashMap();
    static {
      for (Event m : Event.values()) {
        idMap.put(m.id, m);
      }
    }

    /**
     * Returns null for an id with no matching constant.
     */
    public static Event fromId(long id) {
      return idMap.get(id);
    }
  }

  /**
   * @return an enum indicating the kind of event we are waiting for (i.e.
   *         node creation or deletion.
   */
  public Event getEvent();

  /**
   * @return the max number of milliseconds to wait for the event
   *         before declaring a time out.
   */
  public long getTimeoutMillis();

  /**
   * Return the target of the operation. Note that this is a prefix, so it is
   * allowed to wait on the creation of any node path that has target as a prefix.
   * @return the path of the node for which we are waiting for the creation or
   *         deletion event.
   */
  public String getTarget();


  /**
   * Blocks until the event contained in this watcher occurs.
   * @throws InterruptedException
   */
  public void await() throws InterruptedException, ZooKeeperEventWatcherTimeoutException;
}
