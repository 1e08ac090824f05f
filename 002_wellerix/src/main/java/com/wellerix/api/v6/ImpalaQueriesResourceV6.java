/*
 * Version 6 of the Impala queries API adds no endpoints of its own. It only re-declares the
 * inherited ones, with JSON in and out.
 */
package com.wellerix.api.v6;

import com.wellerix.api.v4.ImpalaQueriesResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ImpalaQueriesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ImpalaQueriesResourceV6 extends ImpalaQueriesResource {
}
