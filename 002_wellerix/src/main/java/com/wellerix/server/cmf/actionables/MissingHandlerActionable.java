/*
 * Reports services and roles that the handler registry cannot handle, as error-level actionables.
 * getActionables walks all services. An unsupported service yields one actionable, and its roles
 * are not examined. A supported service yields one actionable per role type its handler rejects.
 * The two package-private createActionable overloads choose the message and share one private
 * builder.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class MissingHandlerActionable implements ActionableAggregator {

  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    Integer count = getActionables(cmfEM, shr).size();
    return ImmutableMap.of(MessageLevel.ERROR, count);
  }

  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    List<Actionable> actionables = Lists.newArrayList();

    for (DbService s : cmfEM.findAllServices()) {
      if (!shr.isSupported(s)) {
        actionables.add(createActionable(s));
      } else {
        ServiceHandler sh = shr.get(s);

        // Example: a supported service with role types A and B, whose handler supports only A,
        // yields a single actionable for B.
        for (String roleType : s.getRolesByType().keySet()) {
          if (!sh.isSupported(roleType)) {
            actionables.add(createActionable(s, roleType));
          }
        }
      }
    }

    return actionables;
  }

  Actionable createActionable(DbService service, String roleType) {
    return createActionable(service,
        MessageWithArgs.of("message.actionables.missingRoleHandler",
            new String[]{roleType}));
  }

  Actionable createActionable(DbService service) {
    return createActionable(service,
        MessageWithArgs.of("message.actionables.missingServiceHandler",
            new String[]{}));
  }

  private Actionable createActionable(DbService service,
      MessageWithArgs message) {
    final ValidationContext validationContext = ValidationContext.of(service);

    // The error validation is rewrapped with the MISSING_HANDLER metadata and a literal false for
    // suppression, so these actionables are never suppressed.
    Validation validation = Validation.error(validationContext, message);
    // TODO: We should add framework support for non-filterable validations,
    // then put these in a different FacetableAttribute in a different
    // category "Others". For now, let's have them in their own category.
    validation = new Validation(ActionableMetadata.MISSING_HANDLER, false,
        validation);
    FacetableAttributes metadata = FacetableAttributes.of(service,
        MessageType.MISSING_HANDLERS);
    final Link link = new Link(I18n.t(message),
        CmfPath.to(CmfPath.Type.STATUS, service));

    // The message appears only as the text of the link to the service's status page; the
    // actionable's own message and details are the empty placeholders.
    return new Actionable(validation,
        Actionable.NO_MESSAGE,
        Actionable.NO_DETAILS_MESSAGE,
        link, metadata);
  }
}
