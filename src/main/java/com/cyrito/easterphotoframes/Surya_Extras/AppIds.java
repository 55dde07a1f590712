package com.cyrito.easterphotoframes.Surya_Extras;

public class AppIds {
    // AdMob's published test ad unit for app-open ads.
    public static final String Surya_APPOPEN_ID = "ca-app-pub-3940256099942544/9257395921";
}
