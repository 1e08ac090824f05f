/*
 * Writes the nested service → category → state → message-id → result maps, as built by
 * PreUpgradeChecksMerger, as a JSON array with one object per service. Each map level becomes a
 * JSON array of objects, in the maps' iteration order, so the sorted TreeMaps from the merger give
 * sorted output. Every writeStart call is paired with a writeEnd call at the same depth, and
 * adding or moving a field must keep that pairing or the generator's nesting breaks. Each result
 * is reduced to its context fields, because its state, category and message id already appear as
 * the enclosing keys.
 */
package com.wellerix.cmf.service.upgrade;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;

public class PreUpgradeServiceChecksSerializer extends JsonSerializer<
    Map<ServiceInfo, Map<CheckInfo, Map<PreUpgradeCheckResult.State, Map<String, TreeSet<PreUpgradeCheckResult>>>>>> {

  @Override
  public void serialize(Map<ServiceInfo, Map<CheckInfo, Map<PreUpgradeCheckResult.State, Map<String, TreeSet<PreUpgradeCheckResult>>>>> resultMap,
      JsonGenerator gen, SerializerProvider serializerProvider)
      throws IOException, JsonProcessingException {

    // The outer array holds one object of the form {serviceInfo, results} per map entry, so an
    // empty map gives an empty array.
    gen.writeStartArray();
    // First write the over-all ServiceInfo followed by the array of JSON results.
    for (Map.Entry<ServiceInfo, Map<CheckInfo, Map<PreUpgradeCheckResult.State, Map<String, TreeSet<PreUpgradeCheckResult>>>>>
        entry : resultMap.entrySet()) {
      gen.writeStartObject();
      // writeObjectField hands ServiceInfo to Jackson's own serialization instead of writing its
      // fields one by one, as is done for the category below.
      gen.writeObjectField("serviceInfo", entry.getKey());
      gen.writeFieldName("results");
      gen.writeStartArray();
      Map<CheckInfo, Map<PreUpgradeCheckResult.State, Map<String, TreeSet<PreUpgradeCheckResult>>>>
          categoryMap = entry.getValue();
      for (Map.Entry<CheckInfo, Map<PreUpgradeCheckResult.State, Map<String, TreeSet<PreUpgradeCheckResult>>>>
          categoryMapEntry : categoryMap.entrySet()) {
        CheckInfo category = categoryMapEntry.getKey();
        Map<PreUpgradeCheckResult.State, Map<String, TreeSet<PreUpgradeCheckResult>>>
            stateMap = categoryMapEntry.getValue();

        // First write the category details followed by an array of checks with their results for this category
        gen.writeStartObject();
        gen.writeFieldName("type");
        // The category type is written as its messageId, or null when no type is set.
        gen.writeString(category.getType() == null ? null : category.getType().messageId);
        gen.writeFieldName("level");
        // The level holds the highest state the merger found in this category. A missing level is
        // written as an empty string rather than null, unlike type and state.
        gen.writeString(category.getLevel() == null ? "" : category.getLevel().toString());
        gen.writeFieldName("checks");
        gen.writeStartArray();
        for (Map.Entry<PreUpgradeCheckResult.State, Map<String, TreeSet<PreUpgradeCheckResult>>>
            stateMapEntry : stateMap.entrySet()) {
          PreUpgradeCheckResult.State state = stateMapEntry.getKey();

          // One object per state, holding the messages reported with that state
          gen.writeStartObject();
          gen.writeFieldName("state");
          // Each state key becomes one check object, so a category holding both WARNING and ERROR
          // results gives two check objects.
          gen.writeString(state == null ? null : state.toString());
          gen.writeFieldName("messageWithContext");
          gen.writeStartArray();
          Map<String, TreeSet<PreUpgradeCheckResult>>
              messageIdMap = stateMapEntry.getValue();
          for (Map.Entry<String, TreeSet<PreUpgradeCheckResult>>
              messageIdEntry : messageIdMap.entrySet()) {

            String messageId = messageIdEntry.getKey();

            gen.writeStartObject();
            // Write the messageId for each individual blob.
            gen.writeFieldName("messageId");
            gen.writeString(messageId);

            TreeSet<PreUpgradeCheckResult> resultSet = messageIdEntry.getValue();

            gen.writeFieldName("context");
            gen.writeStartArray();
            // Each result in the set gets one context object. A result without a context still
            // gets an object, with scope, hostName and roleInfo all null.
            for (PreUpgradeCheckResult result : resultSet) {
              // Scope, host name and role info of each result reporting this message
              gen.writeStartObject();
              PreUpgradeCheckContext resultContext = result.getContext();
              gen.writeObjectField("scope", resultContext == null ? null : resultContext.getScope());
              gen.writeObjectField("hostName", resultContext == null ? null : resultContext.getHostName());
              gen.writeObjectField("roleInfo", resultContext == null ? null : resultContext.getRoleInfo());
              gen.writeEndObject();
            }
            gen.writeEndArray();
            gen.writeEndObject();
          }
          gen.writeEndArray();
          gen.writeEndObject();
        }
        gen.writeEndArray();
        gen.writeEndObject();
      }
      gen.writeEndArray();
      gen.writeEndObject();
    }
    gen.writeEndArray();
  }
}
