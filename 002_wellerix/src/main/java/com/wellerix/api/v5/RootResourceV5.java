package com.wellerix.api.v5;

import com.wellerix.api.v4.RootResourceV4;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Version 5 serves the resources of version 4; what changes is the shape of the answers, which
 * the resources read from the request's API version.
 */
@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV5 extends RootResourceV4 {
}
