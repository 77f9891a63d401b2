package app.resources;

import app.R;

/**
 * Resource ids read by the network helpers.
 */
public final class R2 {

    private R2() {
    }

    public static final class string {
        public static final int error_unknown = R.string.error_unknown;
        public static final int error_bad_request = R.string.error_bad_request;
        public static final int error_unauthorized = R.string.error_unauthorized;
        public static final int error_server = R.string.error_server;
        public static final int error_http = R.string.error_http;
        public static final int error_no_connection = R.string.error_no_connection;
    }

    public static final class layout {
        public static final int progress_dialog = R.layout.progress_dialog;
    }
}
