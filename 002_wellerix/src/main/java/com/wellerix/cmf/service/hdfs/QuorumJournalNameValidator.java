/*
 * Checks the quorum journal names of nameservices that are HA-enabled and use a quorum journal.
 * For each one, it reads the name from the active and standby NameNodes and reports an error when
 * the two differ. Matching names are grouped in a multimap from journal name to nameservice, and
 * any name shared by more than one nameservice is reported once with the nameservices sorted. A
 * success check is added only when nothing was reported and at least one nameservice qualified.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Validator to make sure both NameNodes of an HA nameservice use the same
 * quorum journal name, and that no two nameservices share one.
 */
public class QuorumJournalNameValidator extends AbstractValidator {
  /**
   * Shorthand for the quorum journal name parameter, read from both NameNodes of each nameservice.
   */
  private static final StringParamSpec PS = HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME;

  public QuorumJournalNameValidator() {
    super(false, "quorum_journal_name_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context) {
    DbService service = context.getService();
    HdfsConnector hdfsConnector = shr.createServiceConnector(HdfsConnector.TYPE, service);
    List<Validation> ret = Lists.newArrayList();
    Multimap<String, String> qj2Ns = HashMultimap.create();
    boolean anyUsesQJ = false;
    Release release = service.getServiceVersion();
    for (NameserviceInfo ns : hdfsConnector.getNameserviceInfos()) {
      // Nameservices that are not HA-enabled or do not use a quorum journal are ignored and do not
      // count towards the final check.
      if (ns.usesQuorumJournal() && ns.isHAEnabled()) {
        anyUsesQJ = true;
        // A ParamParseException skips that nameservice with no validation. anyUsesQJ is already
        // true, so a success check can still be added for the rest.
        try {
          String annQJ = PS.extractFromStringMap(ns.getAnn().getConfigsMap(), release);
          String sbnQJ = PS.extractFromStringMap(ns.getSbn().getConfigsMap(), release);
          // Throws IllegalStateException when neither NameNode has a name, which stops the whole
          // validation, not just this nameservice.
          Preconditions.checkState(annQJ != null || sbnQJ != null);
          // Objects.equal is null-safe, so "qj1" on one NameNode and null on the other counts as a
          // mismatch and gets an error.
          if (!Objects.equal(annQJ, sbnQJ)) {
            ret.add(Validation.error(context,
                MessageWithArgs.of("message.hdfs.quorumJournalNameValidator.notSameForNNs",
                    ns.getName())));
            continue;
          } else {
            // Both names are equal here and, by the state check, not null, so either one can serve
            // as the key.
            qj2Ns.put(annQJ, ns.getName());
          }
        } catch (ParamParseException e) {
          // silently pass
        }
      }
    }

    // If "journal" maps to {ns2, ns1}, the list is sorted to "ns1, ns2" so the message text does
    // not depend on HashMultimap order.
    for (String qj : qj2Ns.keySet()) {
      List<String> nsList = Lists.newArrayList(qj2Ns.get(qj));
      if (nsList.size() > 1) {
        Collections.sort(nsList);
        ret.add(Validation.error(context,
            MessageWithArgs.of("message.hdfs.quorumJournalNameValidator.sameForMultipleNS",
                qj, Joiner.on(", ").join(nsList))));
      }
    }

    // Any error suppresses the check, and no check is added when no nameservice qualified.
    if (ret.isEmpty() && anyUsesQJ) {
      ret.add(Validation.check(context,
          MessageWithArgs.of("message.hdfs.quorumJournalNameValidator.check")));
    }

    return ret;
  }
}
