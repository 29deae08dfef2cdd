/*
 * Notification values; expiry compares the wall clock with creation time plus display time.
 */
package com.pelnotra.hud;

/**
 * 通知数据
 * com.pelnotra.hud Notification
 */
public record Notification(String title, String subtitle, long createdMs,
                            long displayMs, int iconColor) {
    public boolean isExpired() {
        // createdMs must be wall-clock ms; the notification stays live at exactly the deadline.
        return System.currentTimeMillis() > createdMs + displayMs;
    }
}
