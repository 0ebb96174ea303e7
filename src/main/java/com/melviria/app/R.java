package com.melviria.app;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int network_security_config = 2131623936;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_MelviRia = 2131493132;

        private style() {
        }
    }
}
