/*
 * Holds one person on a release: either a tester, marked by a non-null testerId, or an open
 * invitation, marked by only an invitationId. All fields are final except a selection flag, which
 * starts as true exactly when access is "enabled". The events and devices lists are copied into
 * unmodifiable lists. People sort by lowercased name, with named people before unnamed ones, and
 * ties are broken by lowercased email.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A tester or invited person of a release
 */
public class Person implements Comparable<Person> {

    public final String testerId;

    /**
     * The status of the email attached to the person
     */
    public final String emailStatus;

    public final String invitationId;

    public final Date overallStatusModifiedAt;

    public final List<PersonEvent> events;

    public final List<Device> devices;

    public final PersonInvitation invitation;

    /**
     * The status of the user in this release
     */
    public final String overallStatus;

    public final String email;
    public final String name;
    public final String access;

    private boolean _selected;

    private static final String ACCEPTED = "accepted";
    private static final String ENABLED = "enabled";

    /**
     * Builds a bare entry from an email alone: no ids, so it is neither a tester nor an
     * invitation; access "enabled", so it starts selected; and an empty name, so it sorts after
     * every named person.
     */
    public Person(String email) {
        this(null, null, null, null, email, Collections.<PersonEvent>emptyList(), "", null, Collections.<Device>emptyList(), null, ENABLED);
    }

    public Person(String testerId,
                  String emailStatus,
                  String invitationId,
                  Date overallStatusModifiedAt,
                  String email,
                  List<PersonEvent> events,
                  String name,
                  String overallStatus,
                  List<Device> devices,
                  PersonInvitation invitation,
                  String access) {
        this.testerId = testerId;
        this.emailStatus = emailStatus;
        this.invitationId = invitationId;
        this.overallStatusModifiedAt = overallStatusModifiedAt;
        this.email = email;
        // Copying means later changes to the caller's list don't show through; the argument must
        // be non-null, because the ArrayList copy constructor dereferences it.
        this.events = Collections.unmodifiableList(new ArrayList<PersonEvent>(events));
        this.name = name;
        this.overallStatus = overallStatus;
        this.devices = Collections.unmodifiableList(new ArrayList<Device>(devices));
        this.invitation = invitation;
        this.access = access;

        // The initial selection mirrors access; after construction the flag changes only through
        // setSelected.
        _selected = isAccessEnabled();
    }

    public boolean isSelected() {
        return _selected;
    }

    public void setSelected(boolean selected) {
        this._selected = selected;
    }

    public boolean isTester() {
        return testerId != null;
    }

    public boolean isInvitation() {
        // If both ids are set, the person counts as a tester and not as an invitation, so the two
        // checks never both return true.
        return testerId == null && invitationId != null;
    }

    public boolean isAccessEnabled() {
        return ENABLED.equals(access);
    }

    public boolean isStatusAccepted() {
        return ACCEPTED.equals(overallStatus);
    }

    @Override
    public int compareTo(Person other) {
        String thisName = getNameForComparison();
        String otherName = other.getNameForComparison();
        int nameComparison;
        // Empty names sort last: comparing "" with "bob" yields 1, so the unnamed person comes
        // after Bob.
        if (thisName.isEmpty() && !otherName.isEmpty()) {
            nameComparison = 1;
        } else if (!thisName.isEmpty() && otherName.isEmpty()) {
            nameComparison = -1;
        } else {
            // Names are compared after lowercasing, so "Alice" and "alice" tie at 0 and the
            // lowercased emails decide the order.
            nameComparison = thisName.compareTo(otherName);
            if (nameComparison == 0) {
                nameComparison = getEmailForComparison().compareTo(other.getEmailForComparison());
            }
        }
        return nameComparison;
    }

    private String getNameForComparison() {
        // A null name is treated the same as an empty one, so both fall into the empty-names-last
        // branch.
        return name == null ? "" : name.toLowerCase();
    }

    private String getEmailForComparison() {
        return email == null ? "" : email.toLowerCase();
    }
}
