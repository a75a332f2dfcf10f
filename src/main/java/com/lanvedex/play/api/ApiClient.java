/*
 * Builds a single Retrofit service for the Loyal Books API on first request and keeps it in a
 * static field for every later call. Its OkHttp client caches responses on disk and allows 60
 * seconds each to connect, read and write. It resolves hosts through EasyDns and keeps no idle
 * connections. QueryParamInterceptor runs at network level, so searchBooks callers pass only the
 * search text.
 */
package com.lanvedex.play.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvedex.play.helper.EasyDns;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ApiClient {
    public static LoyalBooksService loyalBooksService;

    public static LoyalBooksService getApiService(@NonNull final Context applicationContext) {

        // Only the first caller's context is used, to place the cache; later calls return the same
        // service.
        if (loyalBooksService == null) {
            // The pool allows zero idle connections, so each connection is dropped once its
            // request ends rather than reused.
            final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new QueryParamInterceptor())
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .cache(new Cache(new File(applicationContext.getCacheDir().getAbsolutePath(), "HttpCache"), 10 * 1024 * 1024))
                    .retryOnConnectionFailure(true)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .dns(new EasyDns())
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));

            // Loyal books -----------------------------------------

            final Retrofit retrofit = new Retrofit
                    .Builder()
                    .baseUrl("http://www.loyalbooks.com/")
                    .client(builder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            loyalBooksService = retrofit.create(LoyalBooksService.class);
        }

        return loyalBooksService;
    }

    public interface LoyalBooksService {
        /**
         * Sends GET api/?search=<query> and leaves the response as an untyped Gson JsonElement.
         */
        @GET("api/")
        Call<JsonElement> searchBooks(@Query("search") String query);
    }

    static class QueryParamInterceptor implements Interceptor {
        public QueryParamInterceptor() {
        }

        @Override
        @NonNull
        public Response intercept(@NonNull final Interceptor.Chain chain) throws IOException {
            final HttpUrl originalUrl = chain.request().url();

            // Only requests to Loyal Books get the API key and version
            final HttpUrl httpUrl = !chain.request().url().host().contains("www.loyalbooks.com") ? originalUrl :
                    originalUrl.newBuilder()
                            .addQueryParameter("key", "YOUR_LOYALBOOKS_API_KEY")
                            .addQueryParameter("version", "2")
                            .build();

            // As a network interceptor, this runs for each request that reaches the network, not
            // for answers served from the cache.
            return chain.proceed(chain.request().newBuilder().url(httpUrl).build());
        }
    }
}
