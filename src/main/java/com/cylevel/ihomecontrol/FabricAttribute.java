/*
 * Plain enum of six attribute keys; FabricAnalytics logs each key by its name().
 */
package com.cylevel.ihomecontrol;

enum FabricAttribute
{
    Type,
    Selection,
    ConnectedCount,
    DisconnectedCount,
    Name,
    Title
}
