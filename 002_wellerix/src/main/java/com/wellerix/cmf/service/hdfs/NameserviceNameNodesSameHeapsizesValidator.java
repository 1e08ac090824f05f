/*
 * Compares the heap size settings of NameNode roles that form a pair, at service scope only. With
 * no nameservices, the pair is the service's single NameNode and single SecondaryNameNode.
 * Otherwise, each nameservice is checked separately when it has two NameNodes and no
 * SecondaryNameNode, or one of each. Each pair compared yields a check if the heaps match, a
 * warning if they differ, or an error if a value cannot be parsed. Any other layout adds nothing.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * Holds no state; each call to validate builds its results from the roles' current configuration.
 */
class NameserviceNameNodesSameHeapsizesValidator extends AbstractValidator {
  public NameserviceNameNodesSameHeapsizesValidator() {
    super(true, "nameservice_namenodes_heap_size_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();
    }

    DbService service = context.getService();
    DfsConnector dfsConnector = shr.createServiceConnector(DfsConnector.TYPE,
        service);
    HdfsConnector hdfsConnector = shr.createServiceConnector(
        HdfsConnector.TYPE, service);
    Preconditions.checkState(dfsConnector != null && hdfsConnector != null);

    ImmutableList.Builder<Validation> b = ImmutableList.builder();
    Set<String> nameservices = dfsConnector.getNameservices();
    Set<DbRole> nns = Sets.newHashSet();
    Set<DbRole> snns = Sets.newHashSet();
    if (nameservices.isEmpty()) {
      nns = hdfsConnector.getNameNodes();
      snns = hdfsConnector.getSecondaryNameNodes();
      // Without nameservices, the comparison needs exactly one NameNode and one SecondaryNameNode;
      // any other count returns an empty list.
      if (nns.size() != 1 || snns.size() != 1) {
        return ImmutableList.of();
      }
      areHeapsizesSame(nns, snns, context, b, null);
    } else {
      for (String nameservice : nameservices) {
        nns = hdfsConnector.getNameNodes(nameservice);
        snns = hdfsConnector.getSecondaryNameNodes(nameservice);
        // Layouts such as two NameNodes plus a SecondaryNameNode, or a lone NameNode, are skipped
        // for that nameservice.
        if ((nns.size() == 2 && snns.isEmpty()) ||
            (nns.size() == 1 && snns.size() == 1)) {
          areHeapsizesSame(nns, snns, context, b, nameservice);
        }
      }
    }

    return b.build();
  }

  /**
   * Gathers every role's heap into a set, so equality is just "one distinct value". NameNodes of
   * 1024 and 1024 give {1024} and a check; 1024 and 2048 give two values and a warning. A null
   * nameservice selects the wording for the no-nameservice case.
   */
  private void areHeapsizesSame(Set<DbRole> nns, Set<DbRole> snns,
      ValidationContext context, ImmutableList.Builder<Validation> b, String nameservice){
    Set<Long> heaps = Sets.newHashSet();
    try {
      for (DbRole nn : nns) {
        // Throws IllegalArgumentException if a role in nns is not a NAMENODE; likewise for
        // SECONDARYNAMENODE below. Each type reads its own heap parameter.
        Preconditions.checkArgument(HdfsServiceHandler.RoleNames.NAMENODE.name().equals(
            nn.getRoleType()));
        heaps.add(HdfsParams.NAMENODE_HEAPSIZE.extract(
            nn.getConfigValue(HdfsParams.NAMENODE_HEAPSIZE.getTemplateName()),
            nn.getService().getServiceVersion()));
      }
      for (DbRole snn : snns) {
        Preconditions.checkArgument(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name()
            .equals(snn.getRoleType()));
        heaps.add(HdfsParams.SECONDARY_NAMENODE_HEAPSIZE.extract(
            snn.getConfigValue(HdfsParams.SECONDARY_NAMENODE_HEAPSIZE.getTemplateName()),
            snn.getService().getServiceVersion()));
      }
    } catch (ParamParseException e) {
      // One parse failure on any role drops the whole comparison for this group and adds only this
      // error.
      b.add(Validation.error(context, MessageWithArgs.of("Error parsing heap of role")));
      return;
    }
    boolean heapsAreSame = heaps.size() == 1;
    MessageWithArgs msgWithArgs;
    // The message depends on the layout: null means the service-wide pair, two NameNodes means an
    // HA pair, and otherwise one NameNode and one SecondaryNameNode of a nameservice.
    if (nameservice == null) {
      msgWithArgs = heapsAreSame ? MessageWithArgs.of("NameNode and SecondaryNameNode have " +
              "same heapsizes") : MessageWithArgs.of("NameNode and SecondaryNameNode have " +
              "different heapsizes");
    } else if (nns.size() == 2) {
      msgWithArgs = heapsAreSame ? MessageWithArgs.of("NameNodes of Nameservice " + nameservice +
          " have same heapsizes") : MessageWithArgs.of("NameNodes of Nameservice " +
          nameservice + " have different heapsizes");
    } else {
      msgWithArgs = heapsAreSame ? MessageWithArgs.of("NameNode and SecondaryNameNode of " +
          "Nameservice " + nameservice + " have same heapsizes") :
          MessageWithArgs.of("NameNode and SecondaryNameNode of " +
              "Nameservice " + nameservice + " have different heapsizes");
    }
    // Matching heaps produce a passing check, not just the absence of a warning, so every compared
    // group always reports something.
    Validation v = heapsAreSame ? Validation.check(context, msgWithArgs) :
        Validation.warning(context, msgWithArgs);
    b.add(v);
  }
}
