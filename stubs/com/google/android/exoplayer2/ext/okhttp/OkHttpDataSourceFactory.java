// Stands in for ExoPlayer's extension-okhttp OkHttpDataSourceFactory (not served): an HttpDataSource.Factory
// whose data sources fetch through the given OkHttp Call.Factory, with the user agent and a Range header
// for the DataSpec's position and length. Written from ExoPlayer 2.14.2's HttpDataSource interfaces.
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
import okhttp3.Response;

/**
 * Builds HTTP data sources that fetch through the given OkHttp Call.Factory: open merges the
 * factory's default headers, the source's own request properties and the DataSpec's headers (later
 * ones win), adds the user agent and a Range header, and runs the call synchronously. Answers
 * outside 2xx become InvalidResponseCodeException; a 200 answer to a ranged request has its first
 * position bytes skipped. After that, read counts bytes against the expected length, and close
 * releases the response.
 */
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final Call.Factory callFactory;
    private final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new OkHttpSource(callFactory, userAgent, defaultRequestProperties);
    }

    private static final class OkHttpSource extends BaseDataSource implements HttpDataSource {
        private final Call.Factory callFactory;
        private final String userAgent;
        private final RequestProperties defaultRequestProperties;
        private final RequestProperties requestProperties = new RequestProperties();

        private DataSpec dataSpec;
        private Response response;
        private InputStream body;
        private boolean opened;
        private long bytesToRead;
        private long bytesRead;

        OkHttpSource(Call.Factory callFactory, String userAgent, RequestProperties defaultRequestProperties) {
            super(true);
            this.callFactory = callFactory;
            this.userAgent = userAgent;
            this.defaultRequestProperties = defaultRequestProperties;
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
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += dataSpec.position + dataSpec.length - 1;
                }
                request.header("Range", range);
            }
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                // Otherwise OkHttp asks for gzip and the byte counts no longer match the file.
                request.header("Accept-Encoding", "identity");
            }

            try {
                response = callFactory.newCall(request.build()).execute();
                body = response.body().byteStream();
            } catch (IOException e) {
                throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }

            int code = response.code();
            if (!response.isSuccessful()) {
                Map<String, List<String>> responseHeaders = response.headers().toMultimap();
                String message = response.message();
                closeResponse();
                throw new InvalidResponseCodeException(code, message, responseHeaders, dataSpec);
            }

            // A server that ignores the Range header answers 200 with the whole file.
            long skip = code == 200 ? dataSpec.position : 0;
            long contentLength = response.body().contentLength();
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesToRead = dataSpec.length;
            } else {
                bytesToRead = contentLength != -1 ? contentLength - skip : C.LENGTH_UNSET;
            }

            opened = true;
            transferStarted(dataSpec);
            try {
                skipBytes(skip);
            } catch (IOException e) {
                closeResponse();
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            return bytesToRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            if (readLength == 0) {
                return 0;
            }
            if (bytesToRead != C.LENGTH_UNSET) {
                long remaining = bytesToRead - bytesRead;
                if (remaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                readLength = (int) Math.min(readLength, remaining);
            }
            int read;
            try {
                read = body.read(buffer, offset, readLength);
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
            if (read == -1) {
                if (bytesToRead != C.LENGTH_UNSET) {
                    throw new HttpDataSourceException(new EOFException(), dataSpec, HttpDataSourceException.TYPE_READ);
                }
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

        @Override
        public Uri getUri() {
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return response == null ? Collections.emptyMap() : response.headers().toMultimap();
        }

        @Override
        public int getResponseCode() {
            return response == null ? -1 : response.code();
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

        private void skipBytes(long count) throws IOException {
            byte[] scratch = new byte[4096];
            while (count > 0) {
                int read = body.read(scratch, 0, (int) Math.min(count, scratch.length));
                if (read == -1) {
                    throw new EOFException();
                }
                count -= read;
            }
        }

        private void closeResponse() {
            if (response != null) {
                response.close();
                response = null;
                body = null;
            }
        }
    }
}
