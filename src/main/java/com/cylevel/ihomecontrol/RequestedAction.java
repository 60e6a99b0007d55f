/*
 * Names an action to perform, or None when nothing is requested.
 */
package com.cylevel.ihomecontrol;

enum RequestedAction {
    None,
    DiscoverDevices,
    Login,
    Devices,
    Support,
    AddRule
}
