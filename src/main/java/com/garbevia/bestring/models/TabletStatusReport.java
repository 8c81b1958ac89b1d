/*
 * Collects one status report as a flat set of fields that Gson writes by name, so renaming a field
 * changes what the server receives. Event fields describe what happened. The identity, network,
 * battery, GPS, card reader and server status fields describe the tablet at that moment. Boxed
 * types (Long, Integer, Boolean, Double) stay null until set, while primitive fields always carry
 * a value, 0 or false by default. Most fields have only a setter.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.ServerStatus;

/**
 * A snapshot of the tablet's state sent to the server, either at once as the heartbeat report or
 * later from the batched log queue. Gson writes it under these field names. Location, location
 * group and menu are null while no menu is loaded.
 */
public class TabletStatusReport {
    private String appVersion;
    private LogType eventType;
    /**
     * Kept as text, so its format is fixed by whoever sets it, not by this class.
     */
    private String eventTabletTimestamp;
    private String eventTabletMessage;
    /**
     * Stays null in reports that are not about an order.
     */
    private String tabletGeneratedId;
    /**
     * Boxed so a report that is not about an order can leave it null; setProcessingTime boxes the
     * long it is given.
     */
    private Long processingTime;

    /**
     * tabletId and userId are primitives, so an unset one is sent as 0. Null boxed fields, by
     * contrast, are left out by Gson's default settings.
     */
    private long tabletId;
    private long userId;
    private Long locationId;
    private Long locationGroupId;
    private Long menuId;
    private String orderSendingType;
    private String tabletOrderSendingType;
    private String emvStatus;

    /**
     * Both counters are 0 when not set.
     */
    private int batchQuantity;
    private int errorCount;
    /**
     * Boxed, so leaving it unset leaves it out of the report instead of sending 0.
     */
    private Integer uidCount;
    private Integer batteryLevel;
    private Boolean powerConnected;
    /**
     * The coordinates stay null without a location fix, rather than reporting 0, 0.
     */
    private Double gpsLatitude;
    private Double gpsLongitude;

    private String walkerTamperStatus;
    private String walkerReaderType;
    /**
     * This flag and walkerValidKey are primitives, so they are always sent, false if never set.
     */
    private boolean walkerIsWisePOSE;
    private String walkerSdkVersion;
    private String walkerConnectionMode;
    private boolean walkerValidKey;

    private String wifiSSID;
    private String wifiBSSID;
    private String wifiIP;
    /**
     * RSSI and channel are boxed, so a missing Wi-Fi reading can stay null.
     */
    private Integer wifiRSSI;
    private Integer wifiChannel;
    private String macAddress;

    /**
     * One status per server service; Gson writes each enum value by its name.
     */
    private ServerStatus serverPOSServicesStatus;
    private ServerStatus serverOrderHandlerStatus;
    private ServerStatus serverCashlessStatus;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public LogType getEventType() {
        return eventType;
    }

    public void setEventType(LogType eventType) {
        this.eventType = eventType;
    }

    /**
     * UTC time of the event, formatted by NetworkUtils.
     */
    public void setEventTabletTimestamp(String eventTabletTimestamp) {
        this.eventTabletTimestamp = eventTabletTimestamp;
    }

    public String getEventTabletMessage() {
        return eventTabletMessage;
    }

    public void setEventTabletMessage(String eventTabletMessage) {
        this.eventTabletMessage = eventTabletMessage;
    }

    /**
     * The order id the event is about, for order processing logs.
     */
    public void setTabletGeneratedId(String tabletGeneratedId) {
        this.tabletGeneratedId = tabletGeneratedId;
    }

    /**
     * Milliseconds an order took from its timestamp to this log.
     */
    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public Long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(Long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public void setMenuId(Long menuId) {
        this.menuId = menuId;
    }

    public void setOrderSendingType(String orderSendingType) {
        this.orderSendingType = orderSendingType;
    }

    public void setTabletOrderSendingType(String tabletOrderSendingType) {
        this.tabletOrderSendingType = tabletOrderSendingType;
    }

    public void setEmvStatus(String emvStatus) {
        this.emvStatus = emvStatus;
    }

    public void setBatchQuantity(int batchQuantity) {
        this.batchQuantity = batchQuantity;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setUidCount(Integer uidCount) {
        this.uidCount = uidCount;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setPowerConnected(Boolean powerConnected) {
        this.powerConnected = powerConnected;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public void setWalkerTamperStatus(String walkerTamperStatus) {
        this.walkerTamperStatus = walkerTamperStatus;
    }

    public void setWalkerReaderType(String walkerReaderType) {
        this.walkerReaderType = walkerReaderType;
    }

    public void setWalkerIsWisePOSE(boolean walkerIsWisePOSE) {
        this.walkerIsWisePOSE = walkerIsWisePOSE;
    }

    public void setWalkerSdkVersion(String walkerSdkVersion) {
        this.walkerSdkVersion = walkerSdkVersion;
    }

    public void setWalkerConnectionMode(String walkerConnectionMode) {
        this.walkerConnectionMode = walkerConnectionMode;
    }

    public void setWalkerValidKey(boolean walkerValidKey) {
        this.walkerValidKey = walkerValidKey;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public void setWifiBSSID(String wifiBSSID) {
        this.wifiBSSID = wifiBSSID;
    }

    public void setWifiIP(String wifiIP) {
        this.wifiIP = wifiIP;
    }

    public void setWifiRSSI(Integer wifiRSSI) {
        this.wifiRSSI = wifiRSSI;
    }

    public void setWifiChannel(Integer wifiChannel) {
        this.wifiChannel = wifiChannel;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setServerPOSServicesStatus(ServerStatus serverPOSServicesStatus) {
        this.serverPOSServicesStatus = serverPOSServicesStatus;
    }

    public void setServerOrderHandlerStatus(ServerStatus serverOrderHandlerStatus) {
        this.serverOrderHandlerStatus = serverOrderHandlerStatus;
    }

    public void setServerCashlessStatus(ServerStatus serverCashlessStatus) {
        this.serverCashlessStatus = serverCashlessStatus;
    }
}
