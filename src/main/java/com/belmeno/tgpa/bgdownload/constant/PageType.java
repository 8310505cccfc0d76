package com.belmeno.tgpa.bgdownload.constant;

/**
 * The game's scenes, as the game reports its current one.
 */
public enum PageType {
    MAIN_UI("main_ui");

    private final String value;

    PageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
