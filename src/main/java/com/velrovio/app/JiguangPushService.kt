/*
 * JCommonService subclass for the JPush SDK, with no added behaviour.
 */
package com.velrovio.app

import cn.jpush.android.service.JCommonService

class JiguangPushService : JCommonService()
