package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;

import java.util.Map;

import org.jamon.Renderer;

/**
 * Contract for a template that builds a renderer for a service's configuration view from its
 * validations per context, a widget manager, a target element id and a body class.
 */
public interface ServiceConfigTemplateInterface {

  Renderer makeRenderer(DbService service, ServiceHandler serviceHandler,
      Map<ConfigContext, ValidationCollection> validationsByContext,
      ConfigWidgetManager widgetManager, String toElementId, String bodyClass);

}
