/*
 * Checks Tools' cipher and the country field's code lookup. The cipher must round-trip non-ASCII
 * and empty text, give different output each time, and return null for null or undecodable input.
 * The country field must map a typed name to its code ignoring case and surrounding spaces, and
 * give an empty string for a partial or empty name.
 */
package com.edu.emgs.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tools' cipher and the country field's code lookup. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void cipherRoundTripsWithAFreshIvEachTime_nullAndForeignTextGiveNull() {
        String plain = "Ali Bin Abu, Åland 日本";
        String once = Tools.encrypt(plain);
        String twice = Tools.encrypt(plain);
        // Equal plaintexts give different ciphertexts, so stored values can only be compared after
        // decrypt, never as ciphertext.
        assertNotEquals(once, twice);
        assertEquals(plain, Tools.decrypt(once));
        assertEquals(plain, Tools.decrypt(twice));
        assertEquals("", Tools.decrypt(Tools.encrypt("")));

        assertNull(Tools.encrypt(null));
        assertNull(Tools.decrypt(null));
        // Text that is not cipher output decrypts to null rather than throwing.
        assertNull(Tools.decrypt("P1234567"));
    }

    @Test
    public void countryCodeOfTheTypedNameInAnyCase_noneGivesEmpty() {
        CountryAutoCompleteTextView field = new CountryAutoCompleteTextView(RuntimeEnvironment.getApplication());
        field.setText("Malaysia");
        assertEquals("MY", field.getCountryCodeOfSelected());
        // Surrounding spaces and case are ignored, including for the non-ASCII Å.
        field.setText(" åLAND islands ");
        assertEquals("AX", field.getCountryCodeOfSelected());
        field.setText("Malay");
        assertEquals("", field.getCountryCodeOfSelected());
        field.setText("");
        assertEquals("", field.getCountryCodeOfSelected());
    }
}
