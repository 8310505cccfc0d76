package com.belmeno.tgpa.bgdownload.constant;

/**
 * Keys of the values that the SDK's caller delivers to CloudConfigProxy.
 */
public enum ConfigKey {
    /** the progress notification's title */
    RESOURCE_UPDATE_TITLE("resource_update_title"),
    OVERDUE_HOURS("bg_download_overdue_hours"),
    BATTERY_MIN_LEVEL("bg_download_battery_min_level"),
    NOTIFY_PROGRESS("bg_download_notify_progress"),
    NEED_WIFI("bg_download_need_wifi"),
    /** "game", "tgpa" or "none" */
    WHO_CTRL("bg_download_who_ctrl"),
    BG_PRE_DOWNLOAD_OPEN("bg_download_open"),
    DATA_CALLBACK_ENABLED("bg_download_data_callback"),
    /** JSON array of {"url": ..., "name": ...} */
    DOWNLOAD_TASKS("bg_download_tasks"),
    /** the game's current scene, a PageType value */
    CURRENT_SCENE("current_scene");

    private final String key;

    ConfigKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
