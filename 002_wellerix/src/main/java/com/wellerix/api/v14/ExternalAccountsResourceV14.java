/*
 * A standalone resource for external accounts: it extends no earlier interface and is reached
 * through the V14 root at /externalAccounts. Categories lead to types and types lead to account
 * lists, while single accounts are addressed by name or by display name.
 */
package com.wellerix.api.v14;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiExternalAccount;
import com.wellerix.api.model.ApiExternalAccountCategoryList;
import com.wellerix.api.model.ApiExternalAccountList;
import com.wellerix.api.model.ApiExternalAccountTypeList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ExternalAccountsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ExternalAccountsResourceV14 {

  // Lists the supported categories. Each category name can then be used in
  // /supportedTypes/{categoryName}.
  @GET
  @Path("/supportedCategories")
  ApiExternalAccountCategoryList getSupportedCategories();

  // The path segment is named categoryName but binds to the Java parameter category; JAX-RS
  // matches the annotation value, not the parameter name.
  @GET
  @Path("/supportedTypes/{categoryName}")
  ApiExternalAccountTypeList getSupportedTypes(@PathParam("categoryName") String category);

  // Accounts are listed for the type name given in the path, and view defaults to summary.
  @GET
  @Path("/type/{typeName}")
  ApiExternalAccountList readAccounts(
      @PathParam("typeName") String type,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // Reads and deletes both use /account/{name}, and the HTTP method selects the operation.
  @GET
  @Path("/account/{name}")
  ApiExternalAccount readAccount(
      @PathParam("name") String name,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // The same lookup as readAccount, keyed by display name instead of name, with the same summary
  // default.
  @GET
  @Path("/accountByDisplayName/{displayName}")
  ApiExternalAccount readAccountByDisplayName(
      @PathParam("displayName") String displayName,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // Create and update share the body-only /account path and differ only by POST versus PUT. The
  // account's identity comes from the body, not the URL.
  @POST
  @Path("/account")
  ApiExternalAccount createAccount(ApiExternalAccount account);

  @PUT
  @Path("/account")
  ApiExternalAccount updateAccount(ApiExternalAccount account);

  @DELETE
  @Path("/account/{name}")
  ApiExternalAccount deleteAccount(@PathParam("name") String name);
}
