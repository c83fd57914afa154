/*
 * Turns release JSON into Release objects in two shapes. A full release uses the single-release
 * summary and the "authorized_devices" array. An access release uses the access summary and has no
 * authorized devices. Both build their people from the "entries" array, and each person carries
 * events, devices and an invitation. A null release object yields null. Missing "entries" or
 * "events" arrays yield empty lists, but "devices" and "invitation" must be present.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.ApiUtils;
import com.crashlytics.tools.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReleaseJsonTransform {
    private static final String SUMMARY = "summary";
    private static final String AUTHORIZED_DEVICES = "authorized_devices";
    private static final String ENTRIES = "entries";

    private static final String EMAIL_STATUS = "email_status";
    private static final String ID = "id";
    private static final String MODIFIED_AT = "modified_at";
    private static final String INVITATION_ID = "invitation_id";
    private static final String OVERALL_STATUS_MODIFIED_AT = "overall_status_modified_at";
    private static final String EMAIL = "email";
    private static final String EVENTS = "events";
    private static final String EVENT = "event";
    private static final String EVENT_AT = "event_at";
    private static final String BUILD_INSTANCE_ID = "build_instance_id";
    private static final String NAME = "name";
    private static final String OVERALL_STATUS = "overall_status";
    private static final String DEVICES = "devices";
    private static final String STATUS = "status";
    private static final String INVITATION = "invitation";
    private static final String ACCESS = "access";


    /**
     * ReleaseSummariesJsonTransform holds no instance state, so one instance is created per
     * transform and reused for every call.
     */
    private final ReleaseSummariesJsonTransform releaseSummaryTransform;

    public ReleaseJsonTransform() {
        releaseSummaryTransform = new ReleaseSummariesJsonTransform();
    }

    public Release createReleaseFrom(JSONObject releaseJson) {
        final Release release;
        if (releaseJson == null) {
            release = null;
        } else {
            final JSONObject summaryJson = (JSONObject) releaseJson.get(SUMMARY);
            final ReleaseSummary summary = releaseSummaryTransform.createSingleReleaseSummaryFrom(summaryJson);

            // json-simple's JSONArray is a raw List, so it is passed straight in as the device id
            // list; the key must be present, because Release copies it through the ArrayList
            // constructor.
            final JSONArray authorizedJson = (JSONArray) releaseJson.get(AUTHORIZED_DEVICES);

            final List<Person> people = createPeopleFrom(releaseJson);
            release = new Release(summary, authorizedJson, people);
        }

        return release;
    }

    public Release createAccessReleaseFrom(JSONObject releaseJson) {
        final Release release;
        if (releaseJson == null) {
            release = null;
        } else {
            JSONObject summaryJson = (JSONObject) releaseJson.get(SUMMARY);
            // Access releases read a different summary shape, with no tester counts, so they need
            // the access-specific summary parser.
            ReleaseSummary summary = releaseSummaryTransform.createAccessReleaseSummaryFrom(summaryJson);
            final List<Person> entries = createPeopleFrom(releaseJson);
            release = new Release(summary, Collections.<String>emptyList(), entries);
        }
        return release;
    }

    /**
     * Keeps the order of the "entries" array; a missing array gives an empty list rather than
     * null.
     */
    private List<Person> createPeopleFrom(JSONObject releaseJson) {
        final List<Person> people = new ArrayList<>();
        final JSONArray peopleJson = (JSONArray) releaseJson.get(ENTRIES);
        if (peopleJson != null) {
            for (Object personObj : peopleJson) {
                final JSONObject personJson = (JSONObject) personObj;

                people.add(createPersonFrom(personJson));
            }
        }
        return people;
    }

    @SuppressWarnings("unchecked")
    private Person createPersonFrom(JSONObject jsonObject) {
        // Ids arrive as JSON integers (Long) and are stored as strings; Person later decides
        // tester versus invitation by which of the two id strings is non-null.
        final String id = NumberUtils.toString((Long) jsonObject.get(ID));
        final String emailStatus = (String) jsonObject.get(EMAIL_STATUS);
        final String invitationId = NumberUtils.toString((Long) jsonObject.get(INVITATION_ID));
        // Timestamps in this API are epoch seconds and are converted by ApiUtils.
        final Date overallStatusModifiedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(OVERALL_STATUS_MODIFIED_AT));
        final String email = (String) jsonObject.get(EMAIL);
        final List<PersonEvent> events = new ArrayList<>();
        // Events are optional: a missing array simply leaves the event list empty.
        final JSONArray eventsJson = (JSONArray) jsonObject.get(EVENTS);
        if (eventsJson != null) {
            for (Object obj : eventsJson) {
                final JSONObject eventJson = (JSONObject) obj;
                events.add(createPersonEventFrom(eventJson));
            }
        }
        final String name = (String) jsonObject.get(NAME);
        final String overallStatus = (String) jsonObject.get(OVERALL_STATUS);
        final String access = (String) jsonObject.get(ACCESS);

        // Unlike events, devices are required, because size() and the loop below dereference the
        // array directly.
        JSONArray devicesJson = (JSONArray) jsonObject.get(DEVICES);
        // Presized to the JSON array's length, since every element becomes exactly one Device.
        final List<Device> devices = new ArrayList<>(devicesJson.size());
        for (Object obj : devicesJson) {
            JSONObject deviceJson = (JSONObject) obj;
            devices.add(new Device(deviceJson));
        }


        // The invitation object must be present, because createPersonInvitationFrom reads from it
        // and unboxes its id.
        final PersonInvitation invitation = createPersonInvitationFrom((JSONObject) jsonObject.get(INVITATION));
        return new Person(id,
                emailStatus,
                invitationId,
                overallStatusModifiedAt,
                email,
                events,
                name,
                overallStatus,
                devices,
                invitation,
                access);
    }

    @SuppressWarnings("unchecked")
    private PersonEvent createPersonEventFrom(JSONObject jsonObject) {
        final String event = (String) jsonObject.get(EVENT);
        final Date eventAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(EVENT_AT));
        final String buildInstanceId = (String) jsonObject.get(BUILD_INSTANCE_ID);
        return new PersonEvent(event, eventAt, buildInstanceId);
    }

    @SuppressWarnings("unchecked")
    private PersonInvitation createPersonInvitationFrom(JSONObject jsonObject) {
        // Unboxed to a primitive long, so an invitation without a numeric "id" cannot be
        // converted.
        final long id = (Long) jsonObject.get(ID);
        final String status = (String) jsonObject.get(STATUS);
        final Date modifiedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(MODIFIED_AT));
        return new PersonInvitation(id, status, modifiedAt);
    }
}
