/*
 * Sends game events to another device as push requests. Each public send method wraps one payload
 * type in a BaseRequest addressed to the given token and posts it through the lazily built FcmApi.
 * ResponseMapper.baseMap then maps the response to a status code, and sendReject further maps that
 * code to a Boolean. Payload classes hold only fields, and Gson turns each one into the request's
 * data object, its type string included. Nothing is sent until the returned Flowable is
 * subscribed.
 */
package cab.shashki.app.firebase;

import cab.shashki.app.db.game.FireMessage;

import io.reactivex.Flowable;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Response;
import retrofit2.http.POST;

public final class RetrofitService {
    /**
     * Status codes emitted by every send method except sendReject; ReplyService branches on these
     * values.
     */
    public static final int SEND_ERROR = 1;
    public static final int SEND_ERROR_500 = 2;
    public static final int SEND_OK = 0;
    /**
     * Values of the type field in each payload, telling the receiver which kind of event arrived.
     */
    public static final String TYPE_ACCEPT = "accept";
    public static final String TYPE_CONNECT = "connect";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_MOVE = "move";
    public static final String TYPE_NEW_GAME = "new_game";
    public static final String TYPE_REJECT = "reject";
    public static final String TYPE_START = "start";
    public static final RetrofitService INSTANCE = new RetrofitService();
    /**
     * ApiFactory.INSTANCE runs on the first getApi call, and its FcmApi is reused afterwards;
     * Kotlin's default lazy synchronizes that first creation.
     */
    private static final kotlin.Lazy api$delegate = kotlin.LazyKt.lazy(ApiFactory.INSTANCE);
    private static final String SERVER = "https://fcm.googleapis.com/";

    /**
     * Posts to fcm/send, resolved against the configured base URL, with the same Authorization
     * header on every call. Because the body is wrapped in Response, non-2xx codes arrive as
     * values rather than as errors.
     */
    public interface FcmApi {
        @retrofit2.http.Headers("Authorization: key=YOUR_FCM_SERVER_KEY")
        @POST("fcm/send")
        Flowable<Response<SendResult>> sendPush(@retrofit2.http.Body BaseRequest pushRequest);
    }

    /**
     * Gson serializes its own fields plus the inherited type, so the data object holds type, id,
     * message and time.
     */
    public static class MessagePayload extends PushPayload {
        private final int id;
        private final String message;
        private final long time;

        public MessagePayload(int id, String message, long time) {
            super(RetrofitService.TYPE_MESSAGE);
            Intrinsics.checkNotNullParameter(message, "message");
            this.id = id;
            this.message = message;
            this.time = time;
        }

        public final int getId() {
            return this.id;
        }

        public final String getMessage() {
            return this.message;
        }

        public final long getTime() {
            return this.time;
        }
    }

    public static class NewGamePayload extends PushPayload {
        private final int id;
        private final String state;

        public NewGamePayload(int id, String state) {
            super(RetrofitService.TYPE_NEW_GAME);
            Intrinsics.checkNotNullParameter(state, "state");
            this.id = id;
            this.state = state;
        }

        public final int getId() {
            return this.id;
        }

        public final String getState() {
            return this.state;
        }
    }

    /**
     * number is the move's index in the game, passed from moveCount in ReplyService.
     */
    public static class MovePayload extends PushPayload {
        private final int id;
        private final String move;
        private final int number;

        public MovePayload(int id, String move, int number) {
            super(RetrofitService.TYPE_MOVE);
            Intrinsics.checkNotNullParameter(move, "move");
            this.id = id;
            this.move = move;
            this.number = number;
        }

        public final int getId() {
            return this.id;
        }

        public final String getMove() {
            return this.move;
        }

        public final int getNumber() {
            return this.number;
        }
    }

    public static class ConnectPayload extends PushPayload {
        private final int id;
        private final String token;

        public ConnectPayload(int id, String token) {
            super(RetrofitService.TYPE_CONNECT);
            Intrinsics.checkNotNullParameter(token, "token");
            this.id = id;
            this.token = token;
        }

        public final int getId() {
            return this.id;
        }

        public final String getToken() {
            return this.token;
        }
    }

    public static class StartPayload extends PushPayload {
        private final int id;

        public StartPayload(int id) {
            super(RetrofitService.TYPE_START);
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

    public static class AcceptPayload extends PushPayload {
        private final int id;

        public AcceptPayload(int id) {
            super(RetrofitService.TYPE_ACCEPT);
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

    public static class RejectPayload extends PushPayload {
        private final int id;

        public RejectPayload(int id) {
            super(RetrofitService.TYPE_REJECT);
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

    /**
     * Base of every payload; its type field is serialized next to the subclass fields.
     */
    public static class PushPayload {
        private final String type;

        public PushPayload(String type) {
            Intrinsics.checkNotNullParameter(type, "type");
            this.type = type;
        }

        public final String getType() {
            return this.type;
        }
    }

    /**
     * Top-level JSON body: to holds the token passed to a send method, and data holds one payload
     * object.
     */
    public static class BaseRequest {
        private final String to;
        private final Object data;

        public BaseRequest(String to, Object data) {
            Intrinsics.checkNotNullParameter(to, "to");
            Intrinsics.checkNotNullParameter(data, "data");
            this.to = to;
            this.data = data;
        }

        public final Object getData() {
            return this.data;
        }

        public final String getTo() {
            return this.to;
        }
    }

    /**
     * Response body; only its success count is read, and any value above 0 counts as sent.
     */
    public static final class SendResult {
        private final int success;

        public SendResult(int success) {
            this.success = success;
        }

        public final int getSuccess() {
            return this.success;
        }
    }

    private RetrofitService() {
    }

    /**
     * The first call triggers ApiFactory through the lazy delegate, and later calls return the
     * same FcmApi.
     */
    private final FcmApi getApi() {
        Object value = api$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-api>(...)");
        return (FcmApi) value;
    }

    public final Flowable<Integer> sendAccept(String to, int id) {
        Intrinsics.checkNotNullParameter(to, "to");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new AcceptPayload(id))));
    }

    public final Flowable<Integer> sendConnect(String to, int id, String token) {
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(token, "token");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new ConnectPayload(id, token))));
    }

    /**
     * Only the message text and its time are copied from the FireMessage into the payload.
     */
    public final Flowable<Integer> sendMessage(String to, int id, FireMessage message) {
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(message, "message");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new MessagePayload(id, message.getMessage(), message.getTime()))));
    }

    public final Flowable<Integer> sendMove(String to, int id, String move, int number) {
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(move, "move");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new MovePayload(id, move, number))));
    }

    public final Flowable<Integer> sendNewGame(String to, int id, String state) {
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(state, "state");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new NewGamePayload(id, state))));
    }

    /**
     * Unlike the other send methods, this one reduces the status to a Boolean that is true only
     * for SEND_OK.
     */
    public final Flowable<Boolean> sendReject(String to, int id) {
        Intrinsics.checkNotNullParameter(to, "to");
        Flowable<Boolean> result = ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new RejectPayload(id)))).map(RetrofitService::isSendOk);
        Intrinsics.checkNotNullExpressionValue(result, "api.sendPush(BaseRequest\u2026p().map { it == SEND_OK }");
        return result;
    }

    public final Flowable<Integer> sendStart(String to, int id) {
        Intrinsics.checkNotNullParameter(to, "to");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new StartPayload(id))));
    }

    /**
     * Compares the code with 0, the value of SEND_OK.
     */
    private static Boolean isSendOk(Integer it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.intValue() == 0;
    }
}
