/*
 * Wraps one VibePushModel so it can be passed as a single event object.
 */
package com.welratec.android.bus

import com.welratec.android.rest.pojo.response.vibe.VibePushModel

class VibePushEvent(val data: VibePushModel)
