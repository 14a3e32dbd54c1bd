/*
 * Enumerates the upload, download and progress states a troute can have.
 */
package com.evdetor.mobile.core.model

enum class TrouteStatus {
    AwaitingUpload,
    Synced,
    UploadError,
    DownloadError,
    Current,
    Complete
}
