/*
 * Adds no members to the version 18 replications resource. ServicesResourceV32 returns this type
 * from its replications locator.
 */
package com.wellerix.api.v32;

import com.wellerix.api.v18.ReplicationsResourceV18;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResourceV32 extends ReplicationsResourceV18 {

}
