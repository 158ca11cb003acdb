/*
 * Receives each radio event with its parameter array, which is empty when none apply.
 */
package com.veltaria.services.radioplayer.player;

import com.veltaria.services.radioplayer.RadioPlayerEvent;

public interface IRadioPlayerServiceListener {
    void onEventoRecibido(RadioPlayerEvent evento, Object[] parametros);
}
