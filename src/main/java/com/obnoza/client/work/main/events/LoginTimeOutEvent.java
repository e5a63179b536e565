/*
 * Carries no data; MainActivity reacts by opening login and finishing.
 */
package com.obnoza.client.work.main.events;

public class LoginTimeOutEvent {

    public LoginTimeOutEvent() {

    }

}
