/*
 * Enum parameter spec for the minimum TLS protocol version, with three levels. Each config value
 * lists SSLv2Hello, then the chosen version and every newer one; for example, TLSV1_1 is
 * "SSLv2Hello,TLSv1.1,TLSv1.2". TLSProtocolConfigEvaluator either emits this string as is or maps
 * the level to its own format.
 */
package com.wellerix.cmf.service.config;

public class TLSProtocolParamSpec extends EnumParamSpec<TLSProtocolParamSpec.TLSEnum> {
  @EnumParamClass(descriptionKeyPrefix = "message.tls.protocols.")
  public static enum TLSEnum {
    @EnumParamLiteral(configValue = "SSLv2Hello,TLSv1,TLSv1.1,TLSv1.2", descriptionKey = "v1")
    TLSV1,
    @EnumParamLiteral(configValue = "SSLv2Hello,TLSv1.1,TLSv1.2", descriptionKey = "v1_1")
    TLSV1_1,
    @EnumParamLiteral(configValue = "SSLv2Hello,TLSv1.2", descriptionKey = "v1_2")
    TLSV1_2;
  }

  protected TLSProtocolParamSpec(EnumParamSpec.Builder<?, TLSEnum> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends
    EnumParamSpec.Builder<S, TLSEnum> {

    protected Builder() {
      super(TLSEnum.class);
    }

    @Override
    public TLSProtocolParamSpec build() {
      return new TLSProtocolParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

}
