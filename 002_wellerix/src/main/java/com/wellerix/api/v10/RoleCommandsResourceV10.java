/*
 * Declares no new methods. It carries the V8 role command endpoints under a V10 type, which the
 * V10 services locator returns.
 */
package com.wellerix.api.v10;

import com.wellerix.api.v8.RoleCommandsResourceV8;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RoleCommandsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RoleCommandsResourceV10 extends RoleCommandsResourceV8 {

}
