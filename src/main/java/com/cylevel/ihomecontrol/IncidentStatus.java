/*
 * Incident severity levels with raw codes in steps of 100. valueOf(int) maps a code back to its
 * level and returns none for any code not listed, for example 250.
 */
package com.cylevel.ihomecontrol;

enum IncidentStatus
{
    none(0),
    operational(100),
    plannedMaintenance(200),
    degradedPerformance(300),
    partialServiceDisruption(400),
    serviceDisruption(500),
    securityEvent(600);
    
    private int rawValue;
    
    IncidentStatus(int value)
    {
        this.rawValue = value;
    }
    
    public static IncidentStatus valueOf(int rawValue)
    {
        for (IncidentStatus e : IncidentStatus.values())
            if (e.rawValue == rawValue)
                return e;
        
        return none;
    }

}
