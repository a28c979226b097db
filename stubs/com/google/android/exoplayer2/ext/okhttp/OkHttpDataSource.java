// Stand-in for OkHttpDataSource of ExoPlayer's okhttp extension (com.google.android.exoplayer2:extension-okhttp),
// which is not served here. Made by OkHttpDataSourceFactory: an HttpDataSource whose requests go
// through an OkHttp 3.12 Call.Factory.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
  private final Call.Factory callFactory;
  private final String userAgent;
  private final RequestProperties defaultRequestProperties;
  private final RequestProperties requestProperties = new RequestProperties();
  private DataSpec dataSpec;
  private Response response;
  private InputStream responseStream;
  private boolean opened;
  /** Bytes the open range holds, or C.LENGTH_UNSET. */
  private long bytesToRead;
  private long bytesRead;

  public OkHttpDataSource(Call.Factory callFactory, String userAgent, RequestProperties defaultRequestProperties) {
    super(true);
    this.callFactory = callFactory;
    this.userAgent = userAgent;
    this.defaultRequestProperties = defaultRequestProperties;
  }

  @Override
  public Uri getUri() {
    return response == null ? null : Uri.parse(response.request().url().toString());
  }

  @Override
  public int getResponseCode() {
    return response == null ? -1 : response.code();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return response == null ? Collections.emptyMap() : response.headers().toMultimap();
  }

  @Override
  public void setRequestProperty(String name, String value) {
    requestProperties.set(name, value);
  }

  @Override
  public void clearRequestProperty(String name) {
    requestProperties.remove(name);
  }

  @Override
  public void clearAllRequestProperties() {
    requestProperties.clear();
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    bytesRead = 0;
    transferInitializing(dataSpec);
    Map<String, String> headers = new HashMap<>(defaultRequestProperties.getSnapshot());
    headers.putAll(requestProperties.getSnapshot());
    headers.putAll(dataSpec.httpRequestHeaders);
    Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
    for (Map.Entry<String, String> header : headers.entrySet()) {
      request.header(header.getKey(), header.getValue());
    }
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      request.header("Range", "bytes=" + dataSpec.position + "-"
          + (dataSpec.length != C.LENGTH_UNSET ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
    }
    if (userAgent != null) {
      request.header("User-Agent", userAgent);
    }
    if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
      request.header("Accept-Encoding", "identity");
    }
    RequestBody body = dataSpec.httpBody != null ? RequestBody.create(null, dataSpec.httpBody)
        : dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST ? RequestBody.create(null, new byte[0]) : null;
    request.method(dataSpec.getHttpMethodString(), body);
    try {
      response = callFactory.newCall(request.build()).execute();
      responseStream = response.body().byteStream();
    } catch (IOException e) {
      throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    if (!response.isSuccessful()) {
      Map<String, List<String>> responseHeaders = response.headers().toMultimap();
      int code = response.code();
      String message = response.message();
      closeResponse();
      throw new InvalidResponseCodeException(code, message, responseHeaders, dataSpec, new byte[0]);
    }
    // A server that ignores the Range header sends the whole resource, so the start is skipped here.
    long skip = response.code() == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
    if (dataSpec.length != C.LENGTH_UNSET) {
      bytesToRead = dataSpec.length;
    } else {
      long contentLength = response.body().contentLength();
      bytesToRead = contentLength != -1 ? contentLength - skip : C.LENGTH_UNSET;
    }
    opened = true;
    transferStarted(dataSpec);
    try {
      while (skip > 0) {
        long skipped = responseStream.skip(skip);
        if (skipped <= 0 && responseStream.read() == -1) {
          throw new EOFException();
        }
        skip -= Math.max(skipped, 1);
      }
    } catch (IOException e) {
      closeResponse();
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
    if (length == 0) {
      return 0;
    }
    if (bytesToRead != C.LENGTH_UNSET) {
      if (bytesRead == bytesToRead) {
        return C.RESULT_END_OF_INPUT;
      }
      length = (int) Math.min(length, bytesToRead - bytesRead);
    }
    int read;
    try {
      read = responseStream.read(buffer, offset, length);
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
    }
    if (read == -1) {
      return C.RESULT_END_OF_INPUT;
    }
    bytesRead += read;
    bytesTransferred(read);
    return read;
  }

  @Override
  public void close() {
    if (opened) {
      opened = false;
      transferEnded();
    }
    closeResponse();
  }

  private void closeResponse() {
    if (response != null) {
      response.close();
      response = null;
    }
    responseStream = null;
  }
}
