package com.allatix.rentforroms

import app.model.LoginResponse
import app.network.RentalApi
import c.c.a.nav.ResultCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Requests made through RentalApi are answered from the stand-in server's state. */
@RunWith(RobolectricTestRunner::class)
class RentalApiTest {
    private lateinit var api: RentalApi

    @Before
    fun setUp() {
        startServer()
        api = RentalApi().init(RuntimeEnvironment.getApplication())
    }

    /** Runs one call and returns the user it answers with, or the refusal's message. */
    private fun call(request: (ResultCallback<LoginResponse>) -> Unit): Any {
        var answer: Any? = null
        request(object : ResultCallback<LoginResponse> {
            override fun onError(message: String) { answer = message }
            override fun onSuccess(result: LoginResponse) { answer = result }
        })
        waitUntil { answer != null }
        return answer!!
    }

    @Test
    fun registeredUserSignsInWithThatPassword() {
        val email = "api${System.nanoTime()}@rentals.vn"
        call { api.register(email, "matkhau1", "matkhau1", "Nguyen Van An", "0901234567", it) }
        val signedIn = call { api.signIn(email, "matkhau1", it) } as LoginResponse
        assertEquals(email, signedIn.user?.email)
        assertEquals("0901234567", signedIn.user?.phone)
    }

    @Test
    fun refusalsComeBackAsTheServersMessage() {
        val email = "dup${System.nanoTime()}@rentals.vn"
        call { api.register(email, "matkhau1", "matkhau1", "Tran Binh", "0907654321", it) }
        val taken = call { api.register(email, "khac123", "khac123", "Le Chi", "0900000000", it) }
        val wrongPassword = call { api.signIn(email, "sai-mat-khau", it) }
        val noToken = call { api.getProfile(it) }
        listOf(taken, wrongPassword, noToken).forEach { assert(it is String && it.isNotEmpty()) { "refused: $it" } }
    }
}
