/*
 * Turns raw push responses into the integer status codes defined in RetrofitService and subscribes
 * to the request on the IO scheduler. Every send method in RetrofitService passes its Flowable
 * through baseMap.
 */
package cab.shashki.app.firebase;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Flowable;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Response;

public final class ResponseMapper {
    static final Flowable<Integer> baseMap(Flowable<Response<RetrofitService.SendResult>> this_baseMap) {
        Flowable<Integer> mapped = this_baseMap.subscribeOn(Schedulers.io()).map(ResponseMapper::toSendStatus);
        Intrinsics.checkNotNullExpressionValue(mapped, "this.subscribeOn(Schedul\u2026R\n            }\n        }");
        return mapped;
    }

    private static Integer toSendStatus(Response<RetrofitService.SendResult> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        boolean successful = it.isSuccessful();
        int status = RetrofitService.SEND_ERROR;
        // Only an exact 200 with a success count above 0 becomes SEND_OK. A 200 with success 0, or
        // any other 2xx such as 201, becomes SEND_ERROR. A 500 becomes SEND_ERROR_500, and other
        // codes such as 404 stay SEND_ERROR.
        if (successful && it.code() == 200) {
            RetrofitService.SendResult response = it.body();
            // A 200 response whose body is null makes checkNotNull throw, so the stream errors
            // instead of emitting a code.
            Intrinsics.checkNotNull(response);
            if (response.getSuccess() > 0) {
                status = RetrofitService.SEND_OK;
            }
        } else if (it.code() == 500) {
            status = RetrofitService.SEND_ERROR_500;
        }
        return status;
    }
}
