package com.belribex.core;

public final class R {

    private R() { }

    public static final class color {
        public static int alertDialogButtonTextColor = 0x7f06001c;
        private color() { }
    }

    public static final class style {
        public static int AlertDialogTheme = 0x7f140004;
        public static int NegativeButtonStyle = 0x7f140160;
        public static int PositiveButtonStyle = 0x7f140171;
        private style() { }
    }

}
