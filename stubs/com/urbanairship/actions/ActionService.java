/*
 * Stand-in for the push SDK's component ActionService: a plain class, named so that the app can
 * enable and disable the component.
 */
package com.urbanairship.actions;

public class ActionService {
}
