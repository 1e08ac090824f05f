package com.wellerix.api;

import com.wellerix.api.cdp.ResourceCdp;
import com.wellerix.api.v43.RootResourceV43;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The root of the API as external clients see it: every version's root is reached through the
 * newest root interface, so a client built from this interface can use every resource. Keep
 * its methods in step with {@link ApiRootResource}.
 */
@Path("")
public interface ApiRootResourceExternal {

  @Path("/v1")
  RootResourceV43 getRootV1();

  @Path("/v2")
  RootResourceV43 getRootV2();

  @Path("/v3")
  RootResourceV43 getRootV3();

  @Path("/v4")
  RootResourceV43 getRootV4();

  @Path("/v5")
  RootResourceV43 getRootV5();

  @Path("/v6")
  RootResourceV43 getRootV6();

  @Path("/v7")
  RootResourceV43 getRootV7();

  @Path("/v8")
  RootResourceV43 getRootV8();

  @Path("/v9")
  RootResourceV43 getRootV9();

  @Path("/v10")
  RootResourceV43 getRootV10();

  @Path("/v11")
  RootResourceV43 getRootV11();

  @Path("/v12")
  RootResourceV43 getRootV12();

  @Path("/v13")
  RootResourceV43 getRootV13();

  @Path("/v14")
  RootResourceV43 getRootV14();

  @Path("/v15")
  RootResourceV43 getRootV15();

  @Path("/v16")
  RootResourceV43 getRootV16();

  @Path("/v17")
  RootResourceV43 getRootV17();

  @Path("/v18")
  RootResourceV43 getRootV18();

  @Path("/v19")
  RootResourceV43 getRootV19();

  @Path("/v30")
  RootResourceV43 getRootV30();

  @Path("/v31")
  RootResourceV43 getRootV31();

  @Path("/v32")
  RootResourceV43 getRootV32();

  @Path("/v33")
  RootResourceV43 getRootV33();

  @Path("/v40")
  RootResourceV43 getRootV40();

  @Path("/v41")
  RootResourceV43 getRootV41();

  @Path("/v42")
  RootResourceV43 getRootV42();

  @Path("/v43")
  RootResourceV43 getRootV43();

  /**
   * The newest API version this server supports, as "vN".
   */
  @GET
  @Path("/version")
  @Produces(MediaType.TEXT_PLAIN)
  String getCurrentVersion();

  @Path("/cdp")
  ResourceCdp getCdpResource();
}
