package cab.shashki.app.firebase;

import h.a.a0.a;
import h.a.f_2;

import j.y.c.Intrinsics;

import o.m_2;

public final class ResponseMapper {
    static final f_2<Integer> baseMap(f_2<m_2<RetrofitService.SendResult>> this_baseMap) {
        f_2<Integer> mapped = this_baseMap.Y(a.c()).K(ResponseMapper::toSendStatus);
        Intrinsics.d(mapped, "this.subscribeOn(Schedul\u2026R\n            }\n        }");
        return mapped;
    }

    /**
     * SEND_OK only for HTTP 200 with a body whose success is above zero; a 200 with success 0
     * stays SEND_ERROR. Every other status also defaults to SEND_ERROR unless the 500 branch
     * matches.
     */
    private static Integer toSendStatus(m_2<RetrofitService.SendResult> it) {
        Intrinsics.e(it, "it");
        boolean successful = it.d();
        int status = RetrofitService.SEND_ERROR;
        if (successful && it.b() == 200) {
            RetrofitService.SendResult response = it.a();
            Intrinsics.b(response);
            if (response.getSuccess() > 0) {
                status = RetrofitService.SEND_OK;
            }
        } else if (it.d() && it.b() == 500) {
            status = RetrofitService.SEND_ERROR_500;
        }
        return status;
    }
}
