/*
 * Exercises the ContextProvider singleton. Organizations, users and patients are registered in
 * that order. Contexts are then fetched per organization, user and patient, and written to and
 * read back from a Parcel. The tests expect a parcelled context to read back as the very objects
 * the provider holds. After clear, an earlier context reads back as null. The shared singleton is
 * cleared after every test.
 */
package com.brivitra.patientengagement.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContextProviderTest {
    private final ContextProvider provider = ContextProvider.getInstance();

    /**
     * The proxy answers its id for getIdentifier and toString, and the id's hash for hashCode.
     * Equality is by identity, and every other method gives null. Two fakes with the same id are
     * therefore unequal.
     */
    static <T> T fake(Class<T> type, String id) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getIdentifier": return id;
                case "toString": return id;
                case "hashCode": return id.hashCode();
                case "equals": return p == a[0];
                default: return null;
            }
        }));
    }

    @After
    public void logout() {
        // getInstance returns one shared provider, so without this, registrations from one test
        // would remain in the next.
        provider.clear();
    }

    @Test
    public void switchingPatientGivesAnotherContextThatSurvivesAParcel() {
        IPEOrganization org = fake(IPEOrganization.class, "org");
        IPEUser user = fake(IPEUser.class, "user");
        IPEPatient self = fake(IPEPatient.class, "p0");
        IPEPatient child = fake(IPEPatient.class, "p1");
        // Registration order matters to the test: users are set under a known organization, and
        // patients under a known organization and user.
        provider.addOrganization(org);
        provider.setUsers(org, Collections.singletonList(user));
        provider.setPatients(org, user, Arrays.asList(self, child));

        PatientContext first = provider.getPatientContext(org, user, self);
        PatientContext second = provider.getPatientContext(org, user, child);
        // Each patient gets its own context, while asking again for the same patient gives an
        // equal one.
        assertNotEquals(first, second);
        assertEquals(second, provider.getPatientContext(org, user, child));
        assertEquals(Arrays.asList(self, child), provider.getUserContext(org, user).getPersons());

        Parcel parcel = Parcel.obtain();
        second.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end, so it is rewound to zero before reading.
        parcel.setDataPosition(0);
        PatientContext read = PatientContext.CREATOR.createFromParcel(parcel);
        // assertSame checks that reading resolves the patient and user held by the provider rather
        // than building new objects.
        assertSame(child, read.getPatient());
        assertSame(user, read.getUser());
        assertSame(user, provider.getSession().getUsers().get(0));
    }

    @Test
    public void logoutForgetsTheSession() {
        IPEOrganization org = fake(IPEOrganization.class, "org");
        IPEUser user = fake(IPEUser.class, "user");
        provider.addOrganization(org);
        provider.setUsers(org, Collections.singletonList(user));
        UserContext context = provider.getUserContext(org, user);
        provider.clear();

        // clear is expected to drop the session, the organization context and the current theme
        // together.
        assertNull(provider.getSession());
        assertNull(provider.getOrganizationContext());
        assertNull(ContextProvider.getCurrentTheme());
        Parcel parcel = Parcel.obtain();
        context.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // After clear there is nothing left to resolve, so a context parcelled from the old
        // session reads back as null.
        assertNull(UserContext.CREATOR.createFromParcel(parcel));
    }
}
