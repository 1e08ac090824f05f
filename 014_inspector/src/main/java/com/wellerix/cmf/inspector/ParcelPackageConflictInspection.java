package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.collect.LinkedHashMultimap;

import java.util.Collection;

/**
 * Check if any hosts have packages for the same type of component installed at the same
 * time as parcels. Currently only flag this if there are extra packages that are
 * installed.
 */
public class ParcelPackageConflictInspection implements Inspection {
  public enum I18nKeys implements I18nKey {
    EXTRAS("message.inspector.parcelPackageConflict.conflict", 1),
    GOOD("message.inspector.parcelPackageConflict.good", 0);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  private static final Joiner COMMA_JOINER = Joiner.on(",");
  /**
   * Works only from the host records; agent outputs are not used, so run does nothing.
   */
  @Override
  public void gather(Collection<DbHost> hosts,
      Collection<InspectorOutput> ignored,
      InspectorMerge merge) {

    LinkedHashMultimap<MessageWithArgs, String> multimap = LinkedHashMultimap.create();
    for (DbHost host : hosts) {
      Collection<String> inactives = host.getInactiveComponents();
      // Hosts with no inactive components produce no message.
      if (inactives.isEmpty()) {
        continue;
      }
      String extraStr = COMMA_JOINER.join(inactives);
      // Hosts with the same comma-joined list in the same order share one message entry.
      multimap.put(MessageWithArgs.of(I18nKeys.EXTRAS, extraStr), host.getName());
    }
    merge.parcelPackageConflictErrors.addAll(InspectorMerge
        .messageWithArgsForHostsFromMultimap(multimap));

  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    // Nothing to do.
  }
}
