package com.pelrerio.platform.model

/**
 * GET /api/common/version/ 응답 (code / message / result 형식).
 * result.latestVersion은 isVersionLess로 비교하고, forceUpdate가 true면 강제 업데이트.
 */
data class UpdateCheckResponse(
    val code: Int = 0,
    val message: String? = null,
    val result: VersionInfo? = null
) {
    data class VersionInfo(
        val latestVersion: String? = null,
        val forceUpdate: Boolean = false
    )
}
