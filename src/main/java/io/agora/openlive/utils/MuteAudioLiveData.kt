/*
 * Publishes whether audio should be muted, based on phone call state broadcasts. The receiver is
 * registered with the application only while this LiveData has active observers, and is
 * unregistered when the last one goes. Each broadcast is turned into a Boolean and posted to
 * observers: true while ringing or in a call, false otherwise.
 */
package io.agora.openlive.utils

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager

import androidx.lifecycle.LiveData

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MuteAudioLiveData @Inject constructor(val application: Application) : LiveData<Boolean>() {

    val callStateReceiver = CallStateReceiver()
    /**
     * Only phone state change broadcasts reach the receiver.
     */
    val intentFilter = IntentFilter().apply {
        addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
    }

    override fun onActive() {
        super.onActive()
        // This must stay paired with the unregister in onInactive, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        application.registerReceiver(callStateReceiver, intentFilter)

    }

    override fun onInactive() {
        super.onInactive()
        application.unregisterReceiver(callStateReceiver)
    }

    inner class CallStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // postValue can be called from any thread, and if several broadcasts arrive before
            // dispatch, only the latest value is delivered.
            postValue(isMute(intent))
        }

        /**
         * For example, RINGING maps to 1 and gives true, and IDLE maps to 0 and gives false.
         */
        private fun isMute(intent: Intent?) = checkState(intent) != 0

        /**
         * 0 - использование микрофона не обходимо
         * 1 - помуту
         * 2 - зашли в звонок
         */
        private fun checkState(intent: Intent?) : Int{
            // A null intent or missing extras give a null state, which falls through to 0 (not
            // muted).
            val state = intent?.extras?.getString(TelephonyManager.EXTRA_STATE)
            return when {
                state == TelephonyManager.EXTRA_STATE_IDLE -> 0
                state == TelephonyManager.EXTRA_STATE_OFFHOOK -> 2
                state == TelephonyManager.EXTRA_STATE_RINGING -> 1
                else -> 0
            }
        }

    }
}
