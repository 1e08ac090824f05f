/*
 * Exports and re-imports the monitoring types that are not built in: time series attributes, time
 * series entity types and subject types. Export serializes each non-built-in instance to its own
 * JSON string, collects the three lists in a MonitoringTypesDescriptor and serializes that, so the
 * result is JSON holding JSON strings. Import reverses both layers and registers each parsed
 * instance, so a string from getNonBuiltInMonitoringTypes is the input
 * initializeFromMonitoringTypeJson reads.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class JsonBasedMonitoringTypeInitializer {
    /**
     * @param pretty Whether to pretty print or not.
     * @return a string version of the current custom TimeSeriesAttributes,
     *         TimeSeriesEntityType and SubjectTypes
     */
    public String getNonBuiltInMonitoringTypes(boolean pretty) {
        List<String> attributes = Lists.newArrayList();
        List<String> entityTypes = Lists.newArrayList();
        List<String> subjectTypes = Lists.newArrayList();
        // Built-in instances are skipped, so when only built-in types are registered the output
        // holds three empty lists.
        for (TimeSeriesAttribute attribute : TimeSeriesAttribute.getAllAttributes()) {
            if (attribute.isBuiltIn()) {
                continue;
            }
            attributes.add(JsonUtil2.valueAsString(attribute, pretty));
        }
        for (TimeSeriesEntityType tset : TimeSeriesEntityType.getAllTypes()) {
            if (tset.isBuiltIn()) {
                continue;
            }
            entityTypes.add(JsonUtil2.valueAsString(tset, pretty));
        }
        for (SubjectType subjectType : SubjectType.getAllTypes()) {
            if (subjectType.isBuiltIn()) {
                continue;
            }
            subjectTypes.add(JsonUtil2.valueAsString(subjectType, pretty));
        }
        // The constructor copies each list into an immutable one.
        MonitoringTypesDescriptor monitoringTypesDescriptor =
                new MonitoringTypesDescriptor(attributes, entityTypes, subjectTypes);
        return JsonUtil2.valueAsString(monitoringTypesDescriptor, pretty);
    }

    /**
     * Initialize TimeSeriesAttribute, TimeSeriesEntityType and SubjectType from json str.
     * @param monitoringTypeJson JSON string for a {@link MonitoringTypesDescriptor}
     */
    public void initializeFromMonitoringTypeJson(String monitoringTypeJson) {
        Preconditions.checkNotNull(monitoringTypeJson);
        MonitoringTypesDescriptor monitoringTypes =
                JsonUtil2.valueFromString(MonitoringTypesDescriptor.class, monitoringTypeJson);
        // Registration runs attributes first, then entity types, then subject types; each element
        // is a JSON string parsed separately from the outer document.
        for (String attributeStr : monitoringTypes.getTimeSeriesAttributes()) {
            TimeSeriesAttribute.register(JsonUtil2.valueFromString(
                    TimeSeriesAttribute.class, attributeStr));
        }
        for (String entityTypeStr : monitoringTypes.getTimeSeriesEntityTypes()) {
            TimeSeriesEntityType.register(JsonUtil2.valueFromString(
                    TimeSeriesEntityType.class, entityTypeStr));
        }
        for (String subjectTypeStr : monitoringTypes.getSubjectTypes()) {
            SubjectType.register(JsonUtil2.valueFromString(SubjectType.class,subjectTypeStr));
        }
    }
}
