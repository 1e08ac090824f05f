/*
 * Declares no endpoints of its own: it carries everything from ServicesResourceV15 under a V16
 * type, which the V16 cluster locator returns.
 */
package com.wellerix.api.v16;

import com.wellerix.api.v15.ServicesResourceV15;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV16 extends ServicesResourceV15 {

}
