/*
 * An empty extension of the version 32 replications resource that adds no endpoints; the version
 * 33 services locator returns it.
 */
package com.wellerix.api.v33;

import com.wellerix.api.v32.ReplicationsResourceV32;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResourceV33 extends ReplicationsResourceV32 {

}
