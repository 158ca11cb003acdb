/*
 * Callback for each event RadioPlayerV2Service broadcasts, with optional data.
 */
package com.veltaria.services.radioplayerv2;

import android.os.Bundle;

public interface IRadioPlayerV2ServiceListener {
    void onRadioPlayerV2ServiceEvent(RadioPlayerV2Service.EventType eventType, Bundle data);
}
