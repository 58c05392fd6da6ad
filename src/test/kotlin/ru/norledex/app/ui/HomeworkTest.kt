/*
 * Covers homework photos through MainActivity and HomeworkImageProcessor. A child adds one page
 * from the gallery and one from the camera and sends them with a comment. A wide photo is scaled
 * down while SDK_INT is forced below 28. A parent opens a submitted work whose check failed and
 * enters the teacher's decision by hand. Activity results are answered through Robolectric
 * shadows, and NATIVE graphics mode gives the bitmaps real encoding and decoding.
 */
package ru.norledex.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.util.ReflectionHelpers
import ru.norledex.app.data.HomeworkImageProcessor
import ru.norledex.app.TestServer

/** J11 through MainActivity: the child sends a work of two photos, the parent opens it and enters the teacher's decision. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2400dp")
class HomeworkTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These delegate to the shared helpers, which idle the main looper while they wait.
     */
    private fun see(text: String) = rule.see(text)
    private fun click(text: String) = rule.click(text)

    /**
     * Builds a 60 by 40 bitmap filled with -1, which as an ARGB int is opaque white, and
     * compresses it at quality 90 in the given format.
     */
    private fun image(format: Bitmap.CompressFormat) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }.compress(format, 90, it)
    }.toByteArray()

    @Test
    fun childSendsPhotosFromGalleryAndCamera() {
        // The parent repository is kept so the test can read the sent work from the server at the
        // end.
        val (parent, _, _) = runBlocking { TestServer.family(childDevice = null) }
        TestServer.launch().use { scenario ->
            see("Обзор")
            // Navigates straight to the homework screen through the view model.
            scenario.onActivity { ViewModelProvider(it)[MashaViewModel::class.java].navigate(AppScreen.Homework) }
            see("Новая работа"); click("Галерея")
            scenario.onActivity { activity ->
                val picked = File(activity.cacheDir, "gallery.jpg").apply { writeBytes(image(Bitmap.CompressFormat.JPEG)) }
                // The gallery launch is the next activity started for a result, and receiveResult
                // answers it with RESULT_OK and the file's Uri as data.
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            see("Страница 1"); click("Камера")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                // The camera request carries its target Uri in the "output" extra. The photo is
                // written to cacheDir/homework under that Uri's last path segment before the
                // result is sent.
                val output = IntentCompat.getParcelableExtra(request.intent, "output", Uri::class.java)!!
                File(activity.cacheDir, "homework/${output.lastPathSegment}").writeBytes(image(Bitmap.CompressFormat.JPEG))
                // Data is null here, so the page has to come from the file written above.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            }
            // Two pages are added out of a limit of 10.
            see("Добавлено страниц: 2 из 10")
            rule.onNodeWithText("Комментарий").performTextInput("Упражнение 5")
            click("Отправить")
            // After sending, the draft is back to 0 pages and the sent work lists 2.
            see("Добавлено страниц: 0 из 10"); see("📤 Отправлена • страниц: 2")
        }
        val sent = runBlocking { parent.homework() }.single()
        // Only a comment was typed, so the subject comes from the app.
        assertEquals("Математика" to "Упражнение 5", sent.subject to sent.childComment)
    }

    @Test
    fun photoBelowApi28IsScaledTo1800() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // At 3700 pixels wide, the photo is wider than the 1800 it should be scaled to.
        val photo = File(context.cacheDir, "wide.jpg").apply {
            writeBytes(ByteArrayOutputStream().also { Bitmap.createBitmap(3700, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        }
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to O_MR1 (27), so prepare runs as below API 28; finally restores the
        // real value even if prepare throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        val bytes = try { HomeworkImageProcessor.prepare(context, Uri.fromFile(photo)) } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Only the width is checked: 3700 must come out as 1800.
        assertEquals(1800, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test
    fun parentOpensWorkAndEntersTeacherDecision() {
        val id = runBlocking {
            val (_, child, _) = TestServer.family(parentDevice = null, childDevice = "kid")
            // A PNG page is no JPEG photo: the stand-in's check fails and leaves it to the parent.
            child.createHomework("Математика", "Стр. 12").id.also { child.uploadHomeworkPage(it, 0, image(Bitmap.CompressFormat.PNG)); child.submitHomework(it) }
        }
        // Launching with "homework:$id" opens that work directly.
        TestServer.launch("homework:$id").use {
            see("📄 Математика")
            // Waits for the page image, described "Страница 1", idling the main looper between
            // checks.
            rule.waitUntil(10_000) { shadowMainLooper().idle(); rule.onAllNodes(hasContentDescription("Страница 1")).fetchSemanticsNodes().isNotEmpty() }
            see("Не удалось завершить проверку"); click("Внести решение учителя вручную")
            click("Есть ошибки")
            rule.onNodeWithText("Ошибки").performTextInput("Пример 3")
            click("Сохранить решение")
            // "Без оценки" shows because no grade was entered.
            see("Проверка сохранена"); see("Есть ошибки • Без оценки"); see("Ошибки: Пример 3"); see("✅ Проверена • страниц: 1")
            // The profile shows one notification, and Прочитано must clear it.
            click("Профиль"); see("🔔 1"); click("Прочитано")
            rule.waitUntil(10_000) { shadowMainLooper().idle(); rule.onAllNodes(hasText("🔔 1")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
