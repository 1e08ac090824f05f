package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TEventSequence;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A named timeline of a runtime profile node, such as the query timeline.
 */
public class ImpalaRuntimeProfileEventSequence {
  private final String name;
  private final ImmutableList<ImpalaRuntimeProfileEvent> events;

  public ImpalaRuntimeProfileEventSequence(TEventSequence sequence) {
    Preconditions.checkNotNull(sequence);
    this.name = sequence.getName();
    ImmutableList.Builder<ImpalaRuntimeProfileEvent> builder = ImmutableList.builder();
    // Labels and timestamps are parallel lists; a label without a timestamp is dropped.
    int size = Math.min(sequence.getLabels().size(), sequence.getTimestamps().size());
    for (int i = 0; i < size; i++) {
      builder.add(new ImpalaRuntimeProfileEvent(
          sequence.getLabels().get(i), sequence.getTimestamps().get(i)));
    }
    this.events = builder.build();
  }

  public String getName() {
    return name;
  }

  public List<ImpalaRuntimeProfileEvent> getEvents() {
    return events;
  }

  /** The timestamp of the first event with the label; null if there is none. */
  public Long getEventTimestamp(String label) {
    for (ImpalaRuntimeProfileEvent event : events) {
      if (event.getLabel().equals(label)) {
        return event.getTimestamp();
      }
    }
    return null;
  }
}
