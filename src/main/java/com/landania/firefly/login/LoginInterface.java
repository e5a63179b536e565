/*
 * Contract for a login flow's setup, start and teardown steps.
 */
package com.landania.firefly.login;

public interface LoginInterface {
	void init();
	void login();
	void logout();
}
