/*
 * Holds one wizard step's display data in fields that Jackson serializes for the client. The
 * constructors flatten an optional Link into action text, URL and flags, and fall back to an
 * empty, disabled action when the link is null.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs.encryption;

import com.wellerix.server.web.common.Link;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * POJO to represent a wizard step. It is serialized to json for the client side,
 * which renders the step from it.
 */
public class WizardStepState {
  public WizardStepState(String description,
                         Link actionLink,
                         boolean isDone,
                         String reason) {
    // The four-argument form sets useForDeterminingCompletion to false.
    this(description, actionLink, isDone, reason, false);
  }

  public WizardStepState(String description,
                         Link actionLink,
                         boolean isDone,
                         String reason,
                         boolean useForDeterminingCompletion) {
    this.description = description;
    // A null link yields empty strings rather than nulls and marks the action as disabled, so the
    // client always receives every field.
    if (actionLink == null) {
      actionText = "";
      actionUrl = "";
      isActionExternal = false;
      isActionDisabled = true;
      isPopup = false;
    } else {
      actionText = actionLink.getText();
      actionUrl = actionLink.getUrl();
      isActionExternal = actionLink.isExternal();
      isActionDisabled = actionLink.isDisabled();
      // isPopup is true only when the link's data-toggle attribute equals "modal". Putting the
      // constant first means a missing attribute gives false instead of throwing.
      isPopup = "modal".equals(actionLink.getAttributesMap().get("data-toggle"));
    }
    this.isDone = isDone;
    this.reason = reason;
    this.useForDeterminingCompletion = useForDeterminingCompletion;
  }

  @JsonProperty
  String description;

  @JsonProperty
  String actionUrl;
  
  @JsonProperty
  String actionText;
  
  @JsonProperty
  String reason;

  @JsonProperty
  boolean isActionExternal;
  
  @JsonProperty
  boolean isActionDisabled;
  
  @JsonProperty
  boolean isDone;

  @JsonProperty
  boolean isPopup;
  
  /**
   * This field is only ever true when a caller passes true to the five-argument constructor.
   */
  @JsonProperty
  boolean useForDeterminingCompletion;
}
