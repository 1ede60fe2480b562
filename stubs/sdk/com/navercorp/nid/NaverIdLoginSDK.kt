// Stand-in for the Naver login SDK's setup call (com.navercorp.nid.NaverIdLoginSDK); sign-in is not rebuilt.
package com.navercorp.nid

import android.content.Context

object NaverIdLoginSDK {
    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {}
}
