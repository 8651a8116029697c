/*
 * Immutable value holding one directory entry; isOnline and coordsKnown interpret its status text
 * and its coordinates.
 */
package ru.alvinex.client.common;

/**
 * Edge node descriptor as published by {@code /v1/public/edges/directory}.
 */
public final class EdgeInfo {
    public final String name;
    public final String ip;
    public final String region;
    public final String country;
    public final double latitude;
    public final double longitude;
    public final String status;

    public EdgeInfo(String name, String ip, String region, String country,
                    double latitude, double longitude, String status) {
        this.name = name;
        this.ip = ip;
        this.region = region;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.status = status;
    }

    /**
     * Only "offline" or "decommissioned" (trimmed, case-insensitive) count as offline, so a null,
     * blank or unrecognised status such as "degraded" is treated as online.
     */
    public boolean isOnline() {
        if (status == null) return true;
        String s = status.trim();
        if (s.isEmpty()) return true;
        return !"offline".equalsIgnoreCase(s) && !"decommissioned".equalsIgnoreCase(s);
    }

    /**
     * A position of exactly (0.0, 0.0) means no coordinates; a non-zero value in either field
     * counts as known.
     */
    public boolean coordsKnown() {
        return latitude != 0.0 || longitude != 0.0;
    }

    @Override
    public String toString() {
        return "EdgeInfo{name=" + name + ", ip=" + ip + ", region=" + region
                + ", country=" + country + ", status=" + status + "}";
    }
}
