package com.brivitra.patientengagement.core.session;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user at an organization.
 */
public class UserContext extends OrganizationContext {
    private final IPEUser user;

    public UserContext(IPEOrganization organization, IPEUser user) {
        super(organization);
        this.user = user;
    }

    public IPEUser getUser() {
        return user;
    }

    /**
     * The people whose records the user can open: the patients of the session, or the user alone
     * when there are none.
     */
    public List<IPEPerson> getPersons() {
        // Copies the provider's patients into a new list, so adding the user below leaves the
        // provider's list untouched.
        List<IPEPerson> persons = new ArrayList<>(ContextProvider.getInstance().getPatients(getOrganization(), user));
        // With no patients and no user, the list comes back empty.
        if (persons.isEmpty() && user != null) {
            persons.add(user);
        }
        return persons;
    }

    /**
     * Adds the user's identifier to equality and the parcel.
     */
    @Override
    String userId() {
        return id(user);
    }

    public static final Creator<UserContext> CREATOR = creator(UserContext.class);
}
