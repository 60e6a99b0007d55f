/*
 * Names rule fields in a fixed order, from Enabled through Outlets.
 */
package com.cylevel.ihomecontrol;

enum RuleIndex {
    Enabled,
    TargetPowerState,
    StartHour,
    StartMinute,
    Recurrence,
    UUID,
    Name,
    Outlets
}
