/*
 * Checks that SessionManager.looksLikeUnauthorized treats a 401 HTTP status, a 401 body code or an
 * unauthorized-sounding message as unauthorized, but not a 500 with a timeout message or a
 * host-resolution failure.
 */
package com.evvofen.lovekaifa.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionManagerTest {
    @Test
    fun unauthorizedIsTheStatusTheCodeOrTheWords() {
        assertTrue(SessionManager.looksLikeUnauthorized(401, null, null))
        assertTrue(SessionManager.looksLikeUnauthorized(code = 401))
        assertTrue(SessionManager.looksLikeUnauthorized(message = "登录已失效，请重新登录"))
        assertTrue(SessionManager.looksLikeUnauthorized(message = "Unauthorized"))
        assertFalse(SessionManager.looksLikeUnauthorized(500, 500, "timeout"))
        assertFalse(SessionManager.looksLikeUnauthorized(message = "Unable to resolve host"))
    }
}
