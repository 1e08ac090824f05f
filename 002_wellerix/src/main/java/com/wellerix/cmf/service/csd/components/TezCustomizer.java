/*
 * Customizes the TEZ service descriptor. supports() matches only a descriptor named "TEZ". For it,
 * the customizer registers a tar-upload command and schedules a step named "TezUploadTar" to run
 * on first start. It also contributes two hidden string parameters. The first-run step refers to
 * its command only by that string, so it relies on a command of that name being registered by
 * addServiceCmds.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.tez.TezUploadTarCommand;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceInitDescriptor;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Tez CSD Customizer.
 */
public class TezCustomizer extends ServiceCustomizer {

  @Override
  public Iterable<ServiceInitDescriptor.ServiceInitStep> getFirstRunSteps(ServiceDescriptor serviceDescriptor) {
    // The list holds a single step, and isFailureAllowed returning false means a failed upload is
    // not tolerated during first run.
    return ImmutableList.of(new ServiceInitDescriptor.ServiceInitStep() {
      @Override
      public String getCommandName() {
        return "TezUploadTar";
      }

      @Override
      public boolean isFailureAllowed() {
        return false;
      }
    });
  }

  @Override
  public boolean supports(ServiceDescriptor serviceDescriptor) {
    // The comparison is exact and case-sensitive, and a null descriptor name yields false rather
    // than an exception.
    return "TEZ".equals(serviceDescriptor.getName());
  }

  @Override
  public void addServiceCmds(ServiceDescriptor serviceDescriptor, DynamicServiceHandler sh,
                             ServiceDataProvider sdp) {
    sh.addServiceCommands(new TezUploadTarCommand(sh, sdp));
  }

  /**
   * Hidden, with no label or default value.
   */
  public static final StringParamSpec TEZ_VERSION_UPLOADED = StringParamSpec.builder()
      .i18nKeyPrefix("config.tez.service.unused")
      .templateName("tez_version_uploaded")
      .hidden(true)
      .build();

  /**
   * Required and hidden. Its default path carries a ${version} placeholder inside the string.
   */
  public static final StringParamSpec TEZ_LIB_URI = StringParamSpec.builder()
      .label(ParamSpecLabel.COMPONENT_VERSION)
      .i18nKeyPrefix("tez.lib.uris")
      .hidden(true)
      .templateName("tez_lib_uris")
      .supportedVersions("tez.lib.uris")
      .required(true)
      .defaultValue("/user/tez/${version}/tez.tar.gz")
      .build();

  @Override
  @Nonnull
  public Iterable<? extends ParamSpec<?>> getServiceParams(
      ServiceDescriptor serviceDescriptor) {
    return ImmutableList.of(
        TEZ_LIB_URI,
        TEZ_VERSION_UPLOADED
    );
  }

}
