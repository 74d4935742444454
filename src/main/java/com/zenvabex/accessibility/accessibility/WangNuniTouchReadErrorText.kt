/*
 * Maps each touch-read error to a fixed Korean user-facing message. The when covers every listed
 * case without an else branch.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.TouchReadError

object WangNuniTouchReadErrorText {
    fun forError(error: TouchReadError): String = when (error) {
        TouchReadError.NoText -> "이 부분에서는 읽을 글자를 찾지 못했습니다."
        TouchReadError.Sensitive -> "안전을 위해 이 부분은 읽지 않습니다."
        TouchReadError.Unsupported -> "이 앱에서는 이 부분을 읽을 수 없습니다."
        TouchReadError.SpeechFailed -> "음성 읽기를 준비하지 못했습니다. 잠시 후 다시 눌러주세요."
        TouchReadError.Cancelled -> "글자 선택을 취소했습니다."
        TouchReadError.ResolutionFailed -> "읽지 못했습니다. 다시 눌러주세요."
        // TimedOut shares the Cancelled message, so a timeout reads to the user as a cancelled
        // selection.
        TouchReadError.TimedOut -> "글자 선택을 취소했습니다."
    }
}
