/*
 * Logs one custom event to Crashlytics Answers, named after the FabricEvent constant. Each
 * attribute is keyed by its FabricAttribute name and holds a String, a FabricValue constant name,
 * or a Number.
 */
package com.cylevel.ihomecontrol;

import android.support.annotation.Nullable;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

public class FabricAnalytics
{
    static void logEvent(FabricEvent event, @Nullable Map<FabricAttribute, Object> attributes)
    {
        CustomEvent customEvent = new CustomEvent(event.name());
        
        if(attributes != null)
        {
            for(FabricAttribute key : attributes.keySet())
            {
                Object value = attributes.get(key);
                // Only exact class matches are tested, so any other value is cast to Number and
                // must be one. A null value fails at getClass.
                if(value.getClass().equals(String.class))
                    customEvent.putCustomAttribute(key.name(), (String)value);
                else if(value.getClass().equals(FabricValue.class))
                    customEvent.putCustomAttribute(key.name(), ((FabricValue)value).name());
                else
                    customEvent.putCustomAttribute(key.name(), (Number)value);
            }
        }
        
        Answers.getInstance().logCustom(customEvent);
    }
}
