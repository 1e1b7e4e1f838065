package com.solletor.scriptures;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all carries a few old org.apache.http classes (AllowAllHostnameVerifier, SSLSocketFactory,
 * HttpConnectionParams, ...) that Robolectric's sandbox would take before httpclient 4.5's own,
 * breaking the client (NoSuchFieldError INSTANCE). The sandbox leaves org.apache.http to the class
 * path, where httpclient and httpcore come first. Registered in META-INF/services.
 */
public class HttpLibraryConfigurer extends AndroidConfigurer {

	public HttpLibraryConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
