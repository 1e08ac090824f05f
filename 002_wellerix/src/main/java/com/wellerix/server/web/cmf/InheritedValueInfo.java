package com.wellerix.server.web.cmf;

/**
 * A class that represents an inherited configuration value, either through an
 * config value inherited via a role group, or via the configuration default
 * value.
 */
public class InheritedValueInfo {
  /**
   * Factory method for an InheritedValueInfo for an config that inherits a
   * default value.
   *
   * @param defaultValue Default value for the config
   * @return InheritedValueInfo
   */
  public static InheritedValueInfo createForDefaultValue(String defaultValue) {
    // A default has no source entity, so the source display name is always null here.
    return new InheritedValueInfo(defaultValue,
        true /* isDefault */,
        null /* sourceDisplayName */);
  }

  /**
   * Factory method for an InheritedValueInfo for a config that inherits a
   * config value from another entity, like a role group.
   *
   * @param inheritedValue The config value to be inherited.
   * @param sourceDisplayName The displayable name of the source that is the
   *        source of the configuration value.
   * @return InheritedValueInfo
   */
  public static InheritedValueInfo createForInheritedValue(
      String inheritedValue,
      String sourceDisplayName) {
    return new InheritedValueInfo(inheritedValue,
        false /* isDefault */,
        sourceDisplayName);
  }

  /**
   * Factory method for creating a masked copy of the InheritedValueInfo.
   *
   * @param other The InheritedValueInfo to mask.
   * @return InheritedValueInfo with masked value.
   */
  public static InheritedValueInfo createMaskedCopy(InheritedValueInfo other) {
    // Mask the value
    String maskedValue =
        ConfigWidgetManager.PasswordConfigWidget.mask(other.getInheritedValue());

    return new InheritedValueInfo(maskedValue,
        other.isDefault(),
        other.getSourceDisplayName());
  }

  /**
   * All fields are final, so an instance never changes after it is built; masking makes a new one.
   */
  private final String inheritedValue;
  private final boolean isDefault;
  private final String sourceDisplayName;

  /**
   * Create a new InheritedValueInfo.
   *
   * @param inheritedValue The inherited config value.
   * @param isDefault If true, the inherited config value is the default value.
   * @param sourceDisplayName The displayable name of the source that is the
   *        source of the configuration value.
   */
  private InheritedValueInfo(String inheritedValue,
                             boolean isDefault,
                             String sourceDisplayName) {
    this.inheritedValue = inheritedValue;
    this.isDefault = isDefault;
    this.sourceDisplayName = sourceDisplayName;
  }

  public String getInheritedValue() {
    return inheritedValue;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public String getSourceDisplayName() {
    return sourceDisplayName;
  }
}
