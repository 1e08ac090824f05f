package com.wellerix.server.web.cmf.wizard;

import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Helper class for encapsulating the different AutoConfigCollections and
 * validations being sent around in add wizards. Also carries the Cluster object
 * around for add cluster and add service workflows.
 *
 * This class has two AutoConfigCollections: acc, and displayACC. They should be
 * both set when the class is created, and should not change.
 *
 * This class also has a validation list, which will be set at an arbitrary
 * (user-dependent) time in the workflow.
 */
public class AccsAndValidations {
  private final AutoConfigCollection acc;
  private final AutoConfigCollection displayAcc;
  private final boolean isUpdate;

  /**
   * Starts as an empty list, so isReviewNeeded() never sees null before setValidations() is
   * called.
   */
  private Collection<Validation> validations = ImmutableList.of();

  private Cluster cluster = null;

  // Extra options presented in the review step. Their names are excluded from
  // the request parameters used to update the display ACC.
  private List<ReviewOption> extraReviewOptions;

  /**
   * Creates a new AccsAndValidations without extra review options.
   *
   * @see AccsAndValidations#AccsAndValidations(AutoConfigCollection,
   *      AutoConfigCollection, boolean, List)
   */
  public AccsAndValidations(AutoConfigCollection acc,
      AutoConfigCollection displayAcc, boolean isUpdate) {
    this(acc, displayAcc, isUpdate, ImmutableList.<ReviewOption>of());
  }

  /**
   * Creates a new AccsAndValidations with the given ACCs.
   *
   * If this AccsAndValidations is only for an add-service-only workflow (i.e.,
   * there is no need for an updateAll), it is fine to pass the same two ACC
   * objects to this constructor.
   *
   * isUpdate indicates whether the client will invoke an updateAll RPC. We do
   * this even if the actual set of changed configs is empty.
   */
  public AccsAndValidations(AutoConfigCollection acc,
      AutoConfigCollection displayAcc, boolean isUpdate,
      List<ReviewOption> extraReviewOptions) {
    Preconditions.checkNotNull(acc);
    Preconditions.checkNotNull(displayAcc);
    this.acc = acc;
    this.displayAcc = displayAcc;
    this.isUpdate = isUpdate;
    // Stored as given and may be null on this path; getExcludedRequestParamNames() checks for
    // null, getExtraReviewOptions() does not.
    this.extraReviewOptions = extraReviewOptions;
  }

  /**
   * Set the cluster being created.
   */
  public void setCluster(Cluster cluster) {
    this.cluster = cluster;
  }

  /**
   * Returns the cluster. May be null, if this AccsAndValidations is for single
   * service pages.
   */
  public Cluster getCluster() {
    return this.cluster;
  }

  public void setValidations(Collection<Validation> validations) {
    // Null is rejected so isReviewNeeded() can call isEmpty() without a check.
    Preconditions.checkNotNull(validations);
    this.validations = validations;
  }

  public Collection<Validation> getValidations() {
    return validations;
  }

  /**
   * Returns the AutoConfigCollection that has the actual values the wizard
   * should apply to the service and config entities.
   */
  public AutoConfigCollection getAcc() {
    return acc;
  }

  /**
   * Returns the AutoConfigCollection useful for rendering the page.
   */
  public AutoConfigCollection getDisplayAcc() {
    return displayAcc;
  }

  /**
   * An update needs review only when validation produced messages; a plain add needs review
   * whenever the display ACC holds anything to show.
   */
  public boolean isReviewNeeded() {
    if (isUpdate) {
      return !validations.isEmpty();
    } else {
      return !displayAcc.isEmpty();
    }
  }

  /**
   * Returns the extra review options passed in this AccsAndValidations's
   * constructor.
   */
  public List<ReviewOption> getExtraReviewOptions() {
    return extraReviewOptions;
  }

  /**
   * Returns a new list on each call: review option names first, then the fixed names "doAs" and
   * "user.name", which are always excluded even with no review options.
   */
  public List<String> getExcludedRequestParamNames() {
    List<String> res = Lists.newArrayList();
    if (extraReviewOptions != null) {
      for (ReviewOption option : extraReviewOptions) {
        res.add(option.name);
      }
    }
    res.add("doAs");
    res.add("user.name");
    return res;
  }

  /**
   * Validation of cluster state runs only for workflows that will issue an updateAll.
   */
  public boolean isValidateNeeded() {
    return isUpdate;
  }
}
