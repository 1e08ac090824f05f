/*
 * Matches the RANGER_RAZ service descriptor and pairs a SimpleSdxImporter with an exporter. That
 * exporter overrides no methods and is described entirely by the arguments it passes to the
 * AbstractSdxExporter constructor.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * Ranger raz customizations.
 */
public class RangerRazCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    return "RANGER_RAZ".equals(descriptor.getName());
  }

  @Override
  public SdxExporter getSdxExporter(ServiceDataProvider sdp,
      ServiceDescriptor descriptor) {
    return new RangerRazSdxExporter(sdp);
  }

  @Override
  public SdxImporter getSdxImporter(ServiceDataProvider sdp,
      ServiceDescriptor descriptor) {
    return new SimpleSdxImporter(sdp, true);
  }

  class RangerRazSdxExporter extends AbstractSdxExporter {

    public RangerRazSdxExporter(ServiceDataProvider sdp) {
      // Passes the RANGER_RAZ_SERVER role type, the "http" scheme, the HTTP and HTTPS port
      // template names, and the RANGER_KMS_SERVER_KTS_SSL_ENABLED template as it stands. The same
      // three template names are repeated in the list argument, and the last argument is an empty
      // list.
      super(sdp, "RANGER_RAZ_SERVER",
          "http",
          FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTP_PORT.getTemplateName(),
          FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTPS_PORT.getTemplateName(),
          FirstPartyCsdServiceTypes.RoleTypes.RANGER_KMS_SERVER_KTS_SSL_ENABLED.getTemplateName(),
          ImmutableList.of(
              FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTP_PORT.getTemplateName(),
              FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTPS_PORT.getTemplateName(),
              FirstPartyCsdServiceTypes.RoleTypes.RANGER_KMS_SERVER_KTS_SSL_ENABLED.getTemplateName()
          ),
          ImmutableList.<String>of()
      );
    }
  }
}
