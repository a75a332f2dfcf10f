/*
 * Provides a shared OkHttp client that fetches pages as strings, sending browser-like headers and
 * resolving hosts through EasyDns. getInstance creates one Navigator lazily. Its constructor
 * installs the Play Services security provider, takes the user agent from a WebView, then builds
 * the client with a trust store copied from the Android system CA store. Each get variant derives
 * a per-call client with its own timeouts, attaches headers from getHeaders, and returns the body
 * on success or an empty string otherwise.
 */
package com.lanvedex.play.helper;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Navigator {

	/**
	 * Because this is static, the value read from the first WebView is shared by every instance
	 * and every request.
	 */
	public static String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";

	public OkHttpClient httpClient;

	/**
	 * Pending extra headers: getHeaders appends them once and then clears the list, so each queued
	 * header applies to one request.
	 */
	public ArrayList<Parameter> headers;

	/**
	 * Stays null if the constructor throws, in which case getInstance tries again on the next
	 * call.
	 */
	public static Navigator instance = null;

	/**
	 * These per-request defaults are applied by the get overloads and override the 60-second
	 * values set on the base client.
	 */
	public static int connectionTimeout = 10; //in seconds
	public static int writeTimeout = 10; //in seconds
	public static int readTimeout = 30; //in seconds


	public Navigator(Context context){
		headers = new ArrayList<>();
		try {
			ProviderInstaller.installIfNeeded(context);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		if(httpClient == null){
			if(context != null) {
				try {
					WebView webView = new WebView(context);
					// Any failure here, or an empty string, restores the fixed default user agent.
					USER_AGENT = webView.getSettings().getUserAgentString();
					if(USER_AGENT.isEmpty()) {
						USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
					}
				} catch (Exception e) {
					USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
				}
			}
			initClient();
		}
	}


	private void addHeader(String key, String value){
		Parameter parameter = new Parameter(key, value);
		this.headers.add(parameter);
	}

	private Headers getHeaders(){
		// The five fixed headers come first, then any queued ones; Headers.Builder.add keeps
		// duplicates, so a queued name matching a fixed one is sent twice.
		Headers.Builder builder = new Headers.Builder()
				.add("User-Agent", USER_AGENT)
				.add("Accept-Language", "ru,en;q=0.9")
				.add("Conection", "keep-alive")
				.add("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
				.add("Content-Encoding", "gzip, deflate, br");
		for(Parameter parameter : headers){
			builder.add(parameter.getKey(), parameter.getValue());
		}
		// If addHeader is called without a following getHeaders, the queued header carries over
		// into the next request.
		this.headers.clear();
		return  builder.build();
	}

	public static Navigator getInstance(Context context){
		if(instance == null){
			try {
				instance = new Navigator(context);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		return instance;
	}


	/**
	 * Returns null when the AndroidCAStore type is unavailable; if only loading fails, the store
	 * is returned unloaded.
	 */
	public static KeyStore getSystemCAKeyStore() {
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance("AndroidCAStore");
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		if (keyStore != null) {
			try {
				keyStore.load(null, null);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		return keyStore;
	}

	/**
	 * Copies each system CA certificate into a fresh, empty keystore of the default type and
	 * builds trust managers from it. Returns null when the keystore or the factory cannot be
	 * created.
	 */
	private TrustManager[] getTrustManagers() {
		TrustManager[] trustManagers = null;
		try {
			KeyStore systemCAKeyStore = getSystemCAKeyStore();

			KeyStore keyStore = null;
			try {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			if (keyStore != null) {
				keyStore.load(null, null);
			}

			// move aliases from system cert store to new keystore
			if(systemCAKeyStore != null) {
				try {
					Enumeration<String> aliases = systemCAKeyStore.aliases();
					while (aliases.hasMoreElements()) {
						// An alias that cannot be read stays empty and is skipped below, so one
						// bad entry does not stop the copy.
						String alias = "";
						try {
							alias = aliases.nextElement();
						}catch (Exception ignored) {}
						try {
							X509Certificate cert = null;
							try{
								if(alias != null && !alias.isEmpty()) {
									cert = (X509Certificate) systemCAKeyStore.getCertificate(alias);
								}
							}catch (Exception ignored) {}
							if (keyStore != null && cert != null) {
								keyStore.setCertificateEntry(alias, cert);
							}
						} catch (Exception ignored) {}
					}
				} catch (Exception ignored) {}
			}
			TrustManagerFactory trustManagerFactory = null;
			try{
				trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			}catch( Exception ignored){}

			if(trustManagerFactory != null && keyStore != null) {
				try {
					trustManagerFactory.init(keyStore);
				} catch (Exception ignored) {}
				try {
					trustManagers = trustManagerFactory.getTrustManagers();
				} catch (Exception ignored) {}
			}
		}catch (Exception e){
			Crashlytics.logException(e);
		}
		return trustManagers;
	}

	/**
	 * Builds the base client from a TLS context over the copied trust managers, the EasyDns
	 * resolver and 60-second timeouts.
	 */
	private void initClient() {
		TrustManager[] trustManagers = getTrustManagers();

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		if(sslContext != null) {
			try {
				sslContext.init(null, trustManagers, null);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		SSLSocketFactory sslSocketFactory = null;
		// From API 16 up to, but not including, API 22 the context's factory is wrapped in
		// Tls12SocketFactory; other versions use it directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			if(sslContext != null){
				sslSocketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
			}
		} else {
			if(sslContext != null) {
				sslSocketFactory = sslContext.getSocketFactory();
			}
		}
		if(sslSocketFactory != null){
			// The first trust manager is handed to OkHttp as the X509 manager for the socket
			// factory. ConnectionPool(0, 1 ns) keeps no idle connections, so each request opens a
			// new one.
			httpClient = new OkHttpClient.Builder()
					.sslSocketFactory(sslSocketFactory,(X509TrustManager)trustManagers[0])
					.retryOnConnectionFailure(true)
					.connectTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.dns(new EasyDns())
					.connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
					.build();
		}else{
			// Without a custom socket factory OkHttp uses its platform default; the DNS, pool and
			// timeouts match the branch above.
			httpClient = new OkHttpClient.Builder()
					.connectTimeout(60, TimeUnit.SECONDS)
					.retryOnConnectionFailure(true)
					.writeTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.dns(new EasyDns())
					.connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
					.build();
		}
	}
	

	/**
	 * Delegates with the static defaults, which are 10, 10 and 30 seconds unless they are changed.
	 */
	public String get(String url) throws Exception {
		return get(url, connectionTimeout, writeTimeout, readTimeout);
	}

	public String get(String url, int connectionTimeout, int writeTimeout, int readTimeout) throws Exception{

		// newBuilder shares the base client's pool, DNS and TLS setup and changes only the
		// timeouts for this call.
		OkHttpClient httpClient = this.httpClient.newBuilder()
				.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
				.writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.build();

		Request request = new Request.Builder()
				.url(url)
				.headers(getHeaders())
				.build();

		// execute blocks the calling thread and throws on network failure; only a non-2xx response
		// reaches the empty-string return.
		Response response = httpClient.newCall(request).execute();
		if(response.isSuccessful()){
			return response.body().string();
		}else{
			// Closing releases the connection; the caller then gets the same empty string as for
			// an empty successful body.
			response.body().close();
		}
		return "";
	}

	public String get(String url, String referer) throws Exception{

		OkHttpClient httpClient = this.httpClient.newBuilder()
				.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
				.writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.build();
		// Queued before getHeaders so the Referer lands on this request and is then cleared.
		addHeader("Referer", referer);
		Request request = new Request.Builder()
				.url(url)
				.headers(getHeaders())
				.build();

		Response response = httpClient.newCall(request).execute();
		if(response.isSuccessful()){
			return response.body().string();
		}else{
			response.body().close();
		}
		return "";
	}

	@Deprecated
	public String get(String domain, String path, String host) throws Exception{

		OkHttpClient httpClient = this.httpClient.newBuilder()
				.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
				.writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.build();
		addHeader("Host", host);
		Request request = new Request.Builder()
				.url("http://" + domain + path)
				.headers(getHeaders())
				.build();

		Response response = httpClient.newCall(request).execute();
		if(response.isSuccessful()){
			return response.body().string();
		}else{
			response.body().close();
		}
		return "";
	}

	public String get(String url, String referer, Interceptor interceptor) throws Exception{

		// The interceptor is added only to this per-call client, not to the shared base client.
		OkHttpClient httpClient = this.httpClient.newBuilder()
				.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
				.writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.addInterceptor(interceptor)
				.build();
		addHeader("Referer", referer);
		Request request = new Request.Builder()
				.url(url)
				.headers(getHeaders())
				.build();

		Response response = httpClient.newCall(request).execute();
		if(response.isSuccessful()){
			return response.body().string();
		}else{
			response.body().close();
		}
		return "";
	}


	public String get(String url, Interceptor interceptor) throws Exception{

		// No write timeout is set here, so writes keep the base client's 60 seconds while connect
		// and read use the static defaults.
		OkHttpClient httpClient = this.httpClient.newBuilder()
				.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.addInterceptor(interceptor)
				.build();

		Request request = new Request.Builder()
				.url(url)
				.headers(getHeaders())
				.build();

		Response response = httpClient.newCall(request).execute();
		if(response.isSuccessful()){
			return response.body().string();
		}else{
			response.body().close();
		}
		return "";
	}

}
