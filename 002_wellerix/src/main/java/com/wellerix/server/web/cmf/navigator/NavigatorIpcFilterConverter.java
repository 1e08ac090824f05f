package com.wellerix.server.web.cmf.navigator;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterConverter;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.CompareType;
import com.wellerix.navigator.ipc.QueryPart;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * FilterConverter that converts between the persisted Filter model
 * and IPC's QueryPart representation.
 */
public class NavigatorIpcFilterConverter implements FilterConverter<List<QueryPart>> {

  /**
   * Converts Navigator QueryParts to persisted filters.
   */
  @Override
  public Collection<Filter> convertFrom(List<QueryPart> queryParts) {
    // Each QueryPart yields exactly one Filter, in the same order, so the result has the same size
    // as the input.
    List<Filter> filters = Lists.newArrayListWithCapacity(queryParts.size());

    for (QueryPart part : queryParts) {
      Attribute attribute = part.getAttribute();
      CompareType compareType = part.getCompareType();
      Object value = part.getValue();
      String attributeValue = null;
      if (attribute != null) {
        // Extra Values (custom-defined metadata) specify the field name
        // which is called the "Extra Field Name".
        //
        // Other known fields just use the enum value.
        if (attribute == Attribute.EXTRA_VALUE) {
          attributeValue = part.getExtraFieldName();
        } else {
          attributeValue = attribute.name();
        }
      }
      // The IPC compare type is mapped to the filter compare type by constant name, so valueOf
      // throws if a name exists in one enum and not the other.
      com.wellerix.filter.CompareType compareTypeValue =
          compareType != null
              ? com.wellerix.filter.CompareType.valueOf(compareType.name())
              : null;
      // Null parts stay null in the Filter rather than becoming empty strings, so a missing
      // attribute, compare type or value survives the round trip as null.
      String valueValue =
          value != null ? JsonUtil.valueAsString(value) : null;

      filters.add(new Filter(attributeValue, compareTypeValue, valueValue));
    }

    return filters;
  }

  /**
   * Converts persisted filters to Navigator QueryParts.
   */
  @Override
  public List<QueryPart> convertTo(Collection<Filter> filters) {
    // Each Filter yields one QueryPart in iteration order.
    List<QueryPart> queryParts = Lists.newArrayListWithCapacity(filters.size());
    for (Filter filter : filters) {
      QueryPart part = new QueryPart();
      // Uppercase the propertyName to match the Attribute names
      String property = filter.getPropertyName();
      if (property != null) {
        // The lookup is case-insensitive on the way in: "service" and "SERVICE" both end up as
        // SERVICE_NAME.
        property = property.toUpperCase();
        // Map property names to their Attribute names.
        if (property.contentEquals("SERVICE")) {
          property = "SERVICE_NAME";
        } else if (property.contentEquals("COMMAND")) {
          property = "OPERATION";
        }
        // If we get back an Attribute name that isn't in the list, assume
        // it's a custom extra value (AKA custom metadata)
        boolean extraValue = false;
        // The flag stays false only when some constant matches. If Attribute had no constants,
        // every property would count as a known name.
        for (Attribute attr : Attribute.values()) {
          if (attr.name().equals(property)) {
            extraValue = false;
            break;
          } else {
            extraValue = true;
          }
        }
        // Handle any other extra values.
        if (extraValue) {
          part.setAttribute(Attribute.EXTRA_VALUE);
          // The extra field name keeps the property name as it was stored, before uppercasing and
          // aliasing, so the custom field is matched as written.
          part.setExtraFieldName(filter.getPropertyName());
        } else {
          part.setAttribute(Enum.valueOf(Attribute.class, property));
        }
      }
      // A filter with a null compare type throws here, unlike a null property, which just leaves
      // the attribute unset.
      part.setCompareType(
          Enum.valueOf(CompareType.class, filter.getCompareType().name()));
      // Exactly one value is expected per filter. None or more than one makes getOnlyElement
      // throw.
      String value = Iterables.getOnlyElement(filter.getValues());
      if (value != null) {
        // Value part is present and non-null.
        part.setValue(value);
      }
      queryParts.add(part);
    }

    return queryParts;
  }
}
