/*
 * Calls RentalApi directly against the server from startServer. It registers accounts and signs in
 * with them, and checks that a refused request reaches the test as an AssertionError carrying the
 * server's message.
 */
package com.allatix.rentforroms

import app.model.LoginResponse
import app.network.RentalApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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

    @Test
    fun registeredUserSignsInWithThatPassword() {
        // nanoTime keeps each run's email unused, because a repeated email is refused.
        val email = "api${System.nanoTime()}@rentals.vn"
        call<LoginResponse> { api.register(email, "matkhau1", "matkhau1", "Nguyen Van An", "0901234567", it) }
        val signedIn = call<LoginResponse> { api.signIn(email, "matkhau1", it) }
        assertEquals(email, signedIn.user?.email)
        assertEquals("0901234567", signedIn.user?.phone)
        // A name of one word is kept whole.
        assertEquals("An", call<LoginResponse> { api.register("1$email", "matkhau1", "matkhau1", "An", "0901234568", it) }.user?.name)
    }

    @Test
    fun refusalsComeBackAsTheServersMessage() {
        val email = "dup${System.nanoTime()}@rentals.vn"
        call<LoginResponse> { api.register(email, "matkhau1", "matkhau1", "Tran Binh", "0907654321", it) }
        // The same email registered again must be refused even though the other fields differ.
        val taken = assertThrows(AssertionError::class.java) {
            call<LoginResponse> { api.register(email, "khac123", "khac123", "Le Chi", "0900000000", it) }
        }
        val wrongPassword = assertThrows(AssertionError::class.java) { call<LoginResponse> { api.signIn(email, "sai-mat-khau", it) } }
        // No token is saved through AppPreferences in this class, so the profile request is made
        // without a sign-in.
        val noToken = assertThrows(AssertionError::class.java) { call<LoginResponse> { api.getProfile(it) } }
        // Three refusals, each with its own message
        assertEquals(3, listOf(taken, wrongPassword, noToken).map { it.message }.toSet().size)
    }
}
