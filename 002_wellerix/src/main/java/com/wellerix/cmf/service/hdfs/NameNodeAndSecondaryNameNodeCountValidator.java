package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Checks that the NameNode and SecondaryNameNode counts fit the layout: one of each without
 * nameservices, or per-nameservice limits when nameservices exist.
 */
class NameNodeAndSecondaryNameNodeCountValidator extends AbstractValidator {

  public NameNodeAndSecondaryNameNodeCountValidator() {
    super(false, "namenode_and_secondary_namenode_role_count_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Only validate at the service scope; ignore role groups
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();
    }
    DbService service = context.getService();

    // since we are checking for a set of roles (hence a service scope validation)
    // there is no point in checking for roles seperately and hence throwing
    // up role scope validations.
    context = context.detail(ValidationContext.Category.CASTING);

    // Both connectors are built for the same service; the nameservice list comes from the DFS
    // connector, while the role sets and role handlers come from the HDFS connector.
    DfsConnector dfsConnector = shr.createServiceConnector(DfsConnector.TYPE, service);
    HdfsConnector hdfsConnector = shr.createServiceConnector(HdfsConnector.TYPE, service);
    Preconditions.checkState(dfsConnector != null && hdfsConnector != null);
    NameNodeRoleHandler nnRH = hdfsConnector.getNameNodeRoleHandler();
    SecondaryNameNodeRoleHandler snnRH = hdfsConnector.getSecondaryNameNodeRoleHandler();
    ImmutableList.Builder<Validation> b = ImmutableList.builder();
    Set<DbRole> hdfsNNs = hdfsConnector.getNameNodes();
    Set<DbRole> hdfsSNNs = hdfsConnector.getSecondaryNameNodes();
    Set<String> nameservices = dfsConnector.getNameservices();

    // With no nameservices every NameNode and SecondaryNameNode is counted service-wide, so more
    // than one of either is an error.
    if (nameservices.isEmpty()) {
      // Non-federated case
      // Valid if there is 1 NN and 1 SNN
      if (hdfsNNs.size() == 1 && hdfsSNNs.size() == 1) {
        b.add(Validation.check(context, MessageWithArgs.of("There is 1 NameNode and 1 SecondaryNameNode")));
      } else {
        // Zero NameNodes raises no error here, so the result can be empty; one NameNode with two
        // SecondaryNameNodes yields only the SecondaryNameNode error.
        if (hdfsNNs.size() > 1) {
          b.add(Validation.error(context,
              MessageWithArgs.of("There is more than one NameNode and none are configured with a nameservice")));
        }
        if (hdfsSNNs.size() > 1) {
          b.add(Validation.error(context,
              MessageWithArgs.of("There is more than one SecondaryNameNode and none are configured with a nameservice")));
        }
        if (hdfsSNNs.isEmpty()) {
          b.add(Validation.error(context,
              MessageWithArgs.of("HDFS service not configured for High Availability must have a SecondaryNameNode")));
        }
      }
      // The non-federated branch returns early, so the per-role nameservice checks below never run
      // for it.
      return b.build();
    } else {
      // Federation/Non-HA case, where there are 1 or more NNs/SNNs per nameservice.
      // Valid if there is MAX 1 SNN and MAX 2 NN per nameservice
      for (String nameservice : nameservices) {
        Set<DbRole> nns = hdfsConnector.getNameNodes(nameservice);
        Set<DbRole> snns = hdfsConnector.getSecondaryNameNodes(nameservice);
        // Errors for one nameservice are gathered apart so that a nameservice gets either its
        // errors or a single passing check, never both.
        ImmutableList.Builder<Validation> nsb = ImmutableList.builder();

        // A nameservice can never have more than 2 NNs.
        if (nns.size() > 2) {
          nsb.add(Validation.error(context,
              MessageWithArgs.of("Nameservice " + nameservice + " has more than 2 NameNodes")));
        }

        // A nameservice can never have more than 1 SNN.
        if (snns.size() > 1) {
          nsb.add(Validation.error(context,
              MessageWithArgs.of("Nameservice " + nameservice + " has more than 1 SecondaryNameNode")));
        }

        // A nameservice with 2 NNs must have 0 SNNs -- it has an HA pair.
        if (nns.size() == 2 && !snns.isEmpty()) {
          nsb.add(Validation.error(context,
              MessageWithArgs.of("Nameservice " + nameservice + " has 2 NameNodes and "
                  + snns.size() + " SecondaryNameNode(s)")));
        }

        // A nameservice with 1 NN must have a SNN (it doesn't have a HA partner)
        if (nns.size() == 1 && snns.isEmpty()) {
          nsb.add(Validation.error(context,
              MessageWithArgs.of("Nameservice " + nameservice + " has no SecondaryNameNode" +
                  " or High-Availability partner")));
        }

        // Double-check there is no mis-configured nameservice
        List<Validation> cv = nsb.build();
        if (cv.isEmpty()) {
          b.add(Validation.check(context, MessageWithArgs.of("Nameservice " + nameservice + " has valid number of NameNodes and SecondaryNameNodes")));
        } else {
          b.addAll(cv);
        }
      }

      // Validate that each NN/SNN is associated with a nameservice.
      for (DbRole nn : hdfsNNs) {
        String ns = nnRH.getNameservice(nn);
        if (ns == null) {
          b.add(Validation.error(context,
              MessageWithArgs.of("Federated " + nn.getDisplayName() + " is not configured with a Nameservice")));
        }
      }
      for (DbRole snn : hdfsSNNs) {
        String ns = snnRH.getNameservice(snn);
        if (ns == null) {
          b.add(Validation.error(context,
              MessageWithArgs.of("Federated " + snn.getDisplayName() + " is not configured with a Nameservice")));
        }
      }
    }
    return b.build();
  }

}
