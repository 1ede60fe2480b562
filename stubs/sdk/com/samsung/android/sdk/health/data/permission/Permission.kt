// Stand-in for the Samsung Health Data SDK's permissions (com.samsung.android.sdk.health.data.permission).
package com.samsung.android.sdk.health.data.permission

import com.samsung.android.sdk.health.data.request.DataType

enum class AccessType { READ }

data class Permission(val dataType: DataType, val accessType: AccessType) {
    companion object {
        fun of(dataType: DataType, accessType: AccessType) = Permission(dataType, accessType)
    }
}
