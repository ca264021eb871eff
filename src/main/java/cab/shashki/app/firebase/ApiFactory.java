/*
 * Creates the FcmApi that every push request goes through. When invoked, it reads the push server
 * base URL from the default shared preferences, falling back to a string resource. It then
 * installs an RxJava2 call adapter so endpoints return Flowables, a Gson converter for JSON bodies
 * and an OkHttp client with fixed timeouts. RetrofitService holds INSTANCE as its lazy
 * initializer, so invoke normally runs once per process.
 */
package cab.shashki.app.firebase;

import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;

import com.google.gson.Gson;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Builds the FCM client for RetrofitService. The base URL (preference key_push_server, default
 * R.string.push_server, the push service) must keep its trailing slash, because "fcm/send" is resolved relative to it.
 */
final class ApiFactory extends Lambda<RetrofitService.FcmApi> implements Function0<RetrofitService.FcmApi> {
    public static final ApiFactory INSTANCE = new ApiFactory();

    ApiFactory() {
        super(0);
    }

    @Override
    public final RetrofitService.FcmApi invoke() {
        Retrofit.Builder builder = new Retrofit.Builder();
        // The preference is read only while invoke runs, and RetrofitService caches the result, so
        // a later change to key_push_server takes effect only in a new process.
        builder.baseUrl(PreferenceManager.getDefaultSharedPreferences(ShashkiApp.getInstance()).getString("key_push_server", ShashkiApp.getInstance().getString(R.string.push_server)));
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(new Gson()));
        okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Connect, read and write each time out after 20 seconds, and a timeout reaches
        // subscribers as an error on the Flowable.
        clientBuilder.connectTimeout(20, timeUnit);
        clientBuilder.readTimeout(20, timeUnit);
        clientBuilder.writeTimeout(20, timeUnit);
        builder.client(clientBuilder.build());
        return builder.build().create(RetrofitService.FcmApi.class);
    }
}
