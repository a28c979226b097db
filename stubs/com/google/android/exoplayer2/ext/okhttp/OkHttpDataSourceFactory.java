// Stand-in for OkHttpDataSourceFactory of ExoPlayer's okhttp extension (com.google.android.exoplayer2:extension-okhttp),
// which is not served here. Written from the app's caller (PlayerActivity): its data sources load
// through the app's OkHttpClient (the served OkHttp 3.12), so its interceptor, timeouts and cache apply.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.Call;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
  private final Call.Factory callFactory;
  private final String userAgent;

  public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
    this.callFactory = callFactory;
    this.userAgent = userAgent;
  }

  @Override
  protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
    return new OkHttpDataSource(callFactory, userAgent, defaultRequestProperties);
  }
}
