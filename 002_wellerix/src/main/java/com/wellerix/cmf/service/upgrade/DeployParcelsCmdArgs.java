/*
 * Carries the list of product versions for a parcel-deploy command. The list can be built from
 * varargs or created by Jackson from a "products" property, and is stored as an immutable copy.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.parcel.ProductVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public class DeployParcelsCmdArgs extends BasicCmdArgs {
  private final List<ProductVersion> products;

  public static DeployParcelsCmdArgs of(ProductVersion... args) {
    DeployParcelsCmdArgs result =
        new DeployParcelsCmdArgs(Arrays.asList(args));
    return result;
  }

  @JsonCreator
  private DeployParcelsCmdArgs(
      @JsonProperty("products") List<ProductVersion> products) {
    // ImmutableList.copyOf throws NullPointerException on a null list or element, and copying
    // keeps later changes to the caller's list from showing here.
    this.products = ImmutableList.copyOf(products);
  }

  public List<ProductVersion> getProducts() {
    return products;
  }
}
