/*
 * Process-wide store of the login session. Sessions are keyed by organization id in insertion
 * order, and current points to the one last passed to addOrganization. setUsers, setPatients and
 * updateEncounters fill a session, creating it if needed, without making it current. The context
 * getters build new context objects on each call; find rebuilds a context of a given type from
 * stored ids. The state is guarded by the instance's lock, while getUserContext, getPatientContext
 * and getBedsideContext read none of it.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The session's organizations, their logged-in users, the patients each user can open and those
 * patients' visits, from which the contexts that the features work in are made. Login fills it;
 * logout clears it.
 */
public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();

    /**
     * Keyed by OrganizationContext.id of the organization, in the order organizations were first
     * seen.
     */
    private final Map<String, OrganizationSession> sessions = new LinkedHashMap<>();
    /**
     * Set only by addOrganization and cleared by clear; a session created by another setter
     * doesn't become current.
     */
    private OrganizationSession current;

    /**
     * One organization of the session with its users.
     */
    public static class OrganizationSession {
        private final IPEOrganization organization;
        private final List<IPEUser> users = new ArrayList<>();
        /**
         * Patients are keyed by user id; encounters are keyed by "userId/patientId", the same key
         * find builds.
         */
        private final Map<String, List<IPEPatient>> patients = new HashMap<>();
        private final Map<String, List<IPEEncounter>> encounters = new HashMap<>();

        OrganizationSession(IPEOrganization organization) {
            this.organization = organization;
        }

        public IPEOrganization getOrganization() {
            return organization;
        }

        public List<IPEUser> getUsers() {
            // Returns the live list, so changes made through it change the session.
            return users;
        }
    }

    public static ContextProvider getInstance() {
        return instance;
    }

    /**
     * The theme of the organization of the session, or null before login.
     */
    public static IPETheme getCurrentTheme() {
        OrganizationSession session = instance.getSession();
        return session == null ? null : session.getOrganization().getTheme();
    }

    /**
     * Adds the organization, or finds it again, and makes it the session's current one.
     */
    public synchronized void addOrganization(IPEOrganization organization) {
        // An organization seen before keeps its existing session, with its users and patients.
        current = session(organization);
    }

    public synchronized void setUsers(IPEOrganization organization, List<? extends IPEUser> users) {
        OrganizationSession session = session(organization);
        // Replaces the whole user list rather than merging into it.
        session.users.clear();
        session.users.addAll(users);
    }

    public synchronized void setPatients(IPEOrganization organization, IPEUser user, List<? extends IPEPatient> patients) {
        // The list is copied, so later changes to the caller's list aren't seen here; a second
        // call for the same user replaces the first.
        session(organization).patients.put(OrganizationContext.id(user), new ArrayList<>(patients));
    }

    public synchronized void updateEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient, List<? extends IPEEncounter> encounters) {
        // For user id "u1" and patient id "p7" the key is "u1/p7".
        session(organization).encounters.put(OrganizationContext.id(user) + "/" + OrganizationContext.id(patient), new ArrayList<>(encounters));
    }

    synchronized List<IPEPatient> getPatients(IPEOrganization organization, IPEUser user) {
        OrganizationSession session = sessions.get(OrganizationContext.id(organization));
        List<IPEPatient> patients = session == null ? null : session.patients.get(OrganizationContext.id(user));
        // Always returns a new list, which is empty when the organization or user is unknown, so
        // callers may change it.
        return patients == null ? new ArrayList<>() : new ArrayList<>(patients);
    }

    /**
     * The organization that the session is at, with its users; null before login.
     */
    public synchronized OrganizationSession getSession() {
        return current;
    }

    public synchronized OrganizationContext getOrganizationContext() {
        return current == null ? null : new OrganizationContext(current.organization);
    }

    /**
     * The current organization's color, or 0 before login.
     */
    public int getBrandedColor(Context context, IPETheme.BrandedColor color) {
        IPETheme theme = getCurrentTheme();
        // A color int of 0 is fully transparent.
        return theme == null ? 0 : theme.getBrandedColor(context, color);
    }

    public UserContext getUserContext(IPEOrganization organization, IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }
        return new UserContext(organization, user);
    }

    /**
     * @param patient the record in view; null for the user's own record
     */
    public PatientContext getPatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        if (organization == null || user == null) {
            return null;
        }
        // A null patient means the user's own record, taken from user.getPatient().
        return new PatientContext(organization, user, patient == null ? user.getPatient() : patient);
    }

    public BedsideContext getBedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        if (organization == null || user == null) {
            return null;
        }
        // Patient and encounter are passed through even when null.
        return new BedsideContext(organization, user, patient, encounter);
    }

    /**
     * Ends the session: every organization, user and patient is forgotten.
     */
    public synchronized void clear() {
        sessions.clear();
        current = null;
    }

    /**
     * Returns null only for an unknown organization id; a user, patient or encounter that isn't
     * found becomes a null field of the context. The loops don't stop at a match, so the last
     * matching entry wins. A type other than the five checked gets a plain OrganizationContext,
     * which type.cast rejects with ClassCastException unless the type is OrganizationContext
     * itself.
     */
    synchronized <T extends OrganizationContext> T find(Class<T> type, String orgId, String userId, String patientId, String encounterId) {
        OrganizationSession session = sessions.get(orgId);
        if (session == null) {
            return null;
        }
        IPEUser user = null;
        for (IPEUser u : session.users) {
            if (u.getIdentifier() != null && u.getIdentifier().equals(userId)) {
                user = u;
            }
        }
        IPEPatient patient = null;
        for (IPEPatient p : getPatients(session.organization, user)) {
            if (p.getIdentifier() != null && p.getIdentifier().equals(patientId)) {
                patient = p;
            }
        }
        IPEEncounter encounter = null;
        // The key is built from the ids passed in, so it hits only when they equal what
        // OrganizationContext.id gave when updateEncounters stored the list.
        List<IPEEncounter> encounters = session.encounters.get(userId + "/" + patientId);
        if (encounters != null) {
            for (IPEEncounter e : encounters) {
                if (e.getIdentifier() != null && e.getIdentifier().equals(encounterId)) {
                    encounter = e;
                }
            }
        }
        OrganizationContext context;
        // Classes are compared exactly, so a subclass is not taken for its parent type.
        if (type == BedsideContext.class) {
            context = new BedsideContext(session.organization, user, patient, encounter);
        } else if (type == EncounterContext.class) {
            context = new EncounterContext(session.organization, user, patient, encounter);
        } else if (type == PatientContext.class) {
            context = new PatientContext(session.organization, user, patient);
        } else if (type == UserContext.class) {
            context = new UserContext(session.organization, user);
        } else {
            context = new OrganizationContext(session.organization);
        }
        return type.cast(context);
    }

    /**
     * Finds or creates the session for an organization; it is called only from synchronized
     * methods, which keeps the map access under the lock.
     */
    private OrganizationSession session(IPEOrganization organization) {
        String id = OrganizationContext.id(organization);
        OrganizationSession session = sessions.get(id);
        if (session == null) {
            session = new OrganizationSession(organization);
            sessions.put(id, session);
        }
        return session;
    }
}
