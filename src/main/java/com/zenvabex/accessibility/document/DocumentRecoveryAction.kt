/*
 * Lists the recovery choices a reader can be offered. Each choice pairs a Korean label shown to
 * the user with a separate ASCII test tag. The chosen value is what
 * DocumentReadingActions.onRecovery receives.
 */
package com.zenvabex.accessibility.document

/**
 * Tests can find a choice by its testTag without matching the label text.
 */
enum class DocumentRecoveryAction(val label: String, val testTag: String) {
    OpenCameraPermission("카메라 권한 열기", "recovery_open_camera_permission"),
    ChoosePhoto("사진에서 읽기", "recovery_choose_photo"),
    ReturnToCamera("카메라로 돌아가기", "recovery_return_camera"),
    RetryRecognition("다시 인식", "recovery_retry_recognition"),
    RetakePhoto("다시 촬영", "recovery_retake_photo"),
    ChooseAnotherFile("다른 파일 선택", "recovery_choose_another_file"),
    TryLater("나중에 다시 시도", "recovery_try_later"),
    OpenSpeechSettings("음성 데이터 설정", "recovery_open_speech_settings"),
    RetrySmaller("작게 다시 처리", "recovery_retry_smaller"),
    RepeatSentence("문장 다시 듣기", "recovery_repeat_sentence"),
    Exit("종료", "recovery_exit")
}
