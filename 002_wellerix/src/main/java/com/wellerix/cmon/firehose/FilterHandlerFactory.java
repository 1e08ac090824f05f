package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * The attributes that work items of one type may be filtered on, with the getter that reads them
 * from a work item.
 *
 * @param <T> the type of the work items
 */
public class FilterHandlerFactory<T> {

  /** Reads an attribute of a work item as text; null if the item doesn't have it. */
  public interface AttributeGetter<T> {
    String getAttribute(T item, String attribute);
  }

  private final ImmutableList<AttributeMetadata> attributes;
  private final AttributeGetter<T> attributeGetter;
  private final ImmutableSet<String> workloadAttributes;
  private final ImmutableSet<String> singleItemAttributes;

  public FilterHandlerFactory(List<AttributeMetadata> attributes,
      AttributeGetter<T> attributeGetter, Collection<String> workloadAttributes,
      Collection<String> singleItemAttributes) {
    this.attributes = ImmutableList.copyOf(attributes);
    this.attributeGetter = Preconditions.checkNotNull(attributeGetter);
    this.workloadAttributes = ImmutableSet.copyOf(workloadAttributes);
    this.singleItemAttributes = ImmutableSet.copyOf(singleItemAttributes);
  }

  public AttributeGetter<T> getAttributeGetter() {
    return attributeGetter;
  }

  /** The metadata of all the attributes, named and described in the current locale. */
  public GetFilterMetadataResponse generateFilterDetails() {
    List<AvroFilterMetadata> filters = Lists.newArrayList();
    for (AttributeMetadata metadata : attributes) {
      filters.add(WorkItemUtils.toAvroFilterMetadata(
          metadata, workloadAttributes, singleItemAttributes));
    }
    return GetFilterMetadataResponse.newBuilder().setFilters(filters).build();
  }
}
