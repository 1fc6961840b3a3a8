/*
 * String ids that tag each chat attachment option, such as image, camera, video, file, voice and
 * video call.
 */
package com.evvofen.lovekaifa.ui.components

object ChatAttachIds {
    const val Image = "image"
    const val CameraPhoto = "camera_photo"
    const val Video = "video"
    const val CameraVideo = "camera_video"
    const val File = "file"
    const val Voice = "voice"
    const val VideoCall = "video_call"
}
