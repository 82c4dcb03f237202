/*
 * Checks CardCodes.candidates, which turns raw reader input into the list of codes to look up, the
 * likeliest first.
 */
package info.belbero.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CardCodesTest {
    @Test
    fun readsTheCodeInEveryFormAReaderMayType() {
        // Input made only of spaces, dashes and colons yields no candidates.
        assertEquals(emptyList<String>(), CardCodes.candidates(" -: "))
        val decimal = CardCodes.candidates(" 0011223344 ")
        assertEquals(listOf("0011223344", "11223344"), decimal.take(2))
        // 11223344 decimal = AB4130 hex; sus bytes invertidos 0x3041AB00 = 809609984.
        assertTrue(decimal.containsAll(listOf("00AB4130", "809609984", "3041AB00")))
        val hex = CardCodes.candidates("3f2a 9c11")
        assertEquals("3F2A9C11", hex.first())
        assertTrue(hex.containsAll(listOf("1059757073", "119C2A3F", "0295447103")))
        // Letters outside hex give only the uppercased code with separators dropped.
        assertEquals(listOf("ABCXYZ"), CardCodes.candidates("abc-xyz"))
    }
}
