/*
 * Holds the three checkbox field names that HaNsExtraQuestionsImpl writes as literal strings.
 */
package com.wellerix.server.web.cmf.hdfs;

public class HaNsUIConstants
{
  public static final String START_DEPENDENT_SERVICES = "startDependentServices";
  public static final String REDEPLOY_CLIENT_CONFIG = "redeployClientConfig";
  public static final String DISABLE_QUORUM_JOURNAL = "disableQuorumJournal";
}
