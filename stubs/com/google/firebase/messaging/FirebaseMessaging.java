package com.google.firebase.messaging;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cab.shashki.app.ShashkiApp;
import cab.shashki.stub.PushRelay;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, which talks only to Google's servers: the token of this
 * install is a random id made once and kept in the app's preferences, the address under which the
 * local push relay delivers to this device.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences prefs = ShashkiApp.getInstance().getSharedPreferences("fcm", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        PushRelay.register(token, ShashkiApp.getInstance());
        return new Task<>(token);
    }

    /** A finished task; its listeners run on the main thread, as Play services' do. */
    public static final class Task<T> {
        private final T result;

        Task(T result) {
            this.result = result;
        }

        public boolean isSuccessful() {
            return result != null;
        }

        public T getResult() {
            return result;
        }

        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }

    public interface OnCompleteListener<T> {
        void onComplete(Task<T> task);
    }
}
