/*
 * Tests of J8, ApiClient: its blocking account calls against api.service.example (the stand-in
 * backend), made off the main thread as the app must, and the replies they map when the server
 * says no.
 */
package com.ixrivex.app.network

import com.ixrivex.app.Backend

import java.util.concurrent.FutureTask

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun registersLogsInAndResetsThePasswordWithMailedCodes() = offMain {
        val name = "api" + System.nanoTime()
        val email = "$name@mail.example"
        assertEquals(Pair(true, "验证码已发送"), ApiClient.sendCaptcha(email))
        val reg = ApiClient.register(name, "secret1", email, Backend.mailedCode(email))
        assertTrue(reg.message, reg.success)
        assertEquals(name, reg.username)
        assertEquals(email, reg.email)

        val login = ApiClient.login(email, "secret1")
        assertTrue(login.success)
        assertEquals(reg.userId, login.userId)
        assertEquals(name, login.nickname)

        assertTrue(ApiClient.forgotPassword(email).first)
        assertTrue(ApiClient.resetPassword(email, Backend.mailedCode(email), "secret2").first)
        assertFalse(ApiClient.login(name, "secret1").success)
        assertTrue(ApiClient.login(name, "secret2").success)
    }

    @Test
    fun mapsTheServersRefusals() = offMain {
        val name = "apino" + System.nanoTime()
        val email = "$name@mail.example"
        val wrongCode = ApiClient.register(name, "secret1", email, "000000")
        assertEquals(ApiClient.RegisterResponse(false, "邮箱验证码错误"), wrongCode)
        assertEquals(Pair(false, "该邮箱未注册"), ApiClient.forgotPassword(email))

        // without an email no code is needed, and the name is taken afterwards
        assertTrue(ApiClient.register(name, "secret1").success)
        assertEquals("用户名已存在", ApiClient.register(name, "secret1").message)
        assertEquals(ApiClient.LoginResponse(false, "账号或密码错误"), ApiClient.login(name, "secret2"))
    }

    /** Runs the blocking calls on a worker thread, as the app must, and rethrows what failed there. */
    private fun offMain(block: () -> Unit) {
        FutureTask { block() }.also { Thread(it).start() }.get()
    }
}
