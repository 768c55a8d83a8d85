package cn.welbevo.game2048;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.welbevo.game2048";
  public static final String BUILD_TYPE = "direct";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.4";
  public static final String AD_OPEN = "ca-app-pub-0000000000000000/0000000001";
  public static final String AD_INTERSTITIAL = "ca-app-pub-0000000000000000/0000000002";
  public static final String AD_REWARDED = "ca-app-pub-0000000000000000/0000000003";
  public static final boolean DIRECT_DISTRIBUTION = true;
  public static final String PRO_PRODUCT_ID = "cn.welbevo.game2048.pro";
  public static final String PLAY_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsyk/5pdquaStVIrJlIfObUSK7MdD1UmKdEovNO7IB8iYHPgDkd0sSuZXEZzJ5B0JTvxThVpMNik+eMWcwqthUgTK9clqZ4vjF00J+ADuXk9uTtV7WNepI1/FxrARk7FL9JlfS1ghhLW/N4SHbOya3VqslmJBpfsSseuTiRmaPmtRddgnrHJ77dmXpJV1mQ7R47/smHr4he252SUfJEorzUfG4sUASCnEabAfVB7o9ZmaDf0O8UGhQWQLkFZBMdBtSvbrbpCVa5EN1P3DpDdbMdtVlnOgIr7u/s84vsf3xsNAVDkn6Rgsvt9mxbYW+3EYA3XKw0brM5D9EZPcTfOLkwIDAQAB";
}
