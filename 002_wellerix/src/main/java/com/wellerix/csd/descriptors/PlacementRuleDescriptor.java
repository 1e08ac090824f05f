package com.wellerix.csd.descriptors;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * A rule on which hosts roles may be placed. The "type" property of the JSON object names the rule.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = PlacementRuleDescriptor.AlwaysWithRule.class, name = "alwaysWith"),
    @JsonSubTypes.Type(value = PlacementRuleDescriptor.AlwaysWithAnyRule.class, name = "alwaysWithAny"),
    @JsonSubTypes.Type(value = PlacementRuleDescriptor.NeverWithRule.class, name = "neverWith")
})
public interface PlacementRuleDescriptor {

  /** Each role of this type must be on a host with a role of the given type. */
  interface AlwaysWithRule extends PlacementRuleDescriptor {
    String getRoleType();
  }

  /** Each role of this type must be on a host with a role of one of the given types. */
  interface AlwaysWithAnyRule extends PlacementRuleDescriptor {
    List<String> getRoleTypes();
  }

  /** No role of this type may be on a host with a role of the given types. */
  interface NeverWithRule extends PlacementRuleDescriptor {
    List<String> getRoleTypes();
  }
}
