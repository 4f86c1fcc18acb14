/*
 * Empty glue that matches the feature's "the user {string}" step.
 */
package com.browserstack.cucumber;

import io.cucumber.java.en.Given;

public class LoginSteps {

    @Given("the user {string}")
    public void theUser(String user) {
    }
}
