/*
 * Selects the KNOX service by its descriptor name and supplies SDX export and import for it. The
 * exporter is an inner subclass of AbstractSdxExporter that is built only from fixed IDBROKER
 * template names.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

public class KnoxCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    // Matches on the exact name. Calling equals on the literal means a null descriptor name gives
    // false instead of an exception.
    return "KNOX".equals(descriptor.getName());
  }

  @Override
  public SdxExporter getSdxExporter(ServiceDataProvider sdp, ServiceDescriptor descriptor) {
    // Each call builds a new exporter bound to the given provider; the descriptor is not read.
    return new KnoxSdxExporter(sdp);
  }

  @Override
  public SdxImporter getSdxImporter(ServiceDataProvider sdp, ServiceDescriptor descriptor) {
    return new SimpleSdxImporter(sdp, true);
  }

  /**
   * A non-static inner class, so each exporter also keeps a reference to the customizer that
   * created it.
   */
  class KnoxSdxExporter extends AbstractSdxExporter {

    public KnoxSdxExporter(ServiceDataProvider sdp) {
      // Passes the gateway port template name twice and the SSL-enabled name once, then both names
      // again in an immutable list (SSL flag first), then an empty list.
      super(
          sdp,
          "IDBROKER",
          "https",
          FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT.getTemplateName(),
          FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT.getTemplateName(),
          FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_SSL_ENABLED.getTemplateName(),
          ImmutableList.of(
              FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_SSL_ENABLED.getTemplateName(),
              FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT.getTemplateName()),
          ImmutableList.of());
    }

  }

}
