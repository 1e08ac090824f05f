/*
 * Declares three certificate endpoints of API version 40: a POST that takes a JSON certificate
 * request, and GETs for a truststore and its password. Each method's @Produces overrides the
 * class-level JSON default, so none of them answers JSON.
 */
package com.wellerix.api.v40;

import com.wellerix.api.model.ApiCertificateRequest;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("CertManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface CertManagerResourceV40 {

  @POST
  @Path("/commands/generateCertificate")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  byte[] generateCertificate(ApiCertificateRequest apiCertificateRequest);

  // type has no @DefaultValue, so it arrives as null when the query leaves it out.
  @GET
  @Path("/truststore")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  byte[] getTruststore(@QueryParam("type") String type);

  @GET
  @Path("/truststorePassword")
  @Produces(MediaType.TEXT_PLAIN)
  String getTruststorePassword();
}
