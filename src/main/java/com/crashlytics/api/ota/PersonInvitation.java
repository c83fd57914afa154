package com.crashlytics.api.ota;

import java.util.Date;

/**
 * The invitation of a person and its status.
 */
public class PersonInvitation {
    public final long id;
    public final String status;
    public final Date modifiedAt;

    public PersonInvitation(long id, String status, Date modifiedAt) {
        this.id = id;
        this.status = status;
        this.modifiedAt = modifiedAt;
    }
}
