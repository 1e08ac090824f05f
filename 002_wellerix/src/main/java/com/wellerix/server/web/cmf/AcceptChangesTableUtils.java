/*
 * Turns the role config groups in an AutoConfigCollection into one pretty-printed JSON object,
 * built in memory with a Jackson generator, that maps each group's name to the host names of that
 * group's roles.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.google.common.collect.Sets;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class AcceptChangesTableUtils {

  // Write JSON in the format { 'rcgName' : ['host1', 'host2', ...],
  // 'rcgName2' : ['host3', 'host4', ...] }
  public static String getGroupToHostsJSON(AutoConfigCollection acc)
    throws IOException {
    Set<DbRoleConfigGroup> groups = Sets.newHashSet();
    CharArrayWriter writer = new CharArrayWriter();
    JsonFactory jsonFactory = new JsonFactory();
    JsonGenerator generator = jsonFactory.createJsonGenerator(writer)
      .useDefaultPrettyPrinter();
    generator.writeStartObject();
    for (AutoConfig ac : acc.getAutoConfigs()) {
      DbRoleConfigGroup group = ac.getRoleConfigGroup();
      if (group != null) {
        // Set.add returns false for a group already written, so a group shared by several
        // AutoConfigs yields one array; AutoConfigs with no group are skipped.
        if (groups.add(group)) {
          generator.writeArrayFieldStart(group.getName());
          for (DbRole role : group.getRoles()) {
            generator.writeString(role.getHost().getName());
          }
          generator.writeEndArray();
        }
      }
    }
    generator.writeEndObject();
    // Closing the generator flushes its buffered output into the writer, so toString must come
    // after it or the JSON may be cut short.
    generator.close();
    return writer.toString();
  }
}
