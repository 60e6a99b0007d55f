/*
 * Plain enum of seven graph modes, from consumption to sound.
 */
package com.cylevel.ihomecontrol;

enum GraphMode
{
    GraphModeConsumption,
    GraphModeEnergyCost,
    GraphModeTemperature,
    GraphModeHumidity,
    GraphModeLight,
    GraphModeMotion,
    GraphModeSound
}
