/*
 * Builds one Retrofit instance on an OkHttp client with basic request logging and a Jackson mapper
 * that tolerates unknown fields and uses a custom Boolean deserializer, then keeps three API
 * proxies created from it in static fields. The getters only return those fields and record the
 * caller's application context; they build nothing. Each setupRestClient call replaces all three
 * proxies and also initializes the image loader.
 */
package com.valtetro.android.rest;

import android.content.Context;

import com.valtetro.android.configuration.ObmevexException;
import com.valtetro.android.configuration.MyBooleanDeserializer;
import com.valtetro.android.rest.api.ConfigApi;
import com.valtetro.android.rest.api.UserApi;
import com.valtetro.android.rest.api.VenueApi;
import com.valtetro.android.rest.api.VenueApiWrapper;
import com.valtetro.android.widget.MImageLoader;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * RestClient holds singleton API client instances.
 * They must be set up with setupRestClient first, otherwise the getters return null.
 *
 */
public class RestClient {

    /**
     * Each base URL ends in a slash, as Retrofit requires for a base URL with a path, so relative
     * endpoint paths resolve under v5.
     */
    private static final String PROD = "https://api.vendor.example/v5/";
    private static final String STAGE = "https://api.stg.vendor.example/v5/";
    private static final String TEST_API = "https://api.test.vendor.example/v5/";

    private static final String HEADER_AUTH_TOKEN = "X-AUTH-TOKEN";

    private static UserApi mUserApi;
    private static VenueApi mVenueApi;
    private static ConfigApi mConfigApi;

    private static Context mContext;

    private final static boolean isUsingV4API = true;

    private RestClient() {

    }

    /**
     * Returns the Config API created by setupRestClient.
     */
    public static ConfigApi getConfigApi(Context context, final String token, final boolean isUsingStageServer) {
        // Only the application context is kept, so this static field does not retain an Activity;
        // a null argument clears it.
        mContext = context == null ? null : context.getApplicationContext();
        return mConfigApi;
    }

    public static VenueApi getVenueApi(Context context) throws ObmevexException {
        mContext = context == null ? null : context.getApplicationContext();
        return mVenueApi;
    }

    public static UserApi getUserApi(Context context) throws ObmevexException {
        mContext = context == null ? null : context.getApplicationContext();
        return mUserApi;
    }

    public static void setupRestClient(Context context, final String token, final boolean isUsingStageServer) {

        // At BASIC level the interceptor logs request and response lines with status and timing,
        // but no headers or bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // add logging as last interceptor
        httpClient.addInterceptor(logging);

        ObjectMapper jsonObjectMapper = new ObjectMapper();
        // JSON fields that the model classes do not declare are ignored instead of failing the
        // whole conversion.
        jsonObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Custom deserializer for Boolean fields
        SimpleModule module = new SimpleModule();
        // The deserializer is registered through a module so it applies to the Boolean values this
        // mapper reads in every response.
        module.addDeserializer(Boolean.class, new MyBooleanDeserializer());
        jsonObjectMapper.registerModule(module);

        JacksonConverterFactory jsonConverter = JacksonConverterFactory.create(jsonObjectMapper);

        OkHttpClient client = httpClient.build();

        Retrofit.Builder restAdapterBuilder = new Retrofit.Builder()
                .baseUrl(productionOrStageUrl(isUsingStageServer))        // The server to route calls to.
                .addConverterFactory(jsonConverter)  // Jackson! Deserializes Json -> model objects
                .client(client);

        Retrofit restAdapter = restAdapterBuilder.build();

        // Only the venue API is wrapped around its generated proxy; the user and config APIs are
        // used as Retrofit creates them.
        mVenueApi = new VenueApiWrapper(restAdapter.create(VenueApi.class));

        mUserApi = restAdapter.create(UserApi.class);

        mConfigApi = restAdapter.create(ConfigApi.class);

        MImageLoader.initImageLoader(context);
    }


    private static String productionOrStageUrl(final boolean isUsingStageServer) {
        // The system property "obmevex.api.url", when set, replaces both (e.g. the local replacement server).
        final String url = System.getProperty("obmevex.api.url");
        // An empty property counts as unset, so the URL falls back to stage or production
        // according to the flag.
        if (url != null && url.length() > 0) {
            return url;
        }
        return isUsingStageServer ? STAGE : PROD;
    }

    public static boolean isUsingV4API() {
        return isUsingV4API;
    }

}
