package com.custom.fileprovider;

public final class R {
    private R() {
        // Prevent instantiation
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {
            // Prevent instantiation
        }
    }
}
