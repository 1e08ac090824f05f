/*
 * Carries three lists of already serialized JSON strings and is itself mapped by Jackson only
 * through its @JsonProperty accessors and the private @JsonCreator constructor, every other
 * auto-detection being off. Both construction paths end with Guava ImmutableLists, so the getters
 * hand out lists callers cannot change. ImmutableList.copyOf also rejects null elements with a
 * NullPointerException.
 */
package com.wellerix.cmf.descriptors;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A descriptor to carry the serialized version of custom TimeSeriesAttribute,
 * TimeSeriesEntityType and SubjectTypes.
 */
@JsonAutoDetect(
        fieldVisibility = Visibility.NONE,
        getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE,
        creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MonitoringTypesDescriptor {
    private ImmutableList<String> timeSeriesAttributes;
    private ImmutableList<String> timeSeriesEntityTypes;
    private ImmutableList<String> subjectTypes;

    /**
     * Leaves all three lists null; each is filled only when Jackson calls its setter, so a
     * property absent from the JSON keeps its getter returning null.
     */
    @JsonCreator
    private MonitoringTypesDescriptor() {
        // For Jackson deserialization
    }

    /**
     * Copies the caller's lists, so later changes to them do not reach the descriptor.
     */
    public MonitoringTypesDescriptor(List<String> timeSeriesAttributes,
                                     List<String> timeSeriesEntityTypes,
                                     List<String> subjectTypes) {
        Preconditions.checkNotNull(timeSeriesAttributes);
        Preconditions.checkNotNull(timeSeriesEntityTypes);
        Preconditions.checkNotNull(subjectTypes);
        this.timeSeriesAttributes = ImmutableList.copyOf(timeSeriesAttributes);
        this.timeSeriesEntityTypes = ImmutableList.copyOf(timeSeriesEntityTypes);
        this.subjectTypes = ImmutableList.copyOf(subjectTypes);
    }

    /**
     * Returns the immutable list itself; no copy is made.
     */
    @JsonProperty
    public List<String> getTimeSeriesAttributes() {
        return timeSeriesAttributes;
    }
    @JsonProperty
    private void setTimeSeriesAttributes(List<String> timeSeriesAttributes) {
        // An explicit JSON null becomes an empty list rather than null.
        if (null == timeSeriesAttributes) {
            this.timeSeriesAttributes = ImmutableList.of();
            return;
        }
        this.timeSeriesAttributes = ImmutableList.copyOf(timeSeriesAttributes);
    }

    @JsonProperty
    public List<String> getTimeSeriesEntityTypes() {
        return timeSeriesEntityTypes;
    }
    @JsonProperty
    private void setTimeSeriesEntityTypes(List<String> timeSeriesEntityTypes) {
        // Same null-to-empty rule as for attributes.
        if (null == timeSeriesEntityTypes) {
            this.timeSeriesEntityTypes = ImmutableList.of();
            return;
        }
        this.timeSeriesEntityTypes = ImmutableList.copyOf(timeSeriesEntityTypes);
    }

    @JsonProperty
    public List<String> getSubjectTypes() {
        return subjectTypes;
    }

    @JsonProperty
    private void setSubjectTypes(List<String> subjectTypes) {
        if (null == subjectTypes) {
            this.subjectTypes = ImmutableList.of();
            return;
        }
        this.subjectTypes = ImmutableList.copyOf(subjectTypes);
    }
}
