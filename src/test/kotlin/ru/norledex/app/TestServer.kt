package ru.norledex.app

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import ru.norledex.app.data.ApiClient
import ru.norledex.app.data.Invitation
import ru.norledex.app.data.MashaRepository
import ru.norledex.app.data.OfflineStore
import ru.norledex.app.data.SessionStore
import ru.norledex.app.data.User
import stubserver.StubServer

/**
 * The stand-in server (stubs/stubserver) started once in-process on 127.0.0.1, with the app pointed at it, and
 * sign-in helpers that go through the app's own MashaRepository, ApiClient and SessionStore.
 */
object TestServer {
    val server: StubServer by lazy {
        StubServer().start(0).also { System.setProperty("ru.norledex.app.api_base_url", it.baseUrl) }
    }
    private val emails = AtomicInteger()

    /**
     * Starts the server (once) and points the app at it; call before the app or a repository is used. Each Robolectric
     * sandbox has a server of its own, so the address is set again for this one.
     */
    fun start(): StubServer = server.also { System.setProperty("ru.norledex.app.api_base_url", it.baseUrl) }

    fun newEmail(): String = "parent${emails.incrementAndGet()}@example.ru"

    /** The e-mail code the server "sent" to this address, for typing it in. */
    fun code(email: String): String = requireNotNull(server.lastCode(email)) { "no code sent to $email" }

    /**
     * A repository over the app's own client. With device == null it uses the app's session store (the one
     * MainActivity reads); another name gives a second device with a session store of its own.
     */
    fun repository(device: String? = null, offlineStore: OfflineStore? = null, context: Context = ApplicationProvider.getApplicationContext()): MashaRepository {
        start()
        val storeContext = if (device == null) context else object : ContextWrapper(context) {
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences = super.getSharedPreferences("$device-$name", mode)
        }
        return MashaRepository(ApiClient(SessionStore(storeContext)), offlineStore)
    }

    /** Signs a new parent in by e-mail code (the first verify with a name creates the account). */
    suspend fun signInParent(repository: MashaRepository, email: String = newEmail(), name: String = "Мама"): User {
        repository.requestEmailLoginCode(email)
        return repository.verifyEmailLoginCode(email, code(email), name)
    }

    /** Adds a child to the signed-in parent; the invitation holds the child and its 6-digit code. */
    suspend fun addChild(parent: MashaRepository, name: String = "Маша"): Invitation = parent.createChild(name)

    /** Connects the repository's device to the child of the invitation code; returns the child user. */
    suspend fun connectChild(child: MashaRepository, code: String, deviceName: String = "Телефон ребёнка"): User =
        child.connectChild(code, deviceName, "%064x".format(code.toLong()))

    /** Launches MainActivity (with openScreen as its OPEN_SCREEN extra) on the session stored so far. */
    fun launch(openScreen: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(intent(openScreen))

    /**
     * The intent that starts MainActivity with openScreen. The view-model factory and FileProvider keep the first
     * test's Application and cache folder in statics; they are dropped first, so MashaViewModel reads this test's
     * session store and shared files lie in this test's cache.
     */
    fun intent(openScreen: String? = null): Intent {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val context = ApplicationProvider.getApplicationContext<Context>()
        return Intent(context, MainActivity::class.java).putExtra(MainActivity.OPEN_SCREEN, openScreen)
    }

    /** Runs block with the app pointed at a closed port, as if the server were unreachable. */
    inline fun <T> offline(block: () -> T): T {
        System.setProperty("ru.norledex.app.api_base_url", "http://127.0.0.1:1")
        try {
            return block()
        } finally {
            System.setProperty("ru.norledex.app.api_base_url", server.baseUrl)
        }
    }

    /** The answer to a server task's question ("7 + 5 = ?"), for typing it in. */
    fun answerOf(question: String): Int {
        val (a, sign, b) = question.removeSuffix(" = ?").split(' ')
        return when (sign) { "+" -> a.toInt() + b.toInt(); "−" -> a.toInt() - b.toInt(); "×" -> a.toInt() * b.toInt(); else -> a.toInt() / b.toInt() }
    }

    /**
     * A parent (on device "parent" unless parentDevice is null) with a child connected on another device (the
     * app's own store unless childDevice is given). Returns parent repository, child repository and child id.
     */
    suspend fun family(
        parentDevice: String? = "parent",
        childDevice: String? = null,
        childOffline: OfflineStore? = null,
    ): Triple<MashaRepository, MashaRepository, Int> {
        val parent = repository(parentDevice)
        signInParent(parent)
        val invitation = addChild(parent)
        val child = repository(childDevice, childOffline)
        connectChild(child, invitation.code)
        return Triple(parent, child, invitation.childId)
    }
}
