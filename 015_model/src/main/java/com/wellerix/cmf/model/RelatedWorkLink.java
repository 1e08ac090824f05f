package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A link from a unit of work (a YARN application, an Impala query) to related work: a text to
 * show and a target, which is a search filter or, for an external link, a URL.
 */
public class RelatedWorkLink {
  public final String text;
  public final String target;

  public RelatedWorkLink(String text, String target) {
    this.text = text;
    this.target = target;
  }

  /**
   * A rule that derives one related work link from a unit of work.
   */
  public abstract static class RelatedWorkLinkRule<T> {

    /**
     * The link for the given work, or null if the rule gives none for it.
     */
    public abstract RelatedWorkLink createLink(T work);

    /**
     * The i18n key of the link's text.
     */
    public abstract String getI18nKey();

    /**
     * Runs the rules in order on the given work and returns the links they give.
     */
    public static <T> List<RelatedWorkLink> runRules(
        List<RelatedWorkLinkRule<T>> rules, T work) {
      ImmutableList.Builder<RelatedWorkLink> links = ImmutableList.builder();
      for (RelatedWorkLinkRule<T> rule : rules) {
        RelatedWorkLink link = rule.createLink(work);
        if (link != null) {
          links.add(link);
        }
      }
      return links.build();
    }
  }
}
