/*
 * Sixteen event kinds; FabricAnalytics uses each constant's name() as the custom event name.
 */
package com.cylevel.ihomecontrol;

enum FabricEvent
{
    Authentication,
    Logout,
    FirmwareUpdate,
    Screen,
    AddDevice,
    StateHistory,
    OccupancyChange,
    FirmwareUpdateManual,
    SharingUserInvite,
    WhatsNew,
    TPConnect,
    DeviceSetupHelp,
    ContactSupport,
    Alert,
    CloudStatusRead,
    FirmwareNotificationRead
}
