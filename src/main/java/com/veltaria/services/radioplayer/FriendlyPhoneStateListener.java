/*
 * Turns telephony call-state changes into two callbacks: one for idle, and one shared by ringing
 * and off-hook. After startListening registers this object for call-state updates with the
 * telephony service, onCallStateChanged forwards each change to the single IListener given through
 * setListener. stopListening cancels that registration through the same service.
 */
package com.veltaria.services.radioplayer;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.veltaria.MainApplication;

public class FriendlyPhoneStateListener extends PhoneStateListener
{
    /**
     * Stays null until setListener is called, and each callback checks it, so a state change
     * before then reaches no one.
     */
    private IListener listener;
    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        super.onCallStateChanged(state, incomingNumber);

        // Off-hook and ringing share one callback, so an answered or outgoing call reaches the
        // listener the same way as an incoming ring; any other state value is ignored.
        switch(state)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                if (listener != null) {
                    listener.onPhoneCallIdle();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                if (listener != null) {
                    listener.onPhoneCallRinging();
                }
                break;
        }
    }

    public void startListening()
    {
        TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopListening() {
        TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    @Override
    protected void finalize() throws Throwable {
        // The listener is cleared before unregistering, so a state change arriving during teardown
        // finds no listener.
        listener = null;
        stopListening();
        super.finalize();
    }

    public interface IListener {
        void onPhoneCallIdle();

        void onPhoneCallRinging();
    }
}
