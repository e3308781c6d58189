package com.bravivio.bc.resources;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int client_version = 0x7f050001;

        private string() {
        }
    }

    private R() {
    }
}
