/*
 * Maps a document read error to what the user hears and which recovery steps they are offered.
 * from is a pure lookup: each error gets a fixed spoken Korean sentence and an ordered action
 * list. Callers present the actions in list order.
 */
package com.zenvabex.accessibility.document

data class DocumentErrorPresentation(
    val spokenMessage: String,
    val actions: List<DocumentRecoveryAction>
) {
    companion object {
        /**
         * The when has no else branch, so every DocumentReadError must be listed here or this will
         * not compile. Exit is offered for every error except the three camera ones (permission
         * denied, too dark, moving). Those three either return to the camera or, for a missing
         * permission, open the permission or choose a photo instead.
         */
        fun from(error: DocumentReadError): DocumentErrorPresentation = when (error) {
            DocumentReadError.CameraPermissionDenied -> DocumentErrorPresentation(
                "카메라 권한이 없어 촬영할 수 없습니다. 권한을 열거나 사진을 선택해 주세요.",
                listOf(DocumentRecoveryAction.OpenCameraPermission, DocumentRecoveryAction.ChoosePhoto)
            )
            DocumentReadError.TooDark -> DocumentErrorPresentation(
                "화면이 너무 어둡습니다. 문서를 밝게 비춘 뒤 카메라로 돌아가 주세요.",
                listOf(DocumentRecoveryAction.ReturnToCamera)
            )
            DocumentReadError.Moving -> DocumentErrorPresentation(
                "휴대폰이 흔들렸습니다. 잠시 고정한 뒤 카메라로 돌아가 주세요.",
                listOf(DocumentRecoveryAction.ReturnToCamera)
            )
            // NoText offers the most choices, four in all, because the text found so far may still
            // be usable.
            DocumentReadError.NoText -> DocumentErrorPresentation(
                "찾은 글자가 부족합니다. 현재 찾은 내용은 그대로 읽거나 다시 인식할 수 있습니다.",
                listOf(DocumentRecoveryAction.RetryRecognition, DocumentRecoveryAction.RetakePhoto, DocumentRecoveryAction.ChooseAnotherFile, DocumentRecoveryAction.Exit)
            )
            // The three file errors (InvalidImage, CorruptPdf, PasswordRequired) share one action
            // list, since retrying the same file cannot help.
            DocumentReadError.InvalidImage -> DocumentErrorPresentation(
                "사진 파일을 열 수 없습니다. 다른 파일을 선택해 주세요.",
                listOf(DocumentRecoveryAction.ChooseAnotherFile, DocumentRecoveryAction.Exit)
            )
            DocumentReadError.CorruptPdf -> DocumentErrorPresentation(
                "PDF 파일이 손상되어 열 수 없습니다. 다른 파일을 선택해 주세요.",
                listOf(DocumentRecoveryAction.ChooseAnotherFile, DocumentRecoveryAction.Exit)
            )
            DocumentReadError.PasswordRequired -> DocumentErrorPresentation(
                "비밀번호로 보호된 PDF입니다. 잠금이 해제된 다른 파일을 선택해 주세요.",
                listOf(DocumentRecoveryAction.ChooseAnotherFile, DocumentRecoveryAction.Exit)
            )
            DocumentReadError.OcrUnavailable -> DocumentErrorPresentation(
                "글자 인식 기능을 준비하지 못했습니다. 잠시 뒤 다시 시도해 주세요.",
                listOf(DocumentRecoveryAction.RetryRecognition, DocumentRecoveryAction.ChooseAnotherFile, DocumentRecoveryAction.Exit)
            )
            DocumentReadError.KoreanTtsUnavailable -> DocumentErrorPresentation(
                "한국어 음성 데이터가 준비되지 않았습니다. 시스템 음성 설정을 열어 주세요.",
                listOf(DocumentRecoveryAction.OpenSpeechSettings, DocumentRecoveryAction.Exit)
            )
            DocumentReadError.OutOfMemory -> DocumentErrorPresentation(
                "문서가 너무 커서 처리하지 못했습니다. 더 작은 작업본으로 다시 처리해 주세요.",
                listOf(DocumentRecoveryAction.RetrySmaller, DocumentRecoveryAction.ChooseAnotherFile, DocumentRecoveryAction.Exit)
            )
            // The message tells the user the current sentence was already replayed once, so
            // RepeatSentence here is a further, user-chosen attempt.
            DocumentReadError.PlaybackFailed -> DocumentErrorPresentation(
                "현재 문장을 한 번 다시 읽었지만 음성 재생을 계속할 수 없습니다.",
                listOf(DocumentRecoveryAction.RepeatSentence, DocumentRecoveryAction.OpenSpeechSettings, DocumentRecoveryAction.Exit)
            )
        }
    }
}
