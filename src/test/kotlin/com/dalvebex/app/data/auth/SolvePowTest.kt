/*
 * The proof of work that registration sends: the counter found must give the digest the leading
 * zero bits the server asks for, and no difficulty means no work.
 */
package com.dalvebex.app.data.auth

import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SolvePowTest {
    private fun zeroBits(text: String): Int {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        val bits = digest.joinToString("") { (it.toInt() and 0xFF).toString(2).padStart(8, '0') }
        return bits.indexOf('1').let { if (it < 0) bits.length else it }
    }

    @Test
    fun findsTheFirstCounterWithEnoughLeadingZeroBits() = runBlocking {
        val counter = solvePow(12, "n0nce")!!.toLong()
        assertTrue(zeroBits("n0nce:$counter") >= 12)
        assertTrue((0 until counter).all { zeroBits("n0nce:$it") < 12 })
    }

    @Test
    fun noDifficultyAnswersZero() = runBlocking {
        assertEquals("0", solvePow(0, "n0nce"))
        assertEquals("0", solvePow(-3, "n0nce"))
    }
}
