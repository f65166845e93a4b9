/*
 * Stand-in for the push SDK's component PushService: a plain class, named so that the app can
 * enable and disable the component.
 */
package com.urbanairship.push;

public class PushService {
}
