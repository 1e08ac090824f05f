/*
 * Declares the JAX-RS entry points of the API. Each versioned path is a sub-resource locator that
 * returns that version's own root interface, so JAX-RS matches the rest of the URL against the
 * returned object. Only "/version" answers a request itself, and "/cdp" leads to a resource with
 * no version in its path.
 */
package com.wellerix.api;

import com.wellerix.api.cdp.ResourceCdp;
import com.wellerix.api.v1.RootResourceV1;
import com.wellerix.api.v2.RootResourceV2;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.api.v4.RootResourceV4;
import com.wellerix.api.v5.RootResourceV5;
import com.wellerix.api.v6.RootResourceV6;
import com.wellerix.api.v7.RootResourceV7;
import com.wellerix.api.v8.RootResourceV8;
import com.wellerix.api.v9.RootResourceV9;
import com.wellerix.api.v10.RootResourceV10;
import com.wellerix.api.v11.RootResourceV11;
import com.wellerix.api.v12.RootResourceV12;
import com.wellerix.api.v13.RootResourceV13;
import com.wellerix.api.v14.RootResourceV14;
import com.wellerix.api.v15.RootResourceV15;
import com.wellerix.api.v16.RootResourceV16;
import com.wellerix.api.v17.RootResourceV17;
import com.wellerix.api.v18.RootResourceV18;
import com.wellerix.api.v19.RootResourceV19;
import com.wellerix.api.v30.RootResourceV30;
import com.wellerix.api.v31.RootResourceV31;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.api.v33.RootResourceV33;
import com.wellerix.api.v40.RootResourceV40;
import com.wellerix.api.v41.RootResourceV41;
import com.wellerix.api.v42.RootResourceV42;
import com.wellerix.api.v43.RootResourceV43;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The root of the REST API. Each API version has its root resource under "/vN"; a version
 * serves what it and all earlier versions define. "/version" gives the newest version the
 * server speaks, as "vN".
 */
@Path("")
public interface ApiRootResource {

  /**
   * Without an HTTP method annotation this is a locator, not an endpoint; "/v1/..." continues on
   * the returned root.
   */
  @Path("/v1")
  RootResourceV1 getRootV1();

  @Path("/v2")
  RootResourceV2 getRootV2();

  @Path("/v3")
  RootResourceV3 getRootV3();

  @Path("/v4")
  RootResourceV4 getRootV4();

  @Path("/v5")
  RootResourceV5 getRootV5();

  @Path("/v6")
  RootResourceV6 getRootV6();

  @Path("/v7")
  RootResourceV7 getRootV7();

  @Path("/v8")
  RootResourceV8 getRootV8();

  @Path("/v9")
  RootResourceV9 getRootV9();

  @Path("/v10")
  RootResourceV10 getRootV10();

  @Path("/v11")
  RootResourceV11 getRootV11();

  @Path("/v12")
  RootResourceV12 getRootV12();

  @Path("/v13")
  RootResourceV13 getRootV13();

  @Path("/v14")
  RootResourceV14 getRootV14();

  @Path("/v15")
  RootResourceV15 getRootV15();

  @Path("/v16")
  RootResourceV16 getRootV16();

  @Path("/v17")
  RootResourceV17 getRootV17();

  @Path("/v18")
  RootResourceV18 getRootV18();

  @Path("/v19")
  RootResourceV19 getRootV19();

  /**
   * No locator covers v20 to v29, so a path such as /v25 matches nothing here.
   */
  @Path("/v30")
  RootResourceV30 getRootV30();

  @Path("/v31")
  RootResourceV31 getRootV31();

  @Path("/v32")
  RootResourceV32 getRootV32();

  @Path("/v33")
  RootResourceV33 getRootV33();

  /**
   * Likewise, v34 to v39 have no locator.
   */
  @Path("/v40")
  RootResourceV40 getRootV40();

  @Path("/v41")
  RootResourceV41 getRootV41();

  @Path("/v42")
  RootResourceV42 getRootV42();

  /**
   * This is the newest root; ApiRootResourceExternal lists the same paths and must stay in step
   * with them.
   */
  @Path("/v43")
  RootResourceV43 getRootV43();

  /**
   * The newest API version this server supports, as "vN", in plain text or JSON.
   */
  @GET
  @Path("/version")
  @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
  String getCurrentVersion();

  /**
   * This is the only locator outside the /vN scheme, so its resource is reached with no version
   * number in the path.
   */
  @Path("/cdp")
  ResourceCdp getCdpResource();
}
