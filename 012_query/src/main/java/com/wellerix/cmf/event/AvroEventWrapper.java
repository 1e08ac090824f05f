package com.wellerix.cmf.event;

import com.wellerix.cmf.event.avro.AvroEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An {@link Event} read from an {@link AvroEvent}, the form events take over Avro IPC between
 * the server, the publishers and the event server.
 */
public class AvroEventWrapper implements Event {

  private final AvroEvent avroEvent;

  public AvroEventWrapper(AvroEvent avroEvent) {
    this.avroEvent = avroEvent;
  }

  @Override
  public String getContent() {
    return avroEvent.getContent();
  }

  @Override
  public Date getTimestamp() {
    return new Date(avroEvent.getTimestamp());
  }

  @Override
  public Map<String, List<String>> getAttributes() {
    return avroEvent.getAttributes();
  }

  /**
   * The Avro form of an event; a null content or attribute map is sent as empty.
   */
  public static AvroEvent toAvroEvent(Event event) {
    Map<String, List<String>> attrs = Maps.newHashMap();
    if (event.getAttributes() != null) {
      for (Map.Entry<String, List<String>> e : event.getAttributes().entrySet()) {
        if (e.getValue() != null) {
          attrs.put(e.getKey(), Lists.newArrayList(e.getValue()));
        }
      }
    }
    AvroEvent avroEvent = new AvroEvent();
    avroEvent.setContent(event.getContent() == null ? "" : event.getContent());
    avroEvent.setTimestamp(event.getTimestamp().getTime());
    avroEvent.setAttributes(attrs);
    return avroEvent;
  }

  @Override
  public String toString() {
    return "AvroEventWrapper{content=" + getContent() + ", timestamp=" + getTimestamp()
        + ", attributes=" + getAttributes() + "}";
  }
}
