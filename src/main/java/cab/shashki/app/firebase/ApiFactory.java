package cab.shashki.app.firebase;

import g.c.c.e_2;

import j.y.b.Function0;
import j.y.c.Lambda;

import java.util.concurrent.TimeUnit;

import o.n_2;
import o.q.a.h_2;

/**
 * Builds the FCM client for RetrofitService. The base URL must equal RetrofitService.SERVER and
 * keep its trailing slash, because "fcm/send" is resolved relative to it.
 */
final class ApiFactory extends Lambda<RetrofitService.FcmApi> implements Function0<RetrofitService.FcmApi> {
    public static final ApiFactory INSTANCE = new ApiFactory();

    ApiFactory() {
        super(0);
    }

    @Override
    public final RetrofitService.FcmApi invoke() {
        n_2.b builder = new n_2.b();
        builder.c("https://fcm.googleapis.com/");
        builder.a(h_2.d());
        builder.b(o.r.a.a.d(new e_2()));
        l.x.b clientBuilder = new l.x.b();
        // All three client settings use this unit, so each is 20 seconds.
        TimeUnit timeUnit = TimeUnit.SECONDS;
        clientBuilder.b(20, timeUnit);
        clientBuilder.c(20, timeUnit);
        clientBuilder.e(20, timeUnit);
        builder.g(clientBuilder.a());
        return builder.e().d(RetrofitService.FcmApi.class);
    }
}
