package com.wellerix.api.v4;

import com.wellerix.api.model.ApiProcess;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.io.InputStream;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The process of one role: its description and the configuration files it was started with.
 */
@ResourceGroup("ProcessResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ProcessResourceV4 {

  @GET
  @Path("/")
  ApiProcess getProcess();

  /**
   * The named configuration file; the name may hold a directory part.
   */
  @GET
  @Path("/configFiles/{configFileName: .+}")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  InputStream getConfigFile(@PathParam("configFileName") String configFileName);
}
