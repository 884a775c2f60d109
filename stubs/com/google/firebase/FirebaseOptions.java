/*
 * Stand-in for Firebase's FirebaseOptions, which can't be had here: the project's keys, handed to
 * FirebaseApp.initializeApp.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * No check here; the real build throws IllegalStateException when applicationId is empty.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
