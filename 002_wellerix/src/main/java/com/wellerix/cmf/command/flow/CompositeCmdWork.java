package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.ProgressSummary;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * A composite {@link CmdWork} object holds or contains at least one
 * step.
 *
 *
 */
public interface CompositeCmdWork extends CmdWork {

    /**
     * Get the list of steps that the work is handling.
     *
     * @return The list of work; the returned list can be a safe copy of
     * the list, so one cannot assume a connection between use of the object
     * and the state of the work. Clients are allowed to not copy the list.
     * Use {@link #updateSteps(List)} to effectively make changes to the list
     * for implementations that opt to not make copies.
     */
    List<CmdStep> getSteps();

    /**
     * Get the set of progress summaries for the steps that are part
     * of the composite work.
     *
     * @param ctx The context that can be used to access objects to help
     * compute the progress summary; non-null value is expected
     *
     * @return The progress summaries; a non-null list is expected
     */
    @JsonIgnore
    List<ProgressSummary> getProgressSummaries(CmdWorkCtx ctx);

    /**
     * Tells whether the {@link CompositeCmdWork} executes children
     * in parallel or not.
     *
     * If the value does not or can not ever change during the lifecycle
     * of the {@link CompositeCmdWork}, then it is suggested that the
     * return value from this function is cached.
     *
     * @return true if the children are intended to be executed in parallel;
     * false otherwise
     */
    @JsonIgnore
    boolean isParallel();

    /**
     * Replaces the {@link CmdStep} objects held by the work.
     *
     * @param steps The steps to set; a non-null value is expected
     */
    @VisibleForTesting
    void updateSteps(List<CmdStep> steps);
}
