package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;

import java.util.List;

/**
 * A type of {@link com.wellerix.filter.FilterDefinition} which selects values of an enum, offered
 * in the enum's declaration order.
 *
 * @param <E> the enum whose constants are the possible filter values
 */
public class EnumFilterDefinition<E extends Enum<E>> extends FilterDefinitionImpl {
  private final E[] values;

  /**
   * @param displayNameKey the display format key in the i18n properties file
   * @param propertyName the property this definition filters on
   * @param supportedCompareTypes the supported compare types
   * @param values the possible filter values
   */
  public EnumFilterDefinition(String displayNameKey, String propertyName,
      List<CompareType> supportedCompareTypes, E[] values) {
    super(displayNameKey, propertyName, supportedCompareTypes);
    this.values = values;
  }

  /**
   * @return the possible filter values
   */
  public E[] getValues() {
    return values;
  }
}
