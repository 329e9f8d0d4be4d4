/*
 * Checks four small support types in isolation: DefaultValue parsing, printing and equality
 * through a mocked convertor, DerivedNames turning database identifiers into display names, the
 * mime type constants with their lookup and display-name tables, and DFUserLoginInfos filtering
 * login records. Each test builds its own inputs, so no state is shared between tests.
 */
package com.im.df.api.support;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import com.google.common.collect.Lists;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SupportValuesTest {

    @Test
    void e3_defaultValues() {
        DFDataConvertor toInt = mock(DFDataConvertor.class);
        // The answer casts the first argument to String and parses it, so any argument that is not
        // a single integer string makes the convertor throw.
        when(toInt.convert(any(), any())).thenAnswer(a -> Integer.valueOf((String) a.getArgument(0)));
        DefaultValue five = DefaultValue.parse("5", toInt);
        assertEquals(5, five.getConvertedValue());
        assertArrayEquals(new String[]{"5"}, five.getStringValues());
        assertEquals("5", five.toString());
        assertFalse(five.isNull());
        // A value built directly from the same text and converted value must equal the parsed one.
        assertEquals(DefaultValue.create("5", 5), five);
        // columns split at commas, "null" is a null column; a failed conversion keeps the columns
        DefaultValue cols = DefaultValue.parse("1,null", toInt);
        assertArrayEquals(new String[]{"1", null}, cols.getStringValues());
        assertNull(cols.getConvertedValue());
        // Printing rejoins the columns with commas and writes a null column back as "null".
        assertEquals("1,null", cols.toString());
        assertTrue(DefaultValue.parse("", toInt).isNull());
        assertTrue(DefaultValue.create(null).isNull());
        // createNull(2) gives a null value that still has two columns.
        DefaultValue twoNulls = DefaultValue.createNull(2);
        assertTrue(twoNulls.isNull());
        assertEquals(2, twoNulls.getStringValues().length);
        // Empty text given to createForString counts as one null column.
        assertEquals(DefaultValue.createNull(1), DefaultValue.createForString(""));
    }

    @Test
    void e8_derivedNames() {
        DerivedNames names = DerivedNames.getInstance(mock(DFSchema.class));
        // The double underscore yields no empty word: "ORDER__ITEMS" becomes "Order Items", with
        // each word capitalised.
        assertEquals("Order Items", names.createEntityName("ORDER__ITEMS"));
        // With no entity the leading "CD_" is dropped, while "ID" stays upper case.
        assertEquals("Mol Weight", names.createFieldName("CD_MOL_WEIGHT", null));
        DFEntity standard = mock(DFEntity.class);
        // For an entity without the special capability the prefix is kept, as the word "Cd".
        assertEquals("Cd Order ID", names.createFieldName("cd_order_id", standard));
        DFEntity jchem = mock(DFEntity.class);
        when(jchem.getCapabilities()).thenReturn(List.of(mock(JChemEntityCapability.class)));
        // An entity whose capabilities include the mocked capability drops the prefix again.
        assertEquals("Order ID", names.createFieldName("cd_order_id", jchem));
        // Camel case splits into words, but the first word keeps its lower-case start.
        assertEquals("my Field Name", names.createFieldName("myFieldName", standard));
        assertEquals("Order Item", names.createRelationshipName("FK_ORDER_ITEM"));
        // The upper-case "FK" prefix is removed even with no underscore after it; in lower case it
        // stays and prints as "FK".
        assertEquals("Order", names.createRelationshipName("FKORDER"));
        assertEquals("FK Order", names.createRelationshipName("fk_order"));
    }

    @Test
    void e9_mimeTypes() {
        assertSame(WellKnownMimeTypeXAttributes.IMAGE_PNG, WellKnownMimeTypeXAttributes.of("image/png"));
        // Lookup is case-sensitive: an unknown key falls back to APPLICATION_CUSTOM rather than
        // null.
        assertSame(WellKnownMimeTypeXAttributes.APPLICATION_CUSTOM, WellKnownMimeTypeXAttributes.of("IMAGE/PNG"));
        assertEquals(Set.of("jpg", "jpeg"), WellKnownMimeTypeXAttributes.IMAGE_JPEG.extensions());
        assertTrue(WellKnownMimeTypeXAttributes.IMAGE_JPEG.isImage());
        String png = WellKnownMimeTypeXAttributes.IMAGE_PNG.getDisplayName();
        assertEquals("image/png", WellKnownMimeTypeXAttributes.findKeyByDisplayName(png));
        assertEquals(png, WellKnownMimeTypeXAttributes.getDisplayName("image/png"));
        assertNull(WellKnownMimeTypeXAttributes.findKeyByDisplayName("nope"));
        // getDisplayNames is the shorter list: it holds the generic IMAGE entry but not the PNG
        // one, while getAllDisplayNames has one name per constant.
        List<String> shown = Arrays.asList(WellKnownMimeTypeXAttributes.getDisplayNames());
        assertTrue(shown.contains(WellKnownMimeTypeXAttributes.IMAGE.getDisplayName()));
        assertFalse(shown.contains(png));
        assertEquals(WellKnownMimeTypeXAttributes.values().length, WellKnownMimeTypeXAttributes.getAllDisplayNames().length);
    }

    @Test
    void e9_chartIsSxs() {
        assertEquals(Set.of("sxs"), WellKnownMimeTypeXAttributes.OPENOFFICE_CHART.extensions());
        // Here the display name ends with the extension in brackets.
        assertEquals("OpenOffice.org Chart (sxs)", WellKnownMimeTypeXAttributes.getDisplayName("application/vnd.sun.xml.chart"));
    }

    // Each include flag adds its group
    @Test
    void e10_logins() {
        DFUserLoginInfo me = new DFUserLoginInfo("me", new Date());
        DFUserLoginInfo on = new DFUserLoginInfo("on", new Date());
        // A null login date marks a user who is not logged in; the other two records count as
        // logged in.
        DFUserLoginInfo off = new DFUserLoginInfo("off", null);
        List<DFUserLoginInfo> all = List.of(me, on, off);
        // With both groups included, the record whose name equals the last argument is left out,
        // and getUsernames keeps the order of the records.
        assertEquals(List.of("on", "off"), Lists.newArrayList(DFUserLoginInfos.getUsernames(DFUserLoginInfos.filterLogins(all, true, true, "me"))));
        // A null name leaves no record out.
        assertEquals(List.of(me, on), DFUserLoginInfos.filterLogins(all, true, false, null));
        assertEquals(List.of(off), DFUserLoginInfos.filterLogins(all, false, true, "me"));
        assertEquals(List.of(), DFUserLoginInfos.filterLogins(all, false, false, null));
    }
}
