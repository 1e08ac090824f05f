/*
 * Enum parameter spec for the TLS cipher setting, with two choices written to configs as
 * "modern2018" and "intermediate2018". Their descriptions are looked up under the
 * "message.tls.ciphers." key prefix. Parsing and rendering come from EnumParamSpec, and the
 * builder only binds the enum class.
 */
package com.wellerix.cmf.service.config;

public class TLSCipherParamSpec extends EnumParamSpec<TLSCipherParamSpec.TLSEnum> {
  @EnumParamClass(descriptionKeyPrefix = "message.tls.ciphers.")
  public static enum TLSEnum {
    @EnumParamLiteral(configValue = "modern2018", descriptionKey = "modern2018")
    MODERN2018,
    @EnumParamLiteral(configValue = "intermediate2018", descriptionKey = "intermediate2018")
    INTERMEDIATE2018;
  }

  protected TLSCipherParamSpec(EnumParamSpec.Builder<?, TLSEnum> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends
    EnumParamSpec.Builder<S, TLSEnum> {

    /**
     * Passing the enum class lets EnumParamSpec read the literal annotations on each constant.
     */
    protected Builder() {
      super(TLSEnum.class);
    }

    @Override
    public TLSCipherParamSpec build() {
      return new TLSCipherParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

}
