/*
 * Stand-in for the push SDK's component EventService: a plain class, named so that the app can
 * enable and disable the component.
 */
package com.urbanairship.analytics;

public class EventService {
}
