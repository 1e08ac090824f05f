/*
 * Checks, at service scope only, how the nameservice mount points of the HDFS NameNodes are
 * configured. A helper first walks every NameNode and builds a multimap from each mount point to
 * its nameservices. While it does so, it adds errors and warnings to the same builder that
 * validate later adds to. validate then uses that map to flag mount points tied to more than one
 * nameservice and a "/" mount point when several nameservices exist. It also compares the two
 * NameNodes of each nameservice with each other. If nameservices exist and nothing was reported,
 * one success check replaces the empty result.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates the Nameservice Mount Points configuration.
 */
class NameserviceMountpointsValidator extends AbstractValidator {

  public NameserviceMountpointsValidator() {
    super(true, "nameservice_mountpoints_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Any scope other than SERVICE yields no validations at all.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();
    }

    DbService service = context.getService();
    // The context is replaced before any validation is built, so every error, warning and check
    // below carries this detailed context.
    context = context.detail(ValidationContext.Category.CASTING);
    DfsConnector dfsConnector = shr.createServiceConnector(DfsConnector.TYPE,
        service);
    HdfsConnector hdfsConnector = shr.createServiceConnector(
        HdfsConnector.TYPE, service);
    // Throws IllegalStateException if either connector could not be created, before any result is
    // built.
    Preconditions.checkState(dfsConnector != null
        && hdfsConnector != null);

    ImmutableList.Builder<Validation> b = ImmutableList.builder();

    // Check that each mount point is mapped to the same nameservice
    Multimap<String, String> mtptNs = getMountpointNameserviceMap(hdfsConnector,
        service, context, b);
    // HashMultimap keeps distinct values per key, so two NameNodes of the same nameservice listing
    // "/a" collapse to one entry. If "/a" is listed under ns1 and ns2, the set is {ns1, ns2} and
    // gets an error. A null nameservice counts as a distinct value too.
    for (Map.Entry<String, Collection<String>> e : mtptNs.asMap().entrySet()) {
      Collection<String> ns = e.getValue();
      if (ns.size() > 1) {
        b.add(Validation.error(context, MessageWithArgs.of("Mount point "
            + e.getKey()
            + " is mapped to more than one nameservice: "
            + ns.toString())));
      }
    }

    // Check that both NNs of a nameservice have same mount points
    Set<String> nameservices = dfsConnector.getNameservices();
    for (String nameservice : nameservices) {
      Set<DbRole> nns = hdfsConnector.getNameNodes(nameservice);
      // Only nameservices with exactly two NameNodes are compared; any other count is skipped
      // silently.
      if (nns.size() != 2) {
        continue;
      }

      try {
        // List equality is order-sensitive, so ["/a","/b"] and ["/b","/a"] are reported as
        // different. Which role is taken first does not matter because the comparison is
        // symmetric.
        if (getMountpoints(Iterables.get(nns, 0)).equals(
            getMountpoints(Iterables.get(nns, 1)))) {
          // pass
        } else {
          b.add(Validation.error(context,
              MessageWithArgs.of("NameNodes of Nameservice "
              + nameservice + " have different mount points")));
        }
      } catch (ParamParseException e) {
        // A parse failure on either NameNode gives one generic error for this nameservice, and the
        // loop goes on with the next one.
        b.add(Validation.error(context,
            MessageWithArgs.of("Error parsing mount points of NameNode")));
      }

    }

    // Warn users against using / as mount point to avoid overlapping mount
    // points
    if (nameservices.size() > 1 && mtptNs.containsKey("/")) {
      // Added only when there is more than one nameservice and some NameNode lists "/"; a single
      // nameservice may use "/" without a warning.
      b.add(Validation.warning(context,
          MessageWithArgs.of("Mount point / should not be configured for any "
            + "nameservice as overlapping mount points are not currently "
            + "supported in HDFS.")));
    }

    Collection<Validation> cv = b.build();
    // Any warning also suppresses the success check. With no nameservices, the result is whatever
    // was collected, which may be empty.
    if (!nameservices.isEmpty() && cv.isEmpty()) {
      return Collections.singleton(Validation
          .check(context,
                MessageWithArgs.of("Nameservices have valid mount points")));
    } else {
      return cv;
    }
  }


  /**
   * Walks every NameNode of the service and maps each of its mount points to the NameNode's
   * nameservice, which may be null. Problems go into the caller's builder b. A NameNode whose
   * mount points fail to parse adds an error and contributes nothing to the map.
   */
  private Multimap<String, String> getMountpointNameserviceMap(
      HdfsConnector hdfsConnector,
      DbService service,
      ValidationContext context,
      ImmutableList.Builder<Validation> b) {
    Set<DbRole> hdfsNNs = hdfsConnector.getNameNodes();
    NameNodeRoleHandler nnRH = hdfsConnector.getNameNodeRoleHandler();
    Multimap<String, String> mtptNs =
        HashMultimap.create();
    for (DbRole nn : hdfsNNs) {
      try {
        List<String> mtpts = getMountpoints(nn);

        String ns = nnRH.getNameservice(nn);

        // If the nameservice is configured and it has no mount points,
        // it is an error
        if (ns != null && mtpts.isEmpty()) {
          // A NameNode with a nameservice and an empty list is an error; an absent setting counts
          // as empty because getMountpoints turns null into an empty list.
          b.add(Validation.error(context,
              MessageWithArgs.of("Nameservice " + ns
                  + " must have mount points configured")));
        }

        // If user has mounted subtrees on nameservice that is not configured,
        // it is a warning
        boolean saneMtpts = mtpts.isEmpty() ||
            (mtpts.size() == 1 && mtpts.contains("/"));
        // The warning fires only for a NameNode with no nameservice and mount points other than
        // none or exactly ["/"]. For example, ["/"] passes, while ["/data"] or ["/", "/data"]
        // warn.
        if (ns == null && !saneMtpts) {
          b.add(Validation.warning(context,
              MessageWithArgs.of("Nameservice mount points of "
              + nn.getDisplayName()
              + " do not have any effect when its nameservice is not "
              + "configured")));
        }
        // With no nameservice, the mount points are still recorded under a null value, so they
        // take part in the more-than-one-nameservice check.
        for (String mtpt : mtpts) {
          mtptNs.put(mtpt, ns);
        }
      } catch (ParamParseException e) {
        b.add(Validation.
            error(context,
                MessageWithArgs.of("Error parsing mount points of "
                    + nn.getDisplayName())));
      }
    }
    return mtptNs;
  }

  /**
   * Reads the mount point list from the role's config map for its service version. A null result
   * becomes an empty immutable list, so callers can use isEmpty and equals without null checks.
   */
  private List<String> getMountpoints(DbRole rd) throws ParamParseException {
    List<String> mountpoints = HdfsParams.NAMESERVICE_MOUNTPOINTS.
        extractFromStringMap(rd.getConfigsMap(),
            rd.getService().getServiceVersion());
    if (mountpoints == null) {
      mountpoints = ImmutableList.of();
    }
    return mountpoints;
  }

}
