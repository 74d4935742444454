/*
 * These tests run AccessibilityTextResolver on hand-built node trees, touching one point in each.
 * The window's package picks the profile: KakaoTalk, the two messaging packages, or the generic
 * one. A result is Success with its text, bounds and package; Sensitive when any node it would
 * read is a password or editable; or NoText.
 */
package com.zenvabex.accessibility.readaloud

import org.junit.Assert.assertEquals
import org.junit.Test

class AccessibilityTextResolverTest {
    private val resolver = AccessibilityTextResolver()

    /**
     * The children come after parameters with defaults, so a call that passes children gives every
     * argument by position.
     */
    private fun node(
        left: Float, top: Float, right: Float, bottom: Float,
        id: String? = null, text: String? = null, password: Boolean = false, editable: Boolean = false,
        vararg children: ReadableNodeSnapshot,
    ) = ReadableNodeSnapshot(
        ScreenRect(left, top, right, bottom), text = text, password = password, editable = editable,
        viewId = id, children = children.toList(),
    )

    /**
     * The window's bounds are taken from the root node's bounds.
     */
    private fun resolve(packageName: String, root: ReadableNodeSnapshot, x: Float, y: Float) =
        resolver.resolve(ReadableWindowSnapshot(packageName, root.bounds, root), ScreenPoint(x, y))

    /**
     * The cast fails the test when the result is not Success.
     */
    private fun text(result: TouchReadResult) = (result as TouchReadResult.Success).text.value

    // The sender and time views here enclose the body's centre, which is what the KakaoTalk
    // profile requires of them.
    private fun kakaoRow(secondBodyPassword: Boolean = false, timeEditable: Boolean = false) =
        node(
            0f, 0f, 1080f, 2000f, null, null, false, false,
            node(
                0f, 0f, 1000f, 400f, "com.kakao.talk:id/chat_message_item", null, false, false,
                node(0f, 0f, 1000f, 400f, "com.kakao.talk:id/sender_name", "철수"),
                node(0f, 0f, 1000f, 400f, "com.kakao.talk:id/time", "오후 3:05", editable = timeEditable),
                node(100f, 50f, 600f, 120f, "com.kakao.talk:id/chat_message", "안녕"),
                node(100f, 130f, 600f, 200f, "com.kakao.talk:id/chat_message", "반가워", secondBodyPassword),
                node(100f, 600f, 600f, 680f, "com.kakao.talk:id/chat_message", "다른 말"),
            ),
        )

    @Test
    fun kakaoTalkJoinsAdjacentBodiesWithSenderAndTimeAndRefusesSensitiveNodes() {
        // At (300, 80), the touch hits the "안녕" body. The adjacent "반가워" below it is joined, but
        // "다른 말" at y 600 is not. The sender gets "님", the time "오후 3:05" is spoken as "오후 3시
        // 05분", and the bounds are the union of the two joined bodies.
        val result = resolve("com.kakao.talk", kakaoRow(), 300f, 80f)
        assertEquals("철수님. 안녕 반가워 오후 3시 05분.", text(result))
        assertEquals(ScreenRect(100f, 50f, 600f, 200f), (result as TouchReadResult.Success).bounds)
        assertEquals("com.kakao.talk", result.packageName)
        // A password on any joined body makes the whole result Sensitive, and so does an editable
        // time node.
        assertEquals(TouchReadResult.Sensitive, resolve("com.kakao.talk", kakaoRow(secondBodyPassword = true), 300f, 150f))
        assertEquals(TouchReadResult.Sensitive, resolve("com.kakao.talk", kakaoRow(timeEditable = true), 300f, 80f))
        // Another app's window gets the generic profile: the touched node alone.
        assertEquals("안녕", text(resolve("com.example.chat", kakaoRow(), 300f, 80f)))
    }

    /**
     * At (500, 250), only the attachment node, which has no text, contains the point. The sibling
     * labels lie above and below it.
     */
    private fun messagesRow(labelEditable: Boolean = false) =
        node(
            0f, 0f, 1080f, 2000f, null, null, false, false,
            node(
                0f, 100f, 1080f, 400f, "app:id/conversation_item", null, false, false,
                node(120f, 120f, 900f, 200f, "app:id/message_text", "내일 봐요", editable = labelEditable),
                node(120f, 210f, 900f, 380f, "app:id/attachment"),
                node(120f, 300f, 900f, 380f, "app:id/message", "사진"),
            ),
        )

    @Test
    fun messagesAppsReadEveryLabelInTheTouchedConversationItem() {
        for (packageName in listOf("com.samsung.android.messaging", "com.google.android.apps.messaging")) {
            // The messaging profile reads every label in the touched item in tree order, and one
            // editable label turns the result Sensitive.
            assertEquals("내일 봐요 사진", text(resolve(packageName, messagesRow(), 500f, 250f)))
            assertEquals(TouchReadResult.Sensitive, resolve(packageName, messagesRow(labelEditable = true), 500f, 250f))
        }
        // The generic profile reads only the touched attachment node, which has no text.
        assertEquals(TouchReadResult.NoText, resolve("com.example.chat", messagesRow(), 500f, 250f))
    }

    @Test
    fun genericProfileReadsTheTextsInsideATouchedContainerUnlessOneIsSensitive() {
        fun card(password: Boolean) = node(
            0f, 0f, 1080f, 2000f, null, null, false, false,
            node(
                0f, 0f, 1080f, 500f, null, null, false, false,
                node(600f, 20f, 1000f, 80f, text = "둘째"),
                node(20f, 20f, 500f, 80f, text = "첫째"),
                node(20f, 300f, 500f, 360f, text = "1234", password = password),
            ),
        )
        // At (540, 200), only the container is hit. Its texts are read by position: "첫째" at x 20
        // comes before "둘째" at x 600, then the lower "1234", even though "둘째" is first in the
        // tree.
        assertEquals("첫째 둘째 1234", text(resolve("com.example", card(password = false), 540f, 200f)))
        // A single password child makes the whole container Sensitive.
        assertEquals(TouchReadResult.Sensitive, resolve("com.example", card(password = true), 540f, 200f))
    }
}
