/*
 * Builds the Atlas connector for one service. The constructor hands the connector type, the
 * service and the service handler to AbstractServiceConnector. It keeps the data provider, the
 * Atlas descriptor and the string interpolator in final fields, and no method shown here reads
 * those fields.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.ProvidesAtlas;

/**
 * Ingress point for Atlas commands and APIs.
 */
@SuppressWarnings("unused")
public class AtlasConnectorImpl extends AbstractServiceConnector implements AtlasConnector {

  private final ServiceDataProvider sdp;
  private final ProvidesAtlas providesAtlas;
  private final StringInterpolator stringInterpolator;

  public AtlasConnectorImpl(ServiceDataProvider sdp,
                            DbService service,
                            ServiceHandler sh,
                            final ProvidesAtlas providesAtlas,
                            final StringInterpolator stringInterpolator) {
    super(AtlasConnector.TYPE, service, sh);

    this.sdp = sdp;
    this.providesAtlas = providesAtlas;
    this.stringInterpolator = stringInterpolator;
  }

}
