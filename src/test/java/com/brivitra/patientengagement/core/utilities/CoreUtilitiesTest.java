/*
 * Checks static helpers under Robolectric. It covers DateUtil parsing, StringUtils splitting and
 * blank checks, WebUtil host and query handling, and which typed characters
 * CharacterSetInputFilter drops.
 */
package com.brivitra.patientengagement.core.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilitiesTest {

    @Test
    public void serverDatesAreReadWithAndWithoutAZone() {
        // 10:15 with a Z and 12:15 at +02:00 are the same instant, so both parses must give equal
        // Dates.
        Date utc = DateUtil.parseDateTime("2021-03-04T10:15:00Z");
        Date offset = DateUtil.parseDateTime("2021-03-04T12:15:00+02:00");
        assertEquals(utc, offset);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(utc);
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        // parseDate keeps only the day in the default time zone: 23:59 still gives day 4, with
        // hour 0.
        Calendar local = Calendar.getInstance();
        local.setTime(DateUtil.parseDate("2021-03-04T23:59:00"));
        assertEquals(4, local.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, local.get(Calendar.HOUR_OF_DAY));
        assertEquals(DateUtil.parseDate("2021-03-04"), DateUtil.parseIsoDate("2021-03-04"));
        // An unknown layout and an impossible day both give null instead of throwing. The
        // impossible day, day 30 of February, is refused rather than rolled forward into March.
        assertNull(DateUtil.parseDate("04/03/2021"));
        assertNull(DateUtil.parseDateTime("2021-02-30T10:00:00"));
    }

    @Test
    public void splitLeavesOutEmptyParts() {
        // Leading, doubled and trailing separators leave empty pieces, which are dropped, so the
        // input yields just a and b. A null input gives an empty list.
        assertEquals(Arrays.asList("a", "b"), StringUtils.split("^a^^b^", '^'));
        assertEquals(Collections.emptyList(), StringUtils.split(null, '^'));
        // Accepts any CharSequence; a span builder holding a space and a tab counts as blank.
        assertTrue(StringUtils.isNullOrWhiteSpace(new SpannableStringBuilder(" \t")));
    }

    @Test
    public void onlyHostsOutsideTheAllowedOnesAreExternal() {
        // A subdomain of an allowed host is internal. A host that merely ends in the same letters
        // is external, so matching is on domain boundaries. A relative path has no host and is
        // internal even with no allowed hosts.
        assertFalse(WebUtil.isExternalUrl("https://portal.example.org/x", Collections.singletonList("example.org")));
        assertTrue(WebUtil.isExternalUrl("https://badexample.org/x", Collections.singletonList("example.org")));
        assertFalse(WebUtil.isExternalUrl("/relative/page", Collections.emptyList()));
        // The new parameter goes after the existing query and before the fragment, and its space
        // is encoded as %20.
        assertEquals("http://h/p?a=1&b=x%20y#f", WebUtil.addQueryParamToUrl("http://h/p?a=1#f", "b", "x y", true));
    }

    @Test
    public void emojiAreDroppedFromTypedText() {
        // Following the InputFilter contract, a returned text replaces what was typed, while null
        // keeps the typed text unchanged.
        CharacterSetInputFilter filter = new CharacterSetInputFilter(null);
        assertEquals("ok ", filter.filter("ok \uD83D\uDE00", 0, 4, new SpannableStringBuilder(), 0, 0).toString());
        assertNull(filter.filter("plain", 0, 5, new SpannableStringBuilder(), 0, 0));
    }
}
