/*
 * Adds no endpoints: version 40 of the users resource is the version 32 interface under a new
 * type, which the version 40 root's /users locator returns.
 */
package com.wellerix.api.v40;

import com.wellerix.api.v32.UsersResourceV32;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("UsersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface UsersResourceV40 extends UsersResourceV32 {

}
