package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * Generic validation of number of roles.  You can use this class to get
 * validation of the form "The number of roles of type R must be between
 * errorMin and errorMax".  This validator can also check for an odd number
 * of roles.
 */
public class RoleCountValidation extends AbstractValidator {
  private final FeatureManager      featureMgr;
  @VisibleForTesting
  public final String               roleType;
  private final int                 errorMin;
  private final int                 errorMax;
  private final int                 warningMin;
  private final int                 warningMax;
  private final boolean             oddOnly;

  /**
   * The second constructor argument is the number of message arguments; it must match the
   * arguments passed to MessageWithArgs.of for that key in validate.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * Raised when the number of roles is greater than the maximum
     * supported by the service type.
     */
    TOO_MANY("tooMany", 4),

    /**
     * Raised when the number of roles is less than the minimum
     * supported by the service type.
     */
    NOT_ENOUGH("notEnough", 4),

    /**
     * Raised when the number of roles is less than the recommended minimum.
     */
    RECOMMEND_MORE("recommendMore", 4),

    /**
     * Raised when the number of roles is greater than the recommended maximum.
     */
    RECOMMEND_LESS("recommendLess", 4),

    /**
     * Raised when the number of roles needs to be an odd number.
     */
    ODD_ONLY("oddOnly", 3),

    /**
     * Raised when the role count passes all checks.
     */
    CHECK("check", 2);

    private String i18nKeyPrefix = "message.roleCountValidation.";

    public String getKey() {
      return i18nKeyPrefix + key;
    }

    public int getNumArgs() {
      return argc;
    }

    private String key;
    private int    argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }
  }

  /**
   * Creates an instance of a role count validator.
   *
   * @param fm the feature manager
   * @param roleType the type of role for which validation is to be performed
   * @param errorMin the minimum number of roles to support
   * @param errorMax the maximum number of roles to support
   * @param warningMin the minimum number of roles to recommend
   * @param warningMax the maximum number of roles to recommend
   * @param oddOnly true if the number of roles is only valid when odd
   */
  public RoleCountValidation(FeatureManager fm, String roleType, int errorMin,
      int errorMax, int warningMin, int warningMax, boolean oddOnly) {
    // The validator name is derived from the role type, e.g. "DATANODE" gives
    // "datanode_count_validator".
    super(true, String.format("%s_count_validator", roleType.toLowerCase()));

    Preconditions.checkArgument(fm != null);
    // Together these checks require 0 <= errorMin <= warningMin <= warningMax <= errorMax, so the
    // warning range always lies inside the error range.
    Preconditions.checkArgument(errorMin >= 0);
    Preconditions.checkArgument(errorMin <= errorMax);
    Preconditions.checkArgument(warningMin <= warningMax);
    Preconditions.checkArgument(errorMin <= warningMin);
    Preconditions.checkArgument(errorMax >= warningMax);

    this.featureMgr = fm;
    this.roleType = roleType;
    this.errorMin = errorMin;
    this.errorMax = errorMax;
    this.warningMin = warningMin;
    this.warningMax = warningMax;
    this.oddOnly = oddOnly;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("config.common.validator.role_count_validator.display_name",
        Humanize.humanizeRoleType(roleType));
  }

  @Override
  public String getDescription() {
    return I18n.t("config.common.validator.role_count_validator.description",
        Humanize.humanizeRoleType(roleType));
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Open bounds on both sides with no odd rule can never produce a result, so no check message
    // is emitted either.
    if (!oddOnly && errorMin == 0 && warningMin == 0 && errorMax == Integer.MAX_VALUE && warningMax == Integer.MAX_VALUE) {
      // no check, nothing to do.
      return Collections.emptyList();
    }

    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      // Only validate at the service level.
      return Collections.emptyList();
    }

    DbService service = context.getService();
    // Results from here on are filed under the casting category.
    context = context.detail(ValidationContext.Category.CASTING);

    if (!roleFeatureAvailable(shr, service)) {
      return Collections.emptyList();
    }

    // Role counts are not checked on proxy clusters.
    if (service.getCluster() != null && service.getCluster().isProxy()) {
      return Collections.emptyList();
    }

    int count = service.getRoleInstanceCountOfRoleType(roleType);

    //--- Check the bounds

    Validation boundsValidation = null;
    if (count > errorMax) {
      boundsValidation = Validation.error(
          context,
          MessageWithArgs.of(
              I18nKeys.TOO_MANY,
              service.getName(),
              Humanize.humanizeRoleTypeWithCount(roleType, count),
              Humanize.humanizeServiceType(service.getServiceType()),
              Humanize.humanizeRoleTypeWithCount(roleType, errorMax)));
    } else if (count < errorMin) {
      boundsValidation = Validation.error(
          context,
          MessageWithArgs.of(
              I18nKeys.NOT_ENOUGH,
              service.getName(),
              Humanize.humanizeRoleTypeWithCount(roleType, count),
              Humanize.humanizeServiceType(service.getServiceType()),
              Humanize.humanizeRoleTypeWithCount(roleType, errorMin)));
    } else if (count > warningMax) {
      boundsValidation = Validation.warning(
          context,
          MessageWithArgs.of(
              I18nKeys.RECOMMEND_LESS,
              service.getName(),
              Humanize.humanizeRoleTypeWithCount(roleType, count),
              Humanize.humanizeRoleTypeWithCount(roleType, warningMax),
              Humanize.humanizeServiceType(service.getServiceType())));
    } else if (count < warningMin) {
      boundsValidation = Validation.warning(
          context,
          MessageWithArgs.of(
              I18nKeys.RECOMMEND_MORE,
              service.getName(),
              Humanize.humanizeRoleTypeWithCount(roleType, count),
              Humanize.humanizeRoleTypeWithCount(roleType, warningMin),
              Humanize.humanizeServiceType(service.getServiceType())));
    }

    //--- Check oddOnly
    Validation oddValidation = null;
    // A count of zero is not reported as even; zero is left to the errorMin and warningMin checks.
    if (oddOnly && count > 0 && count % 2 == 0) {
      oddValidation = Validation.error(
          context,
          MessageWithArgs.of(
              I18nKeys.ODD_ONLY,
              service.getName(),
              Humanize.humanizeRoleTypeWithCount(roleType, count),
              Humanize.humanizeRoleType(roleType)));
    }

    // A passing check is reported only when neither a bounds nor an odd-count result exists.
    if (boundsValidation == null && oddValidation == null) {
      return Collections.singleton(Validation.check(
          context,
          MessageWithArgs.of(
              I18nKeys.CHECK, service.getName(),
              Humanize.humanizeRoleTypeWithCount(roleType, count))));
    }

    // Both a bounds result and an odd-count result can be returned together, bounds result first.
    return ImmutableList.<Validation> builder()
          .addAll(boundsValidation != null ?
              ImmutableList.of(boundsValidation) :
              ImmutableList.<Validation>of())
          .addAll(oddValidation != null ?
              ImmutableList.of(oddValidation) :
              ImmutableList.<Validation>of())
          .build();
  }

  private boolean roleFeatureAvailable(ServiceHandlerRegistry shr,
                                       DbService service) {
    // The role handler for roleType must be found for the service, as its feature is read
    // directly.
    RoleHandler rh = shr.get(service).getRoleHandler(roleType);
    return featureMgr.hasFeature(rh.getFeature());
  }
}
