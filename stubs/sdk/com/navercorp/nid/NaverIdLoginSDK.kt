// Stand-in for the Naver login SDK's setup call (com.navercorp.nid.NaverIdLoginSDK); sign-in is not rebuilt.
package com.navercorp.nid

import android.content.Context

object NaverIdLoginSDK {
    var clientId: String? = null
        private set
    var clientName: String? = null
        private set

    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
        this.clientId = clientId
        this.clientName = clientName
    }
}
