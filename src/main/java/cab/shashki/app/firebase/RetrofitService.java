package cab.shashki.app.firebase;

import cab.shashki.app.db.game.FireMessage;

import h.a.f_2;

import j.y.c.Intrinsics;

import o.m_2;
import o.s.o_2;

/**
 * Sends game events to another device through FCM. Every send yields SEND_OK, SEND_ERROR or
 * SEND_ERROR_500, except sendReject, which reduces the status to a boolean.
 */
public final class RetrofitService {
    /**
     * ReplyService switches on these values as the plain numbers 0, 1 and 2, so they must not
     * change.
     */
    public static final int SEND_ERROR = 1;
    public static final int SEND_ERROR_500 = 2;
    public static final int SEND_OK = 0;
    /**
     * Every payload carries one of these strings, and it is the only thing telling payloads apart,
     * since BaseRequest.data is typed as Object.
     */
    public static final String TYPE_ACCEPT = "accept";
    public static final String TYPE_CONNECT = "connect";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_MOVE = "move";
    public static final String TYPE_NEW_GAME = "new_game";
    public static final String TYPE_REJECT = "reject";
    public static final String TYPE_START = "start";
    public static final RetrofitService INSTANCE = new RetrofitService();
    private static final j.g_2 api$delegate = j.h_2.a(ApiFactory.INSTANCE);
    private static final String SERVER = "https://fcm.googleapis.com/";

    /**
     * A single endpoint carries every event; the payload type decides its meaning.
     */
    public interface FcmApi {
        @o.s.k_2("Authorization: key=YOUR_FCM_SERVER_KEY")
        @o_2("fcm/send")
        f_2<m_2<SendResult>> sendPush(@o.s.a BaseRequest pushRequest);
    }

    public static class MessagePayload extends PushPayload {
        private final int id;
        private final String message;
        private final long time;

        public MessagePayload(int id, String message, long time) {
            super(RetrofitService.TYPE_MESSAGE);
            Intrinsics.e(message, "message");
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
            Intrinsics.e(state, "state");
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

    public static class MovePayload extends PushPayload {
        private final int id;
        private final String move;
        private final int number;

        public MovePayload(int id, String move, int number) {
            super(RetrofitService.TYPE_MOVE);
            Intrinsics.e(move, "move");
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
            Intrinsics.e(token, "token");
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
     * Base for all payloads. Each subclass constructor fixes its own type string.
     */
    public static class PushPayload {
        private final String type;

        public PushPayload(String type) {
            Intrinsics.e(type, "type");
            this.type = type;
        }

        public final String getType() {
            return this.type;
        }
    }

    /**
     * Sent as the FCM request body: "to" is the target device token and "data" is the payload
     * object.
     */
    public static class BaseRequest {
        private final String to;
        private final Object data;

        public BaseRequest(String to, Object data) {
            Intrinsics.e(to, "to");
            Intrinsics.e(data, "data");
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
     * Read from the FCM reply. Only a success value above zero counts as SEND_OK.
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

    private final FcmApi getApi() {
        Object value = api$delegate.getValue();
        Intrinsics.d(value, "<get-api>(...)");
        return (FcmApi) value;
    }

    public final f_2<Integer> sendAccept(String to, int id) {
        Intrinsics.e(to, "to");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new AcceptPayload(id))));
    }

    public final f_2<Integer> sendConnect(String to, int id, String token) {
        Intrinsics.e(to, "to");
        Intrinsics.e(token, "token");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new ConnectPayload(id, token))));
    }

    /**
     * Only the text and time of the message are sent. The same time later identifies the stored
     * row when its state is updated.
     */
    public final f_2<Integer> sendMessage(String to, int id, FireMessage message) {
        Intrinsics.e(to, "to");
        Intrinsics.e(message, "message");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new MessagePayload(id, message.getMessage(), message.getTime()))));
    }

    /**
     * number is the move's index as stored by MoveWorker, which is the count of earlier moves.
     */
    public final f_2<Integer> sendMove(String to, int id, String move, int number) {
        Intrinsics.e(to, "to");
        Intrinsics.e(move, "move");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new MovePayload(id, move, number))));
    }

    public final f_2<Integer> sendNewGame(String to, int id, String state) {
        Intrinsics.e(to, "to");
        Intrinsics.e(state, "state");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new NewGamePayload(id, state))));
    }

    /**
     * Any status other than SEND_OK, including SEND_ERROR_500, becomes false.
     */
    public final f_2<Boolean> sendReject(String to, int id) {
        Intrinsics.e(to, "to");
        f_2<Boolean> result = ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new RejectPayload(id)))).K(RetrofitService::isSendOk);
        Intrinsics.d(result, "api.sendPush(BaseRequest\u2026p().map { it == SEND_OK }");
        return result;
    }

    public final f_2<Integer> sendStart(String to, int id) {
        Intrinsics.e(to, "to");
        return ResponseMapper.baseMap(getApi().sendPush(new BaseRequest(to, new StartPayload(id))));
    }

    private static Boolean isSendOk(Integer it) {
        Intrinsics.e(it, "it");
        return it.intValue() == 0;
    }
}
